package ca.torvotix.naitmobileprod.ui.contracts;

/**
 * A host that loads feed thumbnails for its fragments (the phone dashboard); the same loading as
 * ImageLoader.
 */
public interface ThumbnailLoader extends ImageLoader {
}
