package com.dorsara.streamer.overlay;

/**
 * Reports of an OverlayLoader, called on its loading thread (not the main thread).
 */
public interface OverlayLoaderListener {
    /** The layer image at uri was loaded. */
    void onImageLoaded(String uri);

    /** The layer image at uri could not be loaded; message tells why. */
    void onLoadError(String uri, String message);

    /** Every layer was tried (called once, unless the loader was cancelled). */
    void onImageLoadComplete(OverlayLoader loader);
}
