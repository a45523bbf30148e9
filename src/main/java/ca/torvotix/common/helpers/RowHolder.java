package ca.torvotix.common.helpers;

import ca.torvotix.common.interfaces.Swapper;

/**
 * Passes a RowAdapter and a Swapper straight to ReorderCallback and adds nothing else.
 */
public class RowHolder extends ReorderCallback {
    public RowHolder(RowAdapter adapter, Swapper swapper) {
        super(adapter, swapper);
    }
}
