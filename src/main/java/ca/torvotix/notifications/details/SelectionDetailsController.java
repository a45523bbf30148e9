/*
 * Wires the arrow views to lifecycle and event-bus callbacks. The constructor adds the instance as
 * an observer of the activity lifecycle. On ON_CREATE it registers on the event bus; on ON_START
 * it attaches click listeners, tints the icons and sets arrow visibility; on ON_DESTROY it
 * unregisters. Navigation arrives either as bus events or as arrow clicks that call the same
 * handlers directly. Both paths read and write the static AppState.selectedIndex against the
 * current size of NotificationQueue.
 */
package ca.torvotix.notifications.details;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.common.events.NotificationNextEvent;
import ca.torvotix.common.events.NotificationPreviousEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.NotificationQueue;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationDetailFragment;
import ca.torvotix.ui.FragmentActivity;

import org.greenrobot.eventbus.Subscribe;

/**
 * Drives the previous and next arrows over NotificationQueue. It moves AppState.selectedIndex and
 * rebinds the detail fragment and the title.
 */
public class SelectionDetailsController  implements LifecycleObserver, View.OnClickListener {
	private final ImageView previousArrow;
	private final ImageView nextArrow;
	private final FragmentActivity activity;
	private final NotificationTitleBinder controller;
	private NotificationDetailFragment fragment;

	public SelectionDetailsController(ImageView previousArrow, ImageView nextArrow,
									   NotificationDetailFragment fragment,
									   FragmentActivity activity,
									   final NotificationTitleBinder controller) {
		this.previousArrow = previousArrow;
		this.nextArrow = nextArrow;
		this.fragment = fragment;
		this.activity = activity;
		this.controller = controller;
		// The lifecycle brings a newly added observer up to the current state, so a late
		// registration still triggers onCreate and setup.
		this.activity.getLifecycle().addObserver(this);
	}

	/**
	 * Picks the arrows by position, e.g. with 5 items index 4 shows only previous, 0 shows only
	 * next, and 2 shows both. INVISIBLE keeps the arrows' layout space.
	 */
	private void updateArrowVisibility(final int position) {
		if (position == getCount() - 1) {
			// only previous arrow
			nextArrow.setVisibility(View.INVISIBLE);
			previousArrow.setVisibility(View.VISIBLE);
		} else if (position == 0) {
			// only next arrow
			previousArrow.setVisibility(View.INVISIBLE);
			// With an empty queue, index 0 lands here and the next arrow keeps its earlier
			// visibility.
			if (getCount() <= 1) {
				return;
			}
			nextArrow.setVisibility(View.VISIBLE);
		} else {
			nextArrow.setVisibility(View.VISIBLE);
			previousArrow.setVisibility(View.VISIBLE);
		}
	}

	private void setArrowIcons() {
		Drawable previous = activity.getResources().getDrawable(R.drawable.icon_action_prev);
		Drawable next = activity.getResources().getDrawable(R.drawable.icon_action_next);

		// SRC_ATOP tints the icon's opaque pixels with the action bar overflow colour and keeps
		// its shape.
		previous.setColorFilter(Style.getActionbarOverflowColor(activity), PorterDuff.Mode.SRC_ATOP);
		next.setColorFilter(Style.getActionbarOverflowColor(activity), PorterDuff.Mode.SRC_ATOP);
		previousArrow.setImageDrawable(previous);
		nextArrow.setImageDrawable(next);
	}

	public int getCount() {
		return NotificationQueue.size();
	}

	public void hideArrows() {
		previousArrow.setVisibility(View.INVISIBLE);
		nextArrow.setVisibility(View.INVISIBLE);
	}

	@Subscribe
	public void moveToNextNotification(final NotificationNextEvent e) {
		// Bounds guard: with 3 items and index 2, nothing changes. The index is written first
		// because the title binder reads it when rebinding.
		if (AppState.selectedIndex < getCount() - 1) {
			AppState.selectedIndex = AppState.selectedIndex + 1;

			updateArrowVisibility(AppState.selectedIndex);
			fragment.showSelectedNotification();
			controller.bindCurrent();
		}
	}

	@Subscribe
	public void moveToPreviousNotification(final NotificationPreviousEvent e) {
		// Stops at index 0, so this handler never makes the index negative.
		if (AppState.selectedIndex > 0) {
			AppState.selectedIndex = AppState.selectedIndex - 1;

			updateArrowVisibility(AppState.selectedIndex);
			fragment.showSelectedNotification();
			controller.bindCurrent();
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks call the handlers directly instead of posting on the bus, so only this instance
		// reacts.
		if (view.getId() == previousArrow.getId()) {
			moveToPreviousNotification(new NotificationPreviousEvent());
		} else if (view.getId() == nextArrow.getId()) {
			moveToNextNotification(new NotificationNextEvent());
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void onCreate() {
		EventBusHelper.registerSafely(this);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void onDestroy() {
		EventBusHelper.unregisterSafely(this);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void setup() {
		nextArrow.setOnClickListener(this);
		previousArrow.setOnClickListener(this);
		nextArrow.setContentDescription(activity.getString(R.string.accessibility_feed_details_next));
		previousArrow.setContentDescription(activity.getString(R.string.accessibility_feed_details_previous));

		// Restores the arrows and the title for whatever index is already selected when the screen
		// starts.
		int selectedIndex = AppState.selectedIndex;
		setArrowIcons();
		updateArrowVisibility(selectedIndex);

		controller.bindCurrent();
	}

}
