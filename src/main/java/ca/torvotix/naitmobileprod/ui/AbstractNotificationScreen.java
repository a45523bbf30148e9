package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.feedview.internals.ActionItemBuilder;
import ca.torvotix.feedview.internals.FeedLoader;
import ca.torvotix.feedview.internals.LocalizedActionNames;
import ca.torvotix.feedview.search.CommonFeedSearchView;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationActionFragment;
import ca.torvotix.ui.FragmentActivity;

/**
 * Base of the screens that host the notification feed. It owns the feed loader and the search bar
 * the feed fragment takes from it, and the category tab (the academic feed) whose badge the
 * fragment sets through ItemView.
 */
public abstract class AbstractNotificationScreen extends FragmentActivity implements ItemView, View.OnClickListener {

	public FeedLoader feedLoader;
	public CommonFeedSearchView searchView;
	protected boolean isRootScreen;
	protected String bannerTitle;
	protected String pushActionId;

	private Drawable badge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before any layout is set, so a feed fragment declared in the layout finds it.
		feedLoader = new FeedLoader(this, new ActionItemBuilder(this, new LocalizedActionNames(this)));
		isRootScreen = isRootScreen();
	}

	/** Keeps the push that opened the screen, so the feed opens its notification once loaded. */
	protected void handlePushNotification() {
		PushNotificationHelper.storePushExtras(getIntent());
		pushActionId = PushNotificationHelper.getPushActionId();
	}

	protected void setupActionBar() {
		setupHeader(bannerTitle, getString(R.string.back), this);
	}

	/**
	 * Binds the search bar and the category tab, then puts the feed into the layout's list
	 * container unless one is there already (a layout may declare its own).
	 */
	protected void initializeView() {
		searchView = new CommonFeedSearchView(findViewById(R.id.feed_search_bar));
		TextView tab = getCategoryTab();
		if (tab != null) {
			tab.setText(getLabel());
		}
		if (findViewById(R.id.notifications_list_container) != null
				&& getSupportFragmentManager().findFragmentById(R.id.notifications_list_container) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.notifications_list_container, new NotificationActionFragment())
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.header_search_view_id) {
			if (searchView.isShown()) {
				searchView.hide();
			} else {
				searchView.show();
			}
		} else if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/** The label of the shown category: the academic feed. */
	@Override
	public CharSequence getLabel() {
		return getString(R.string.cat_academic);
	}

	/** Shows or hides the badge of the named category's tab. */
	@Override
	public void setFlag(String category, boolean flag) {
		TextView tab = getCategoryTab();
		if (tab != null && category != null && category.contentEquals(getLabel())) {
			tab.setCompoundDrawablesWithIntrinsicBounds(null, null, flag ? badge : null, null);
		}
	}

	/** The badge drawable of the named category's tab, shown by setFlag. */
	@Override
	public void setImage(String category, Drawable drawable) {
		if (category != null && category.contentEquals(getLabel())) {
			badge = drawable;
		}
	}

	@Override
	public void setSelected(boolean selected) {
		TextView tab = getCategoryTab();
		if (tab != null) {
			tab.setSelected(selected);
		}
	}

	private TextView getCategoryTab() {
		return (TextView) findViewById(R.id.notifications_tab_academic);
	}
}
