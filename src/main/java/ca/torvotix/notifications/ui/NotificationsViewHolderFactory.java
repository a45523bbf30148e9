/*
 * Creates view holders for two view types, inflating each layout against the parent without
 * attaching it; any other view type returns null. Type 8 yields the disabled-push header holder
 * and type 9 the notification detail switch row.
 */
package ca.torvotix.notifications.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

public class NotificationsViewHolderFactory implements ViewHolderFactory {
    private LayoutInflater inflater;

    public NotificationsViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ListItemViewHolder viewHolder = null;

        switch (viewType) {
            case 8:
                viewHolder = new DisabledPushViewHolder(inflater.inflate(R.layout.disabled_push_notifications_layout, parent, false));
                break;
            case 9:
                viewHolder = new NotificationDetailViewHolder(inflater.inflate(R.layout.module_details_row_layout, parent, false));
                break;
        }

        return viewHolder;
    }
}
