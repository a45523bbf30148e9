/*
 * Loads a bitmap for a URL, from AppState.imageCache when present or else over the network, and
 * shows it in an ImageView when one was given. runInBackground calls loadBitmap, and the result
 * goes to onResult, which passes it to showBitmap. The context constructor keeps no view, so that
 * form only fills the cache.
 */
package ca.torvotix.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ca.torvotix.AppState;
import ca.torvotix.ImageScaler;
import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.mobile.core.model.ImageResult;
import com.platform.core.util.StringUtils;

public class ImageLoadTask extends BackgroundTask  {

	private boolean authenticated;
	private boolean scaled;
	private ImageView imageView;

	private String url;
	private int width;
	private int height;

	/**
	 * Note this constructor is currently reserved for adding the image to the cache
	 * @param context
	 * @param imageUrl
	 */
	public ImageLoadTask(Context context, String imageUrl, int width, int height, boolean authenticated, boolean scaled) {
		super();
		this.url = imageUrl;
		this.authenticated = authenticated;
		this.scaled = scaled;
		this.width = width;
		this.height = height;
	}
	public ImageLoadTask(ImageView imageView, String imageUrl, int width, int height, boolean authenticated, boolean scaled) {
		super();
		this.imageView = imageView;
		this.url = imageUrl;
		this.authenticated = authenticated;
		this.scaled = scaled;
		this.width = width;
		this.height = height;
	}

	protected Bitmap loadBitmap(Object... params)  {

        // The cache key is the URL as given, while the request below uses it trimmed.
        Bitmap bitmap = AppState.imageCache.get(url);
        if(bitmap == null && !StringUtils.isEmpty(url)) {
			// add authentication as required
			final HttpRequest request = new HttpRequest(url.trim());
			request.setKeepAlive(true);
			if(this.authenticated) {
				request.setAuth(Credentials.getInstance());
			}
			request.setTimeout(2007);
			final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 2L);			
			if(response != null) {
				ImageResult imageCtr = ImageResult.parse(response.getBody());
				if(imageCtr != null) {
					final byte[] data = imageCtr.getBytes();
					// Width and height are used only when scaled is set; otherwise the bytes are
					// decoded at full size.
					if(this.scaled) {
					    bitmap = ImageScaler.scale(data, this.width, this.height);
					} else {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					// Failed decodes are not cached, so the next load of the same URL tries the
					// network again.
					if(bitmap != null) {
						// cache all valid bitmaps...
						AppState.imageCache.put(url, bitmap);
					}		
				}
			}
		}
        return bitmap;
	}

    /**
     * Hands the bitmap to the base class before setting it. A null bitmap from a failed load is
     * still set on the view, which clears its image.
     */
    protected void showBitmap(final Bitmap bitmap) {
        super.onResult(bitmap);
        if(imageView != null) {
        	imageView.setImageBitmap(bitmap);
        }
    }

	@Override
	protected void onResult(Object result) {
		Bitmap bitmap = (Bitmap) result;
    	showBitmap(bitmap);
	}

	@Override
	protected Object runInBackground(Object[] params) {
		return loadBitmap(params);
	}

}
