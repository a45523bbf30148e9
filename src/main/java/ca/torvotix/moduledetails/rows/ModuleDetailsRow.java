/*
 * List row model with public mutable state. Detail rows are built from a tab key, an item title
 * and an on/off state; titled rows are built from a string resource.
 */
package ca.torvotix.moduledetails.rows;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.interfaces.Receiver;

public class ModuleDetailsRow extends ListRow implements Receiver<Boolean> {
    public String key;
    public boolean selected;
    /**
     * -1 means the row has no title resource; detail rows keep it.
     */
    public int titleResId = -1;
    public boolean visible = true;
    public boolean enabled = true;
    public String detailText = "";
    public String subtitle = "";

    public ModuleDetailsRow(String key, String detailText, boolean selected) {
        this.key = key;
        this.detailText = detailText;
        this.selected = selected;
    }

    public ModuleDetailsRow(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public void receive(Boolean value) {
    }

    @Override // ListRow
    public int getViewType() {
        return 6;
    }
}
