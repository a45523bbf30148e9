/*
 * Binds the row of a linked email account. The row shows the account address, or the item title
 * when there is no address, and a switch tied to the push setting in PushCache. Tapping the row or
 * the switch writes the new state straight to PushCache.
 */
package ca.torvotix.email.view;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.email.cache.PushCache;
import ca.torvotix.email.data.EmailCategorySourceItem;
import ca.torvotix.naitmobileprod.R;

/**
 * Row of the linked email account with a switch for email push notifications (PushCache).
 */
public class DetailsRowViewHolder extends ListItemViewHolder<EmailCategorySourceItem> {
    private final TextView optionText;
    private final SwitchCompat switchView;

    DetailsRowViewHolder(View view) {
        super(view);
        optionText = view.findViewById(R.id.detail_option_text);
        switchView = view.findViewById(R.id.detail_switch);
        // This row layout has no use for its current-value text, so it is hidden.
        view.findViewById(R.id.detail_current_text).setVisibility(View.GONE);
        ThemeTintUtils.tintSwitchWithTheme(switchView);
    }

    @Override
    public void bind(EmailCategorySourceItem item) {
        String address = item.account.getEmail();
        optionText.setText(address == null ? item.title : address);
        // The listener is removed first, so that setting the stored state on a rebind does not
        // write that state back to PushCache.
        switchView.setOnCheckedChangeListener(null);
        // isEnabled takes no account, so every row of this type shows the same app-wide value.
        switchView.setChecked(PushCache.isEnabled());
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> PushCache.setEnabled(isChecked));
        // Toggling the switch fires its listener, so a tap on the row also saves the setting.
        itemView.setOnClickListener(view -> switchView.setChecked(!switchView.isChecked()));
    }

    @Override
    public void releaseResources() {
        // Detached so a change made while the holder is released does not reach PushCache.
        switchView.setOnCheckedChangeListener(null);
    }
}
