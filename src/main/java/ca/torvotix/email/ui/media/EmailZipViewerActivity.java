/*
 * Lists each entry of a zip file on its own line, with the size of every non-directory entry. The
 * list is shown as text in a scroll view.
 */
package ca.torvotix.email.ui.media;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Lists the files inside a zip attachment, with their sizes. */
public class EmailZipViewerActivity extends AttachmentViewerActivity {
	@Override
	View createContentView(File file) {
		StringBuilder b = new StringBuilder();
		try {
			ZipFile zip = new ZipFile(file);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					b.append(entry.getName());
					if (!entry.isDirectory()) {
						// For example, this gives "docs/a.txt  (120 bytes)". getSize returns -1
						// when the archive does not record the size.
						b.append("  (").append(entry.getSize()).append(" bytes)");
					}
					b.append('\n');
				}
			} finally {
				// The zip is closed even when reading an entry throws.
				zip.close();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		TextView text = new TextView(this);
		text.setText(b.toString());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		return scroll;
	}
}
