/*
 * Row view holder that ignores its item and makes the whole row post
 * NotificationSettingsChangedEvent on the default EventBus when clicked; releaseResources removes
 * that click listener again.
 */
package ca.torvotix.notifications.ui;

import android.view.View;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.events.NotificationSettingsChangedEvent;
import ca.torvotix.notifications.types.NotificationHeaderType;

import org.greenrobot.eventbus.EventBus;

public class DisabledPushViewHolder extends ListItemViewHolder<NotificationHeaderType> {
    public DisabledPushViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(NotificationHeaderType item) {
        itemView.setOnClickListener(view -> {
            EventBus.getDefault().post(new NotificationSettingsChangedEvent());
        });
    }

    @Override
    public void releaseResources() {
        itemView.setOnClickListener(null);
    }
}
