/*
 * Lets an object bind to a ListSection; the nested Binder receives a Bindable through onBound.
 */
package ca.torvotix.common.interfaces;

import ca.torvotix.common.model.ListSection;

public interface Bindable {
    void bind(ListSection listSection);

    public interface Binder {
        void onBound(Bindable bindable);
    }
}
