package ca.torvotix.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Two-level bitmap cache for ImageLoader: a memory LRU sized from the config, backed by PNG files
 * in the app cache folder named by the config (one folder per name). Caches are kept per name for
 * the life of the process, so a screen that is created again finds its thumbnails still in
 * memory.
 */
public class ImageCache {

	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private final File diskDir;
	private LruCache<String, Bitmap> memory;

	private ImageCache(final ImageCacheConfig config) {
		this.diskDir = config.diskDir;
		this.memory = newMemoryCache(config.memCacheSizeKb);
	}

	private static LruCache<String, Bitmap> newMemoryCache(final int sizeKb) {
		return new LruCache<String, Bitmap>(Math.max(sizeKb, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(value.getByteCount() / 1024, 1);
			}
		};
	}

	/**
	 * The cache for the config's name, created on first use.
	 */
	static synchronized ImageCache forConfig(final ImageCacheConfig config) {
		ImageCache cache = caches.get(config.uniqueName);
		if (cache == null) {
			cache = new ImageCache(config);
			caches.put(config.uniqueName, cache);
		}
		return cache;
	}

	private static String fileName(final String url) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(url.hashCode());
		}
	}

	synchronized Bitmap getFromMemory(final String url) {
		return memory.get(url);
	}

	/**
	 * Reads the disk copy into memory. Runs on a worker thread.
	 */
	Bitmap getFromDisk(final String url) {
		if (diskDir == null) {
			return null;
		}
		final File file = new File(diskDir, fileName(url));
		if (!file.isFile()) {
			return null;
		}
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			synchronized (this) {
				memory.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Keeps the bitmap in memory and, when toDisk is set, writes it to the cache folder.
	 */
	void put(final String url, final Bitmap bitmap, final boolean toDisk) {
		synchronized (this) {
			memory.put(url, bitmap);
		}
		if (!toDisk || diskDir == null) {
			return;
		}
		if (!diskDir.isDirectory() && !diskDir.mkdirs()) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(diskDir, fileName(url)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Empties memory and deletes the disk copies.
	 */
	void clear() {
		synchronized (this) {
			memory.evictAll();
		}
		final File[] files = (diskDir != null) ? diskDir.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * Frees the memory copies; the disk copies stay for the next screen.
	 */
	synchronized void close() {
		memory.evictAll();
	}

	/**
	 * Where and how much to cache: the folder name under the app cache folder and the memory size.
	 * The memory size defaults to an eighth of the app's memory class.
	 */
	public static class ImageCacheConfig {

		final String uniqueName;
		final File diskDir;
		int memCacheSizeKb;

		public ImageCacheConfig(final Context context, final String uniqueName) {
			this.uniqueName = uniqueName;
			this.diskDir = (context != null) ? new File(context.getCacheDir(), uniqueName) : null;
			this.memCacheSizeKb = memoryClassKb(context) / 8;
		}

		private static int memoryClassKb(final Context context) {
			final ActivityManager am = (context != null)
					? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
			if (am != null) {
				return am.getMemoryClass() * 1024;
			}
			return (int) (Runtime.getRuntime().maxMemory() / 1024);
		}

		/**
		 * Gives the memory cache this share (0.05 to 0.8) of the app's memory class.
		 */
		public void setMemCacheSizePercent(final Context context, final float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
			}
			this.memCacheSizeKb = Math.round(percent * memoryClassKb(context));
		}

		public void setMemoryFraction(final Context context, final float fraction) {
			setMemCacheSizePercent(context, fraction);
		}
	}
}
