/*
 * Contract for the settings screen's presenter: click handling plus start and stop.
 */
package ca.torvotix.settings;

import android.view.View;

import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.Presenter;

public interface SettingsPresenter extends View.OnClickListener, Presenter, Condition {

	void start();

	void stop();
}
