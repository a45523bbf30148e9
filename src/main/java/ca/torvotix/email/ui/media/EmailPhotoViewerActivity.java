/*
 * Decodes an image file into a bitmap and shows it scaled to fit inside the view.
 */
package ca.torvotix.email.ui.media;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/** Shows an image attachment. */
public class EmailPhotoViewerActivity extends AttachmentViewerActivity {
	@Override
	View createContentView(File file) {
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setAdjustViewBounds(true);
		// decodeFile returns null when the file cannot be decoded, and the view is then left
		// empty.
		image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		return image;
	}
}
