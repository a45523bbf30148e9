/*
 * Holds one role node with its row label, selection state and tint colour.
 */
package ca.torvotix.search.roles;

import com.c.a.model.ConfigNode;

import ca.torvotix.common.list.ListRow;

/**
 * Represents a model in list
 */

public class RoleItem extends ListRow {

    public final ConfigNode role;
    public final String label;
    public boolean checked;
    public int color;

    public RoleItem(ConfigNode role, String label){
        this.role = role;
        this.label = label;
    }

    @Override
    public int getItemType() {
        // The same fixed type for every role row.
        return 11;
    }
}
