package ca.torvotix.naitmobileprod.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import ca.torvotix.AppUtils;
import ca.torvotix.common.events.TabSelectedEvent;
import ca.torvotix.feeds.delegates.TabConfigurationFactory.TabConfiguration;
import ca.torvotix.feeds.item.FeedConfig;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationsEmailFragment;

/**
 * The notification feed on a phone: the header, the academic tab and the feed fragment, and the
 * email tab (NotificationsEmailFragment) when the campus config has an email module, and the public
 * tab (PublicFeedScreen) when it lists public feed sources, named and marked by PublicFeedPresenter's
 * "TAB_BROADCAST". Opened
 * from the home screens, the dashboards and the notifications module; a push opens it with
 * NEW_TASK and CLEAR_TASK.
 */
public class NotificationsScreen extends AbstractNotificationScreen {

	private boolean emailSelected;
	private Drawable emailBadge;

	/** The public feed's tab state (name, icon while active) from PublicFeedPresenter. */
	private final BroadcastReceiver publicTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TabConfiguration tab = intent.getParcelableExtra("CONFIGURATION_BUNDLE");
			TextView view = (TextView) findViewById(R.id.notifications_tab_public);
			view.setText(tab.getName());
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, tab.isActive() ? tab.getIconRes() : 0, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_notifications);

		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		if (bannerTitle == null) {
			bannerTitle = getString(R.string.notifications);
		}
		if ((getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
				== (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
			handlePushNotification();
		}
		setupActionBar();
		initializeView();
		if (AppUtils.isEmailEnabled()) {
			findViewById(R.id.notifications_tab_email).setVisibility(View.VISIBLE);
			findViewById(R.id.notifications_tab_email).setOnClickListener(v -> showTab(true));
			findViewById(R.id.notifications_tab_academic).setOnClickListener(v -> showTab(false));
		}
		if (!new FeedConfig().getFeedSources().isEmpty()) {
			findViewById(R.id.notifications_tab_public).setVisibility(View.VISIBLE);
			findViewById(R.id.notifications_tab_public).setOnClickListener(
					v -> startActivity(new Intent(this, PublicFeedScreen.class)));
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(publicTabReceiver, new IntentFilter("TAB_BROADCAST"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(publicTabReceiver);
		super.onDestroy();
	}

	/** Shows the email tab (adding its fragment the first time) or the academic feed. */
	private void showTab(boolean email) {
		emailSelected = email;
		findViewById(R.id.notifications_list_container).setVisibility(email ? View.GONE : View.VISIBLE);
		findViewById(R.id.notifications_email_container).setVisibility(email ? View.VISIBLE : View.GONE);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.notifications_email_container);
		if (fragment == null && email) {
			fragment = new NotificationsEmailFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.notifications_email_container, fragment).commitNow();
		}
		if (fragment != null) {
			fragment.setUserVisibleHint(email);
		}
		EventBus.getDefault().post(new TabSelectedEvent(email ? 1 : 0, getLabel()));
	}

	@Override
	public CharSequence getLabel() {
		return emailSelected ? getString(R.string.email) : super.getLabel();
	}

	@Override
	public void setFlag(String category, boolean flag) {
		if (getString(R.string.email).equals(category)) {
			((TextView) findViewById(R.id.notifications_tab_email))
					.setCompoundDrawablesWithIntrinsicBounds(null, null, flag ? emailBadge : null, null);
		} else {
			super.setFlag(category, flag);
		}
	}

	@Override
	public void setImage(String category, Drawable drawable) {
		if (getString(R.string.email).equals(category)) {
			emailBadge = drawable;
		} else {
			super.setImage(category, drawable);
		}
	}
}
