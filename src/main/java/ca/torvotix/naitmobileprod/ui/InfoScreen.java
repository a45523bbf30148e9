/*
 * Shows the about text in one TextView, read from the node held by AppState2.infoHolder; the left
 * header button closes the screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

/**
 * About the app: the text of the config's info module ("text", HTML), with its links usable.
 */
public class InfoScreen extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_info);
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		// The title falls back when the extra is null or empty; the back label is always the fixed
		// string.
		setupHeader(StringUtils.isEmpty(title) ? getString(R.string.about) : title, getString(R.string.back), this);
		ConfigNode info = AppState2.infoHolder.get();
		String text = info == null ? null : info.getValue("text");
		TextView textView = (TextView) findViewById(R.id.info_text_id);
		// A missing node, a missing value or whitespace-only text shows the info_empty string;
		// otherwise the HTML is rendered and LinkMovementMethod lets its links respond to taps.
		if (StringUtils.isBlank(text)) {
			textView.setText(R.string.info_empty);
		} else {
			textView.setText(Html.fromHtml(text));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.header_button_left_id) {
			finish();
		}
	}
}
