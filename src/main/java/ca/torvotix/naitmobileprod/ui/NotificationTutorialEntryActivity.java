package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.torvotix.common.OrientationUtil;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

/**
 * Push step of the first-run flow: says what notifications the app sends and opens the
 * notification settings in tutorial mode. Those settings record the step as done and go on with
 * the flow when the user leaves them.
 */
public class NotificationTutorialEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OrientationUtil.setScreenOrientation(this);
		setContentView(R.layout.activity_notification_tutorial_entry);

		Button configure = (Button) findViewById(R.id.btnConfigure);
		ThemeTintUtils.tintButtonWithTheme(configure);
		configure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNotificationSettings();
			}
		});
	}

	private void openNotificationSettings() {
		Intent intent = new Intent(this, NotificationManagementScreen.class);
		intent.putExtra("extra_tutorial", true);
		intent.putExtra("ONBOARDING", getIntent().getBooleanExtra("ONBOARDING", false));
		intent.putExtra("com.dub.app.vanilla.app.design.layout",
				getIntent().getStringExtra("com.dub.app.vanilla.app.design.layout"));
		startActivity(intent);
		finish();
	}
}
