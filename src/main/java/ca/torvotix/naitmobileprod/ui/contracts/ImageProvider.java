package ca.torvotix.naitmobileprod.ui.contracts;

/**
 * A host that loads images for its fragments (the tablet dashboard); the same loading as
 * ImageLoader.
 */
public interface ImageProvider extends ImageLoader {
}
