/*
 * Checks the image gallery through the running app and through the image loader. The first test
 * goes from the home screen's Images entry to a two-picture grid and opens the second picture in a
 * detail screen that shows its caption. The second builds an ImageLoader with a memory cache and
 * shows that a URL is fetched once, that a second load is served from memory, and that clearCache
 * makes the next load fetch it again. Fetches are counted in the request log of the campus server
 * owned by the AppHost, which the @After method closes after each test.
 */
package ca.torvotix.naitmobileprod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.tasks.ImageCache;
import ca.torvotix.tasks.ImageLoader;

/**
 * The image gallery: a grid of the gallery's pictures; a picture opens full screen with its caption. The
 * rule: a picture is fetched once and then served from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own host, and with
	 * it its own server and request log.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void aPictureOfTheGridOpensFullScreenWithItsCaption() {
		Activity images = host.tap(host.launchHome(), "Images");
		assertEquals("ImagesScreen", images.getClass().getSimpleName());
		GridView grid = (GridView) images.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the second picture; the same row is clicked below, so the caption checked
		// on the detail screen belongs to the picture checked here.
		assertEquals("The library at night", grid.getAdapter().getView(1, null, grid).getContentDescription());
		// the grid fetches its pictures (how often depends on how many rows it binds before the first arrives)
		assertTrue(count("/images/quad.png") > 0);

		// performItemClick takes the row view, its position and its id; passing 1 for both matches
		// the row checked above.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Activity detail = host.follow(images);
		assertEquals("ImageDetailActivity", detail.getClass().getSimpleName());
		assertTrue(AppHost.describe(detail), AppHost.texts(detail).contains("The library at night"));
	}

	@Test
	public void aPictureIsFetchedOnceAndThenComesFromTheCache() {
		Activity home = host.launchHome();
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(home, "test-thumbs");
		// Gives the memory cache a share of memory so the second load below has a cache to hit.
		config.setMemCacheSizePercent(home, 0.25f);
		ImageLoader loader = new ImageLoader(home, 50);
		loader.addImageCache(home, config);
		String url = host.server.baseUrl() + "/images/library.png";
		ImageView first = new ImageView(home);
		// Each load starts work off the main thread; settle lets it finish before the next step,
		// so the second load starts only after the first picture is cached.
		loader.loadImage(url, first);
		AppHost.settle();
		ImageView second = new ImageView(home);
		loader.loadImage(url, second);
		AppHost.settle();
		// Both loads have finished, so exactly one request means the second ImageView got its
		// picture from the cache and not from the server.
		assertEquals(1, count("/images/library.png"));
		assertTrue(second.getDrawable() != null);

		// Empties the cache, so the next load cannot be served from memory and has to fetch again,
		// giving a second request.
		loader.clearCache();
		loader.loadImage(url, new ImageView(home));
		AppHost.settle();
		assertEquals("fetched again once the cache is cleared", 2, count("/images/library.png"));
	}

	/**
	 * Counts the logged requests whose path equals this one exactly; a longer path or one with a
	 * query string does not count.
	 */
	private int count(String path) {
		int n = 0;
		for (standin.campus.CampusServer.Request request : host.server.requests()) {
			if (request.path.equals(path)) {
				n++;
			}
		}
		return n;
	}
}
