package ca.torvotix.tasks;

import android.content.Context;

/**
 * ImageLoader under the name TabletCoursesScreen uses.
 */
public class ImageFetcher extends ImageLoader {

	public ImageFetcher(final Context context, final int width, final int height) {
		super(context, width, height);
	}
}
