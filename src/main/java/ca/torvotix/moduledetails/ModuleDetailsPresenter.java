/*
 * Module details presenter, acting as click listener, presenter and condition.
 */
package ca.torvotix.moduledetails;

import android.view.View;

import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.Presenter;

public interface ModuleDetailsPresenter extends View.OnClickListener, Presenter, Condition {
}
