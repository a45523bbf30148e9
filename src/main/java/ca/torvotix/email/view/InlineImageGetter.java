/*
 * Supplies images while HTML email content is rendered. Each image source gets a placeholder
 * drawable at once, and an ImageLoadTask fills in the real bitmap later. Sources with a cid:
 * scheme are fetched as attachments: each distinct source maps to a slot index in cidSlots, and
 * the callback starts a request for that slot. Other sources are read by opening their URL. The
 * task resets the callback before loading and calls update with the drawable afterwards, whether
 * or not a bitmap was loaded.
 */
package ca.torvotix.email.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Base64;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppUtils;
import ca.torvotix.common.interfaces.Updatable;
import ca.torvotix.email.AttachmentLoader;
import ca.torvotix.email.model.Attachment;
import ca.torvotix.naitmobileprod.Main;

import com.c.a.model.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class InlineImageGetter implements Html.ImageGetter {
    // used to draw out placeholder, when a content image is loading
    private Drawable placeholder;
    // used to retrieve future and update designation imageView
    private AttachmentLoader<Drawable> callback;

    /**
     * The attachment index of each cid: source, in the order the sources are first seen: the n-th
     * distinct cid image requests index n-1, and a source seen again keeps its index.
     */
    private final Map<String, Integer> cidSlots = new HashMap<>();

    public InlineImageGetter(Drawable placeholder, AttachmentLoader<Drawable> callback) {
        this.placeholder = placeholder;
        this.callback = callback;
    }

    /**
     * @param id cid:xxxx
     */
    @Override
    public Drawable getDrawable(String id) {
        // Stays null for non-cid sources, and for cid sources when there is no callback; a cid
        // task without a future yields no bitmap.
        Future<HttpResponse> future = null;
        // A slot is taken even without a callback, so indexes stay aligned with image order.
        if (id != null && "cid".equals(Uri.parse(id).getScheme())) {
            Integer slot = cidSlots.get(id);
            if (slot == null) {
                slot = cidSlots.size();
                cidSlots.put(id, slot);
            }
            if (callback != null) {
                // A request starts for every occurrence, so a repeated source triggers another
                // load with the same slot.
                future = callback.loadAttachment(slot);
            }
        }

		// The renderer keeps this returned object, so the loaded bitmap is added to it as a second
		// level rather than returned separately.
		LevelListDrawable drawable = new LevelListDrawable();
		drawable.addLevel(0, 0, placeholder);
		// The placeholder must not be null, since its intrinsic size sets the initial bounds.
		drawable.setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());

		// The task starts even for a null id; doInBackground then returns null and the placeholder
		// remains.
		new ImageLoadTask(id, drawable, future, callback).executeOnExecutor(AppExecutors.getExecutor());

		return drawable;
	}

	//==============================================================================================
	// INTERNAL CLASSES
	//==============================================================================================
	private static class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
        private String source;
        private Future<HttpResponse> future;
        private LevelListDrawable drawable;
		private Updatable<Drawable> listener;

        //==========================================================================================
        // CONSTRUCTORS
        //==========================================================================================
        ImageLoadTask(String source, LevelListDrawable drawable, Future<HttpResponse> future,
                      Updatable<Drawable> listener) {
            this.source = source;
            this.drawable = drawable;
            this.future = future;
            this.listener = listener;
        }

        //==========================================================================================
        // PUBLIC METHODS
        //==========================================================================================
        @Override
        protected Bitmap doInBackground(Object... params) {
            // A missing source skips all loading.
            if (source == null) {
                return null;
            }

            InputStream is = null;

            try {
                // This uses the same scheme test as getDrawable, so the two agree on whether a
                // future was requested.
                if ("cid".equals(Uri.parse(source).getScheme())) {
                    if (future != null) {
                        // Blocks this background thread until the attachment response arrives.
                        HttpResponse response = future.get();
                        // A null response or non-200 status leaves is null, which produces a null
                        // bitmap below.
                        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            JSONObject jso = new JSONObject(response.getBody().toString());
                            Attachment sub = new Attachment(jso);

                            // this should be base64String
                            String dataStr = sub.getData();
                            is = dataStr != null ? new ByteArrayInputStream(Base64.decode(dataStr, 0)) : null;
                        }
                    }
                } else {
                    is = new URL(source).openStream();
                }

                // BitmapFactory.decodeStream returns null for data it cannot decode, and this is
                // treated the same as a failed load.
                return is != null ? BitmapFactory.decodeStream(is) : null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The stream is closed on every path, including after an exception or a decode
                // failure.
                AppUtils.closeQuietly(is);
            }
        }

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the main thread, where the drawable can be changed.
			showBitmap(bitmap);
		}

		protected void showBitmap(Bitmap bitmap) {
			// The image is installed before the listener is told, so update sees the final level.
			setImage(bitmap);

			if (listener != null) {
				listener.update(drawable);
			}
		}

		@Override
		protected void onPreExecute() {
			if (this.listener != null) {
				// Runs on the main thread before the background load starts.
				this.listener.reset();
			}
		}

		protected void setImage(Bitmap bitmap) {
			// nothing to show if loading failed
			if (bitmap == null) {
				// The drawable stays at level 0, so the placeholder keeps showing, but showBitmap
				// still calls the listener.
				return;
			}

			BitmapDrawable drawable = new BitmapDrawable(Main.getAppContext().getResources(), bitmap);

			// Level 1 maps only to the loaded bitmap, so setLevel(1) switches away from the
			// level-0 placeholder.
			this.drawable.addLevel(1, 1, drawable);
			// The bounds switch from the placeholder size to the bitmap's pixel size.
			this.drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			this.drawable.setLevel(1);
		}
	}
}
