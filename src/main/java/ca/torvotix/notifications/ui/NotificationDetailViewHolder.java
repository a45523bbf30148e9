/*
 * Binds one notification category row: its name and a switch whose meaning depends on item.isRead,
 * push delivery when true and email otherwise. Switch changes are written back into
 * item.notification with the matching dirty flag, and email changes are also stored in
 * NotificationActionCache. The row's accessibility description is rebuilt whenever the switch
 * state changes.
 */
package ca.torvotix.notifications.ui;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.notifications.types.NotificationItemType;

public class NotificationDetailViewHolder extends ListItemViewHolder<NotificationItemType> {
    private final TextView optionText;
    private final SwitchCompat switchView;

    public NotificationDetailViewHolder(View view) {
        super(view);
        optionText = view.findViewById(R.id.detail_option_text);
        switchView = view.findViewById(R.id.detail_switch);

        // The current-value text is hidden once per holder, since binding never shows it again.
        hideCurrentText(view);
        ThemeTintUtils.tintSwitchWithTheme(switchView);
    }

    /**
     * Fills the format string with name, state and action; for example, a checked switch gives
     * "On" and "Disable", an unchecked one "Off" and "Enable".
     */
    private void updateDescription(NotificationItemType item, boolean checked) {
        String notifyName = item.notification.getName();
        String toggleStatus = checked ? "On" : "Off";
        String actionName = checked ? "Disable" : "Enable";
        String desc = itemView.getContext().getString(R.string.accessibility_notification_filter_screen, notifyName, toggleStatus, actionName, notifyName);
        itemView.setContentDescription(desc);
    }

    private void hideCurrentText(View view) {
        view.findViewById(R.id.detail_current_text).setVisibility(View.GONE);
    }

    private void resetSource(NotificationItemType item) {
        NotificationActionCache.store(item.notification);
    }

    @Override
    public void bind(NotificationItemType item) {
        optionText.setText(item.notification.getName());
        // Clearing the listener before setChecked stops a recycled holder's old listener from
        // firing and marking the new item dirty.
        switchView.setOnCheckedChangeListener(null);


        if (item.isRead) {
            switchView.setChecked(item.notification.isPushEnabled());
            updateDescription(item, switchView.isChecked());
            // An unavailable channel disables the switch, and the row click below then does
            // nothing.
            switchView.setEnabled(item.notification.isPushAvailable());
            switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.notification.setPushEnabled(isChecked);
                item.notification.setPushDirty(true);
                updateDescription(item, isChecked);
            });
        }
        else {
            switchView.setChecked(item.notification.isEmailEnabled());
            updateDescription(item, switchView.isChecked());
            switchView.setEnabled(item.notification.isEmailAvailable());
            switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.notification.setEmailEnabled(isChecked);
                item.notification.setEmailDirty(true);
                // Only the email branch stores the notification in NotificationActionCache; the
                // push branch just sets the flags.
                resetSource(item);

                updateDescription(item, isChecked);
            });
        }

        // Tapping anywhere on the row flips the switch, which runs the change listener set above.
        itemView.setOnClickListener(view -> {
            if (switchView.isEnabled()) {
                switchView.setChecked(!switchView.isChecked());
            }
        });
    }

    @Override
    public void releaseResources() {
        // Only the description is cleared; the switch and row listeners remain until the next bind
        // replaces them.
        itemView.setContentDescription("");
    }
}
