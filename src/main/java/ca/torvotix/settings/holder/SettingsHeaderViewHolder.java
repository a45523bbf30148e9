/*
 * Shows a settings header's label and, when one is set, its text color. On click it marks the
 * header selected and posts it on the default EventBus for listeners to react to.
 */
package ca.torvotix.settings.holder;

import android.view.View;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.settings.model.SettingsHeader;

import org.greenrobot.eventbus.EventBus;

public class SettingsHeaderViewHolder extends ListItemViewHolder<SettingsHeader> {

    private TextView titleView;
    private EventBus bus = EventBus.getDefault();

    public SettingsHeaderViewHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.textView);
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void bind(SettingsHeader item) {
        titleView.setText(item.labelResId);
        // -1 is SettingsHeader's default and keeps the color from the layout.
        if (item.textColor != -1)
            titleView.setTextColor(item.textColor);

        itemView.setOnClickListener(view -> {
            item.selected = true;
            bus.post(item);
        });
    }
}
