/*
 * loadImage cancels any earlier task for the same view and shows a memory hit at once. Otherwise
 * it shows the loading image and starts a LoadTask on the shared thread pool. The task waits on
 * pauseLock while work is paused. Then fetchBitmap tries the disk copy, then the network, scales
 * the result and stores it in the cache. onPostExecute draws the bitmap only if the task is still
 * the one recorded in pending for that view. Until addImageCache, init or setup attaches a cache,
 * every load goes to the network and nothing is kept.
 */
package ca.torvotix.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import ca.torvotix.ImageScaler;
import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.mobile.core.model.ImageResult;
import com.platform.core.util.StringUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads remote images into ImageViews off the UI thread, scaled to the requested size, through an
 * ImageCache. The view shows the loading image until its bitmap arrives; a view that is reused
 * for another url before then gets only the newest url's bitmap. Work can be paused (while a list
 * flings) and told to finish early (while the screen is paused).
 */
public class ImageLoader {

	private static final int FADE_IN_MILLIS = 200;

	private final Resources resources;
	private int width;
	private int height;
	private int loadingImageId;
	private boolean fadeIn = true;
	private boolean diskCacheEnabled = true;
	private ImageCache cache;

	/**
	 * Holds the newest task for each view, so stale tasks can recognise themselves; weak keys let
	 * views that are no longer referenced drop out.
	 */
	private final Map<ImageView, LoadTask> pending = new WeakHashMap<ImageView, LoadTask>();
	private final Object pauseLock = new Object();
	/**
	 * Guarded by pauseLock, which waiting tasks sleep on; exitTasksEarly is volatile instead
	 * because workers read it without a lock.
	 */
	private boolean pauseWork;
	private volatile boolean exitTasksEarly;

	public ImageLoader(final Context context, final int width, final int height) {
		this.resources = context.getResources();
		this.width = width;
		this.height = height;
	}

	public ImageLoader(final Context context, final int size) {
		this(context, size, size);
	}

	/**
	 * The drawable shown while an image loads.
	 */
	public void setLoadingImage(final int resId) {
		this.loadingImageId = resId;
	}

	public void setPlaceholder(final int resId) {
		setLoadingImage(resId);
	}

	public void setImageFadeIn(final boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void setAnimated(final boolean animated) {
		setImageFadeIn(animated);
	}

	/**
	 * Off keeps images in memory only.
	 */
	public void setCacheEnabled(final boolean enabled) {
		this.diskCacheEnabled = enabled;
	}

	/**
	 * Width and height of the decoded images from now on.
	 */
	public void setImageSize(final int size) {
		this.width = size;
		this.height = size;
	}

	public void addImageCache(final Context context, final ImageCache.ImageCacheConfig config) {
		this.cache = ImageCache.forConfig(config);
	}

	public void init(final Context context, final ImageCache.ImageCacheConfig config) {
		addImageCache(context, config);
	}

	public void setup(final FragmentManager fragmentManager, final ImageCache.ImageCacheConfig config) {
		addImageCache(null, config);
	}

	public void loadImage(final String url, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// cancel(true) also interrupts a task blocked in pauseLock.wait(), which then returns
		// null.
		final LoadTask previous = pending.remove(imageView);
		if (previous != null) {
			previous.cancel(true);
		}
		if (StringUtils.isEmpty(url)) {
			showLoadingImage(imageView);
			return;
		}
		// A memory hit is set directly, without the fade-in.
		final Bitmap cached = (cache != null) ? cache.getFromMemory(url) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		showLoadingImage(imageView);
		// The current width and height are copied into the task, so a later setImageSize does not
		// change loads already started.
		final LoadTask task = new LoadTask(url, imageView, width, height);
		pending.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void load(final String url, final ImageView imageView) {
		loadImage(url, imageView);
	}

	public void setPauseWork(final boolean pause) {
		synchronized (pauseLock) {
			this.pauseWork = pause;
			if (!pause) {
				// Wakes every task blocked in doInBackground so each can recheck pauseWork.
				pauseLock.notifyAll();
			}
		}
	}

	public void setPaused(final boolean paused) {
		setPauseWork(paused);
	}

	/**
	 * While set, running loads finish without touching their views.
	 */
	public void setExitTasksEarly(final boolean exitEarly) {
		this.exitTasksEarly = exitEarly;
		// Unpausing releases waiting tasks so they can see the flag and return without fetching.
		setPauseWork(false);
	}

	public void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}

	public void closeCache() {
		if (cache != null) {
			cache.close();
		}
	}

	public void close() {
		closeCache();
	}

	public void shutdown() {
		closeCache();
	}

	private void showLoadingImage(final ImageView imageView) {
		if (loadingImageId != 0) {
			imageView.setImageResource(loadingImageId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	private void showBitmap(final ImageView imageView, final Bitmap bitmap) {
		if (fadeIn) {
			// Fades from a transparent layer to the bitmap over FADE_IN_MILLIS (200 ms).
			final TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(resources, bitmap) });
			imageView.setImageDrawable(transition);
			transition.startTransition(FADE_IN_MILLIS);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Disk cache first, then the network; the decoded bitmap goes into the cache.
	 */
	private Bitmap fetchBitmap(final String url, final int w, final int h) {
		if (cache != null) {
			// With disk caching off the disk copy is not read, and put below stores the bitmap in
			// memory only.
			final Bitmap fromDisk = diskCacheEnabled ? cache.getFromDisk(url) : null;
			if (fromDisk != null) {
				return fromDisk;
			}
		}
		final HttpRequest request = new HttpRequest(url.trim());
		request.setKeepAlive(true);
		request.setTimeout(2007);
		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 2L);
		// A missing or failed response yields null, so the view keeps its loading image.
		if (response == null || response.isError()) {
			return null;
		}
		final ImageResult image = ImageResult.parse(response.getBody());
		if (image == null || image.getBytes() == null) {
			return null;
		}
		final Bitmap bitmap = ImageScaler.scale(image.getBytes(), w, h);
		if (bitmap != null && cache != null) {
			cache.put(url, bitmap, diskCacheEnabled);
		}
		return bitmap;
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

		private final String url;
		private final ImageView imageView;
		private final int w;
		private final int h;

		LoadTask(final String url, final ImageView imageView, final int w, final int h) {
			this.url = url;
			this.imageView = imageView;
			this.w = w;
			this.h = h;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (pauseLock) {
				// Loops because wait can return before resume; a cancelled task stops waiting at
				// its next wake-up.
				while (pauseWork && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			// Checked after the wait because cancellation or an exit-early request may have come
			// in during the pause.
			if (isCancelled() || exitTasksEarly) {
				return null;
			}
			return fetchBitmap(url, w, h);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// A newer loadImage for this view has replaced or removed this task, so its bitmap
			// must not overwrite the view.
			if (pending.get(imageView) != this) {
				return;
			}
			pending.remove(imageView);
			// With exitTasksEarly set the result is dropped here, though fetchBitmap has already
			// cached it.
			if (bitmap != null && !exitTasksEarly) {
				showBitmap(imageView, bitmap);
			}
		}
	}
}
