package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

import com.platform.core.data.cache.AppCache;

/**
 * Hidden screen behind three quick taps on the Settings title: it shows the campus config the app
 * runs with and lets another config URL be applied. Applying answers with result 1000 and the
 * extras "reset" and "url"; Settings then resets the app state and loads that config.
 */
public class ColorChooser extends Activity implements View.OnClickListener {

	private EditText urlInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_chooser);
		setupHeader(getString(R.string.advanced), null, this);

		String configUrl = AppCache.getInstance().getString("com.dub.app.config_url");
		urlInput = (EditText) findViewById(R.id.color_chooser_url);
		urlInput.setText(TextUtils.isEmpty(configUrl) ? getString(R.string.config_url) : configUrl);
		findViewById(R.id.color_chooser_apply).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.color_chooser_apply:
				String url = urlInput.getText().toString().trim();
				if (url.length() == 0) {
					return;
				}
				setResult(1000, new Intent().putExtra("reset", true).putExtra("url", url));
				finish();
				break;
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
		}
	}
}
