package ca.torvotix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes downloaded images at about the size they are shown. */
public class ImageScaler {

	/**
	 * The image decoded with the largest power-of-two reduction that keeps it at least width x height
	 * (a size of 0 or less does not limit); null when the bytes are no image.
	 */
	public static Bitmap scale(byte[] data, int width, int height) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int sample = 1;
		if (width > 0 && height > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
			while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
