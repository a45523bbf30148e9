package ca.torvotix.notifications.details;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.FloatingActionButton;

import ca.torvotix.AppState;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.NotificationDeletedEvent;
import ca.torvotix.common.events.NotificationNextEvent;
import ca.torvotix.common.events.NotificationPreviousEvent;
import ca.torvotix.common.events.NotificationReadChangedEvent;
import ca.torvotix.common.events.NotificationsChangedEvent;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.feedview.internals.MissingLabelChecker;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import ca.torvotix.notifications.NotificationDetailPresenter;
import ca.torvotix.notifications.NotificationsView;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles read, unread and delete for the notification at AppState.selectedIndex in
 * NotificationQueue.
 */
public class CommonNotificationDetailPresenter extends BasePresenter implements NotificationDetailPresenter {
	private NotificationsView notificationsView;
	private MissingLabelChecker labelChecker;
	private EventBus eventBus;
	private Context context;

	public CommonNotificationDetailPresenter(final NotificationsView notificationsView,
	                                         final MissingLabelChecker labelChecker,
											  final Context context,
											  final EventBus eventBus) {
		this.notificationsView = notificationsView;
		this.labelChecker = labelChecker;
		this.context = context;
		this.eventBus = eventBus;
	}

	@Override
	protected void register() {
	}

	/**
	 * Logs the action only when the id is non-empty; it returns the id in both cases.
	 */
	private String trackAction(final AppState.NotificationAction action, final NotificationStore.CalendarEvent notification) {
		String id = notification.getId();
		if (!StringUtils.isEmpty(id)) {
			AppState.logNotificationAction(context, EventTracker.notificationsEvent, action, id);
			refreshState();
		}
		return id;
	}

	public void onFabClicked(FloatingActionButton fab, int buttonId) {
		CalendarEvent notification = currentNotification();
		if (notification == null) {
			return;
		}
		switch (buttonId) {
			// Both read icons share this branch. The stored read state decides the outcome, not
			// which icon was tapped.
			case R.drawable.icon_markread:
			case R.drawable.icon_markunread:
				// A false isLabelMissing counts as unread. The FAB then changes to the mark-read
				// icon, and UNREAD is logged.
				boolean isUnread = !labelChecker.isLabelMissing(notification);
				if (isUnread) {
					notificationsView.setFabIcons(buttonId, R.drawable.icon_markread);
				} else {
					notificationsView.setFabIcons(buttonId, R.drawable.icon_markunread);
				}
				AppState.NotificationAction action = isUnread ? AppState.NotificationAction.UNREAD : AppState.NotificationAction.READ;
				trackAction(action, notification);
				eventBus.post(new NotificationReadChangedEvent(notification));
				notificationsView.showNotification(notification);
				break;

			case R.drawable.trash:
				showConfirmDialog(AppState.NotificationAction.DELETE, notification);
				break;

			default:
				break;
		}
	}

	private void refreshState() {
	}

	private void showConfirmDialog(final AppState.NotificationAction action, final CalendarEvent notification) {
		String actionMessage = "";
		if (action == AppState.NotificationAction.DELETE) {
			actionMessage = context.getString(R.string.delete_notifications_message);
		} else if (action == AppState.NotificationAction.READ) {
			actionMessage = context.getString(R.string.read_notifications_message);
		} else if (action == AppState.NotificationAction.UNREAD) {
			actionMessage = context.getString(R.string.unread_notifications_message);
		}
		DialogFactory.create(context, actionMessage, context.getString(R.string.ok),
			context.getString(R.string.cancel), (dialog, which) -> {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					AppState.logNotificationAction(context, EventTracker.notificationsEvent,
						action, notification.getId());
					// After confirming, move to the next item. At the last item, step back one.
					// With a single item, post a delete event instead.
					if (AppState.selectedIndex + 1 >= NotificationQueue.size()) {
						if (AppState.selectedIndex - 1 >= 0) {
							eventBus.post(new NotificationPreviousEvent());
						} else {
							eventBus.post(new NotificationDeletedEvent());
						}
					} else {
						eventBus.post(new NotificationNextEvent());
					}

					// Deleting at the last position steps the index back, e.g. size 5 at index 4
					// becomes 3. With a single item it becomes -1.
					if (action == AppState.NotificationAction.DELETE && AppState.selectedIndex >= NotificationQueue.size() - 1) {
						--AppState.selectedIndex;
					}

					eventBus.post(new NotificationsChangedEvent());
				}
				// The dialog is dismissed for either button.
				dialog.dismiss();
			}
		).show();
	}

	/**
	 * Expects a non-negative index; returns null when the index is past the end.
	 */
	private CalendarEvent currentNotification() {
		List<CalendarEvent> snapshot = NotificationQueue.snapshot();
		if (snapshot.size() > AppState.selectedIndex) {
			return snapshot.get(AppState.selectedIndex);
		}
		return null;
	}

	/**
	 * On start, sets the mark-unread icon and then the trash icon.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void created() {
		labelChecker.isLabelMissing(currentNotification());
		notificationsView.setFabIcon(R.drawable.icon_markunread);
		notificationsView.setFabIcon(R.drawable.trash);
	}
}
