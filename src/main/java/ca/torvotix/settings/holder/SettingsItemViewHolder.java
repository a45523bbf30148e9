/*
 * Shows a settings item's label, optional subtitle and arrow, and uses the default EventBus so
 * that selecting one row clears the others. A click, or binding an item already marked selected,
 * selects the row and posts an ItemSelectedEvent. Every other bound holder receives that event in
 * onDisable and clears its own selected state. A click also posts the item itself for listeners to
 * act on. bind registers the holder on the bus and releaseResources unregisters it, so the two
 * calls must alternate.
 */
package ca.torvotix.settings.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.settings.model.SettingsItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsItemViewHolder extends ListItemViewHolder<SettingsItem> implements View.OnClickListener {

    public TextView labelView;
    public TextView subtitleView;
    private final ImageView arrowView;

    public SettingsItem item;
    EventBus bus = EventBus.getDefault();

    public SettingsItemViewHolder(View itemView) {
        super(itemView);

        labelView = itemView.findViewById(R.id.module_management_child_label);
        subtitleView = itemView.findViewById(R.id.module_management_text_label);
        subtitleView.setVisibility(View.GONE);
        arrowView = itemView.findViewById(R.id.module_management_right_arrow);
        ThemeTintUtils.tintImageWithTheme(arrowView);
    }

    private void postSelection() {
        bus.post(item);
    }

    private void postSelectedEvent() {
        bus.post(new ItemSelectedEvent() {
            {
                view = SettingsItemViewHolder.this.itemView;
            }
        });
    }

    private void selectItem() {
        item.selected = true;
        itemView.setSelected(true);
        postSelectedEvent();
    }

    @Override
    public void bind(SettingsItem item) {
        this.item = item;

        // A positive resource id wins; the default -1 falls back to the title string.
        if (item.labelResId > 0)
            labelView.setText(item.labelResId);
        else
            labelView.setText(item.title);
        itemView.setOnClickListener(this);
        if (item.selected)
            selectItem();
        if (item.subtitle != null) {
            subtitleView.setText(item.subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
        arrowView.setVisibility(item.arrowVisible ? View.VISIBLE : View.INVISIBLE);

        // Registering twice without releaseResources in between makes EventBus throw.
        bus.register(this);
    }

    @Override
    public void onClick(View v) {
        selectItem();
        postSelection();
    }

    @Subscribe
    public void onDisable(ItemSelectedEvent event) {
        // The row that posted the event keeps its selection.
        if (event.view != itemView) {
            itemView.setSelected(false);
        }
    }

    @Override
    public void releaseResources() {
        itemView.setOnClickListener(null);
        item = null;
        // Because of tiles re-use
        subtitleView.setVisibility(View.GONE);
        bus.unregister(this);
    }

    public static class ItemSelectedEvent {
        View view;
    }
}
