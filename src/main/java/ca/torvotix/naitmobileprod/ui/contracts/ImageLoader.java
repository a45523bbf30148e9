/*
 * Loads the image at a URL into a given image view.
 */
package ca.torvotix.naitmobileprod.ui.contracts;

import android.widget.ImageView;

public interface ImageLoader {

  void load(String url, ImageView target);

}
