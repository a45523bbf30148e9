/*
 * List row data for one settings entry; view type 5 selects the item holder in both settings
 * factories.
 */
package ca.torvotix.settings.model;

import ca.torvotix.common.list.ListRow;

public class SettingsItem extends ListRow {

    public final int itemId;
    public int labelResId = -1;
    public String subtitle;
    public boolean selected;
    public boolean arrowVisible = true;

    public SettingsItem(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
