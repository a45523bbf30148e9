/*
 * Settings row holder that works like SettingsItemViewHolder but gives the row a selector
 * background, so its selected state is visible.
 */
package ca.torvotix.settings.holder;

import android.support.v4.content.ContextCompat;
import android.view.View;

import ca.torvotix.naitmobileprod.R;

public class SelectableSettingsItemViewHolder extends SettingsItemViewHolder {

    public SelectableSettingsItemViewHolder(View itemView) {
        super(itemView);

        itemView.setBackground(
                ContextCompat.getDrawable(itemView.getContext(), R.drawable.settings_screen_item_selector));
    }
}
