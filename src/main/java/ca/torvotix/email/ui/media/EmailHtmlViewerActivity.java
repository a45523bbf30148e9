/*
 * Shows an HTML file in a WebView, loaded by its file URI.
 */
package ca.torvotix.email.ui.media;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

/** Shows an HTML attachment. */
public class EmailHtmlViewerActivity extends AttachmentViewerActivity {
	@Override
	View createContentView(File file) {
		WebView web = new WebView(this);
		// The WebView needs file access to load the file URI.
		web.getSettings().setAllowFileAccess(true);
		web.loadUrl(Uri.fromFile(file).toString());
		return web;
	}
}
