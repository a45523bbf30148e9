package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;

import ca.torvotix.naitmobileprod.R;

/**
 * The notification feed on a phone: the header, the academic tab and the feed fragment. Opened
 * from the home screens, the dashboards and the notifications module; a push opens it with
 * NEW_TASK and CLEAR_TASK.
 */
public class NotificationsScreen extends AbstractNotificationScreen {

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
	}
}
