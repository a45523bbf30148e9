/*
 * Tablet detail presenter that passes its views, context and event bus straight to
 * CommonNotificationDetailPresenter and overrides created() with an empty body, so nothing runs at
 * that hook.
 */
package ca.torvotix.notifications.details;

import android.content.Context;

import ca.torvotix.feedview.internals.MissingLabelChecker;
import ca.torvotix.notifications.NotificationsView;

import org.greenrobot.eventbus.EventBus;

public class TabletNotificationDetailPresenter extends CommonNotificationDetailPresenter {
	public TabletNotificationDetailPresenter(final NotificationsView notificationsView,
											 final MissingLabelChecker detailsView,
											 final Context context,
											 final EventBus eventBus) {
		super(notificationsView, detailsView, context, eventBus);
	}

	@Override
	public void created() {

	}
}
