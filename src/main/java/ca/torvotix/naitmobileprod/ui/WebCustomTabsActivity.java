package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;

import com.platform.core.util.StringUtils;

/**
 * A web module shown in a Custom Tab: opens "com.dub.app.web_url" and closes when the user comes
 * back from the tab (the hosts start it for a result).
 */
public class WebCustomTabsActivity extends Activity {

	private boolean tabShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("com.dub.app.web_url");
		if (StringUtils.isBlank(url)) {
			finish();
			return;
		}
		new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url.trim()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (tabShown && !isFinishing()) {
			finish();
		}
		tabShown = true;
	}
}
