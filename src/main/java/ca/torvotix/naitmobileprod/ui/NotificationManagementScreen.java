package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;

import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.notifications.ui.NotificationsManagementFragment;
import ca.torvotix.ui.FragmentActivity;

/**
 * Notification settings on a phone: hosts the management fragment, which reads "presenter.type"
 * and "com.dub.app.category" from this screen's intent. Done (or back) closes it, or in the
 * first-run flow ("ONBOARDING" extra) goes on to the next step.
 */
public class NotificationManagementScreen extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_notification_management);
		setupHeader(getString(R.string.notifications), getString(R.string.back), this);
		findViewById(R.id.tvDone).setOnClickListener(this);

		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new NotificationsManagementFragment())
					.commitNow();
		}
	}

	@Override
	public void onBackPressed() {
		if (!interceptFinish()) {
			done();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.tvDone || id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
			done();
		}
	}

	private void done() {
		if (getIntent().getBooleanExtra("ONBOARDING", false)) {
			Main.getOnboardingManager().startOnboarding(this);
		} else {
			finish();
		}
	}
}
