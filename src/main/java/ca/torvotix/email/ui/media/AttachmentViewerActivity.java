package ca.torvotix.email.ui.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

/**
 * Common part of the attachment viewers: the intent carries the temp file's "url", its "name"
 * and "mimetype". The name is the title, and on leaving the url goes back as the result so the
 * email screen can delete the temp file.
 */
abstract class AttachmentViewerActivity extends Activity {

	/** The view that shows the file. */
	abstract View createContentView(File file);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("name");
		if (name != null) {
			setTitle(name);
		}
		String url = getIntent().getStringExtra("url");
		String path = url == null ? null : Uri.parse(url).getPath();
		setContentView(createContentView(new File(path == null ? "" : path)));
		setResult(RESULT_OK, new Intent().putExtra("url", url));
	}
}
