/*
 * Builds a WebView from the intent extras and loads either the HTML text or the address. Every
 * navigation passes through PageClient: interceptUrl is asked first so a subclass can claim an
 * address and keep it from loading, web schemes load in place, and any other scheme goes to
 * whatever app views it. A full-screen video's view is parked in AppState and VideoScreen is
 * started to show it. Back steps through the page history before it leaves the screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

import com.platform.core.util.StringUtils;

/**
 * Shows a web module: the page at "com.dub.app.web_url", or the HTML of "com.dub.app.html_text",
 * under the title "com.dub.app.banner_title". Links stay in the screen; mail, phone and store links
 * go to the apps that handle them, and a full-screen video opens in VideoScreen.
 */
public class WebScreen extends Activity implements View.OnClickListener {

	protected WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_web_module);
		String label = getIntent().getStringExtra("com.dub.app.banner_button_label");
		// Without a label extra, the left header button shows the back string.
		setupHeader(getIntent().getStringExtra("com.dub.app.banner_title"), label == null ? getString(R.string.back) : label, this);
		webView = (WebView) findViewById(R.id.web_id);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new VideoClient());

		String html = getIntent().getStringExtra("com.dub.app.html_text");
		String url = getUrl();
		// When both extras are set, the HTML wins and the address only serves as the base that its
		// relative links resolve against.
		if (!StringUtils.isEmpty(html)) {
			webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
		} else if (!StringUtils.isBlank(url)) {
			webView.loadUrl(url.trim());
		}
	}

	/** The page to show. */
	protected String getUrl() {
		return getIntent().getStringExtra("com.dub.app.web_url");
	}

	/** True when the screen itself handles this address, which is then not loaded. */
	protected boolean interceptUrl(String url) {
		return false;
	}

	@Override
	public void onClick(View view) {
		// Both header back buttons go through onBackPressed, so they also step back through the
		// page history.
		if (view.getId() == R.id.header_button_left_id || view.getId() == R.id.action_header_navigation_id) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}

	private class PageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The intercept check comes first, so a claimed address is not loaded even when it is
			// http or https.
			if (interceptUrl(url)) {
				return true;
			}
			// Returning false lets the WebView load the link itself; a mailto: or tel: link, for
			// example, falls through to ACTION_VIEW.
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("about:")) {
				return false;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// no app for this link: the page stays as it is
			}
			// Both branches return true, so the WebView never tries a scheme it cannot load, and
			// with no app for it the tap does nothing.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The check is repeated here because loads started by loadUrl, such as the first page,
			// do not pass through shouldOverrideUrlLoading.
			if (interceptUrl(url)) {
				view.stopLoading();
				return;
			}
			// The isLoading() guard limits setProgressVisible calls to real changes between the
			// start and finish callbacks.
			if (!isLoading()) {
				setProgressVisible(true);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (isLoading()) {
				setProgressVisible(false);
			}
		}
	}

	private class VideoClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A View cannot travel in an Intent, so the view and its callback are left in AppState
			// for VideoScreen; any other kind of view is refused at once through the callback.
			if (view instanceof FrameLayout) {
				AppState.pendingFullscreenView = (FrameLayout) view;
				AppState.pendingCustomViewCallback = callback;
				startActivity(new Intent(WebScreen.this, VideoScreen.class));
			} else {
				callback.onCustomViewHidden();
			}
		}
	}
}
