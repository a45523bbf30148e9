package ca.torvotix.naitmobileprod.ui.tablet;

import android.os.Bundle;

import ca.torvotix.naitmobileprod.ui.WebScreen;

import com.platform.core.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * The web screen the tablet courses screen opens for the bookstore: the page at
 * "com.dub.app.web_url", sent as a form POST of "com.dub.app.web_post_data" when that extra is set.
 */
public class TabletSmallWebViewScreen extends WebScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("com.dub.app.web_url");
		String postData = getPostData();
		if (!StringUtils.isEmpty(postData) && !StringUtils.isBlank(url)) {
			try {
				webView.postUrl(url.trim(), postData.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always there
			}
		}
	}

	/** With post data the page is posted in onCreate, so the plain load is skipped. */
	@Override
	protected String getUrl() {
		return StringUtils.isEmpty(getPostData()) ? super.getUrl() : null;
	}

	private String getPostData() {
		return getIntent().getStringExtra("com.dub.app.web_post_data");
	}
}
