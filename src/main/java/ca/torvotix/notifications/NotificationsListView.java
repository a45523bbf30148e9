/*
 * Contract for a notifications list view that shows loading, refresh and error states and also
 * takes click and item callbacks.
 */
package ca.torvotix.notifications;

import android.view.View;

import ca.torvotix.common.interfaces.ItemsListener;

public interface NotificationsListView extends View.OnClickListener, ItemsListener {
	void showLoading();
	void hideLoading();
	void refresh();
	void showError();
}
