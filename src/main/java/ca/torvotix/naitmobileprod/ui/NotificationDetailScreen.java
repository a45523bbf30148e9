/*
 * Builds the notification detail page from three parts: the detail fragment, a
 * SelectionDetailsController that drives the previous and next arrows and the header title through
 * a NotificationTitleBinder, and FeedDetailAccessibility for content descriptions. onCreate must
 * create the fragment before the controller, which receives it. onResume then applies the
 * navigation switch and labels the floating action buttons. Either header back control finishes
 * the screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.feedview.internals.ActionLabelResolver;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.feeddetail.FeedDetailAccessibility;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationDetailFragment;
import ca.torvotix.notifications.details.NotificationTitleBinder;
import ca.torvotix.notifications.details.SelectionDetailsController;
import ca.torvotix.ui.FragmentActivity;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

/**
 * One notification on a phone: the detail fragment for the queue item at AppState.selectedIndex,
 * with previous and next arrows in the header unless the opener turns navigation off
 * ("com.dub.app.vanilla.notification_detail_navigation" false).
 */
public class NotificationDetailScreen extends FragmentActivity implements View.OnClickListener {

	private FeedDetailAccessibility accessibility;
	private SelectionDetailsController selectionController;
	private boolean navigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_notification_detail);

		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		setupHeader(title == null ? "" : title, getString(R.string.back), this);
		// Navigation stays on when the extra is absent; only an explicit false hides the arrows.
		navigation = getIntent().getBooleanExtra("com.dub.app.vanilla.notification_detail_navigation", true);

		NotificationDetailFragment fragment = (NotificationDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.notifications_detail);
		// After recreation the fragment manager already holds the fragment, so it is reused;
		// otherwise commitNow attaches it synchronously, before the controller below is given it.
		if (fragment == null) {
			fragment = new NotificationDetailFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.notifications_detail, fragment).commitNow();
		}

		ImageView previous = (ImageView) findViewById(R.id.action_previous_notification);
		ImageView next = (ImageView) findViewById(R.id.action_next_notification);
		NotificationTitleBinder titleBinder = new NotificationTitleBinder((TextView) findViewById(R.id.header_title),
				new ActionLabelResolver(this));
		selectionController = new SelectionDetailsController(previous, next, fragment, this, titleBinder);

		accessibility = new FeedDetailAccessibility(this);
		// The back, previous and next icons get their spoken descriptions from the accessibility
		// helper.
		accessibility.setBackDescription((ImageView) findViewById(R.id.header_icon_view_id));
		accessibility.setPreviousDescription(previous);
		accessibility.setNextDescription(next);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controller shows the arrows on start; without navigation they are hidden after it.
		if (!navigation) {
			selectionController.hideArrows();
		}
		// Runs on each resume, so the FAB labels are reapplied every time the screen returns.
		accessibility.setupFabLabels((DubLabFabButtonCoordinator) findViewById(R.id.feed_view_fab_menu_coordinator));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
			finish();
		}
	}
}
