/*
 * Declares no methods of its own; it joins click handling, presenter lifecycle, a condition check,
 * ModuleSlot callbacks and row swapping into the single type that the phone and tablet presenters
 * implement.
 */
package ca.torvotix.modulesmanagement;

import android.view.View;

import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.Swapper;
import ca.torvotix.common.interfaces.ValueListener;
import ca.torvotix.modulesmanagement.items.ModuleSlot;

public interface ModuleManagementPresenter
    extends View.OnClickListener, Presenter, Condition, ValueListener<ModuleSlot>, Swapper {
}
