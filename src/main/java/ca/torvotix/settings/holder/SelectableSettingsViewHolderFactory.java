/*
 * Creates holders for the settings list from the view type. Type 4, returned by SettingsHeader,
 * gives a header holder. Type 5, returned by SettingsItem, gives a selectable item holder whose
 * background shows selection. Any other type yields null.
 */
package ca.torvotix.settings.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

public class SelectableSettingsViewHolderFactory implements ViewHolderFactory {

    private LayoutInflater inflater;

    public SelectableSettingsViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 4) {
            return new SettingsHeaderViewHolder(
                    inflater.inflate(R.layout.table_settings_header_layout, parent, false));
        } else if (viewType == 5) {
            return new SelectableSettingsItemViewHolder(
                    inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));
        }
        return null;
    }
}
