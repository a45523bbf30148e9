package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.common.helpers.DeepLinkHelper;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.ConfigLoadTask;

import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

/**
 * The launcher. Loads the campus config from the stored config URL (or the default one) and hands
 * over to the onboarding flow, which opens the home screen of the config's layout.
 */
public class SplashScreen extends Activity implements View.OnClickListener {

	private TextView messageView;
	private View retryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_splash);
		messageView = (TextView) findViewById(R.id.splash_message);
		retryButton = findViewById(R.id.splash_retry);
		retryButton.setOnClickListener(this);
		// A link that opened the app is kept for the home host, which opens its module.
		DeepLinkHelper.captureDeepLink(getIntent());
		loadConfig();
	}

	@Override
	public void onClick(View view) {
		loadConfig();
	}

	private void loadConfig() {
		String configUrl = AppCache.getInstance().get("com.dub.app.config_url");
		if (StringUtils.isEmpty(configUrl)) {
			configUrl = getString(R.string.config_url);
		}
		messageView.setText(R.string.loading);
		retryButton.setVisibility(View.GONE);
		new StartTask(this, configUrl).executeOnExecutor(StartTask.THREAD_POOL_EXECUTOR);
	}

	private void showError() {
		messageView.setText(R.string.config_load_error);
		retryButton.setVisibility(View.VISIBLE);
	}

	/** Loads the config; with a usable one the onboarding flow continues to the home screen. */
	public static class StartTask extends ConfigLoadTask {
		private final SplashScreen screen;

		public StartTask(SplashScreen screen, String configUrl) {
			super(screen.getApplicationContext(), configUrl);
			this.screen = screen;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (screen.isFinishing()) {
				return;
			}
			if (result != null && Main.getInstance().isReady()) {
				Main.getInstance().start(screen);
			} else {
				screen.showError();
			}
		}
	}

	/** Opens a home host and closes the launcher, so Back from the host leaves the app. */
	private static class HostStartTask extends AsyncTask<Void, Void, Void> {
		private final Activity activity;
		private final Class<?> host;

		HostStartTask(Activity activity, Class<?> host) {
			this.activity = activity;
			this.host = host;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.startActivity(new Intent(activity, host));
			activity.finish();
		}
	}

	/** Tablets start in the sidebar layout. */
	public static class DeviceStartTask extends HostStartTask {
		public DeviceStartTask(Activity activity) {
			super(activity, SideBarActivity.class);
		}
	}

	public static class SidebarStartTask extends HostStartTask {
		public SidebarStartTask(Activity activity) {
			super(activity, SideBarActivity.class);
		}
	}

	public static class FeedStartTask extends HostStartTask {
		public FeedStartTask(Activity activity, StartTask configTask) {
			super(activity, FeedActivity.class);
		}
	}
}
