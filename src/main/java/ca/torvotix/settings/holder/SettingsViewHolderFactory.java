/*
 * Maps list view types to holders for the settings list. Type 4, the SettingsHeader type, inflates
 * a header holder, and type 5, the SettingsItem type, a plain item holder. Any other type returns
 * null.
 */
package ca.torvotix.settings.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

public class SettingsViewHolderFactory implements ViewHolderFactory {

    private LayoutInflater inflater;

    public SettingsViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 4) {
            return new SettingsHeaderViewHolder(
                    inflater.inflate(R.layout.table_settings_header_layout, parent, false));
        } else if (viewType == 5) {
            return new SettingsItemViewHolder(
                    inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));
        }
        return null;
    }
}
