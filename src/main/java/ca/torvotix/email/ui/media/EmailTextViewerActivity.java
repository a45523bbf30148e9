/*
 * Reads the whole file into memory, decodes it as UTF-8 and shows it as selectable text inside a
 * scroll view. If reading fails, the text stays empty.
 */
package ca.torvotix.email.ui.media;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/** Shows a plain text attachment. */
public class EmailTextViewerActivity extends AttachmentViewerActivity {
	@Override
	View createContentView(File file) {
		TextView text = new TextView(this);
		text.setTextIsSelectable(true);
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Only n bytes go into the output, since the last read can be short. For example,
				// a 10000-byte file comes in as 8192 bytes, then 1808.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// Decoding happens once, after every byte is collected, so a character split
				// across two buffers still comes out right.
				text.setText(out.toString("UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		return scroll;
	}
}
