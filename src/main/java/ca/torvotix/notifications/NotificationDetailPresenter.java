/*
 * Presenter for the notification detail screen that also receives floating action button clicks,
 * given the button and an integer button id.
 */
package ca.torvotix.notifications;

import android.support.design.widget.FloatingActionButton;

import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

public interface NotificationDetailPresenter extends Presenter, DubLabFabButtonCoordinator.OnFabClickListener {
	@Override
	void onFabClicked(FloatingActionButton fab, int buttonId);
}
