/*
 * Shows one email source address in a manage list row and lets a tap toggle its checked flag. A
 * checked item is struck through and its icon is tinted the normal color. An unchecked item has no
 * strikethrough and a warning-tinted icon. bind applies this state and installs a click handler
 * that flips the flag on the model and updates the same views in place.
 */
package ca.torvotix.email.view;

import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.email.data.EmailSourceItem;
import ca.torvotix.naitmobileprod.R;

public class ManageItemViewHolder extends ListItemViewHolder<EmailSourceItem> {
    private final TextView text;
    private final ImageView icon;
    /**
     * One span instance is reused per holder, so removeSpan can remove exactly the span that
     * setSpan added.
     */
    private CharacterStyle strikeSpan;
    private Integer normalColor;
    private Integer warningColor;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================
    ManageItemViewHolder(final View view) {
        super(view);
        text = (TextView)view.findViewById(R.id.email_manage_item_text);
        icon = (ImageView)view.findViewById(R.id.email_manage_item_icon);

        strikeSpan = new StrikethroughSpan();
        normalColor = ContextCompat.getColor(view.getContext(), R.color.fab_text_color);
        warningColor = ContextCompat.getColor(view.getContext(), R.color.warning_color);

        // this icon uses the warning color by default
        ThemeTintUtils.tintImage(icon, warningColor);
    }

    //==============================================================================================
    // INHERITED OVERRIDDEN METHODS
    //==============================================================================================

    @Override
    public void bind(final EmailSourceItem emailSourceItem) {
        final String emailAddress = emailSourceItem.source.getAddress();
        // SPANNABLE makes getText return a Spannable, which the casts below rely on. Setting fresh
        // text also drops any span left from a previous binding.
        text.setText(emailAddress, TextView.BufferType.SPANNABLE);
        if (emailSourceItem.checked) {
            ((Spannable)text.getText()).setSpan(strikeSpan, 0, emailAddress.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The tint is applied on every bind, so a recycled holder does not keep the previous
        // item's color.
        ThemeTintUtils.tintImage(icon, emailSourceItem.checked ? normalColor : warningColor);

        // The handler is replaced on each bind, so a tap always toggles the item currently bound.
        itemView.setOnClickListener(v -> {
            // The flag is changed directly on the model, so it survives rebinding and is visible
            // to whoever owns the list.
            emailSourceItem.checked = !emailSourceItem.checked;
            if (!emailSourceItem.checked) {
                // unchecked: remove strikethrough, icon back to warning color
                ((Spannable)text.getText()).removeSpan(strikeSpan);
                ThemeTintUtils.tintImage(icon, warningColor);
            } else {
                // checked: strike through the address, icon to normal color
                ((Spannable)text.getText()).setSpan(strikeSpan, 0, emailAddress.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ThemeTintUtils.tintImage(icon, normalColor);
            }
        });
    }

    @Override
    public void releaseResources() {
        // Only the content description is cleared; the click handler and spans remain until the
        // next bind.
        itemView.setContentDescription("");
    }
}
