/*
 * Draws a live web page as a video overlay. open creates an external-texture image, a
 * SurfaceTexture and a Surface on it, and a virtual display that renders into that surface; the
 * Presentation holding the WebView is built later on the main thread. draw latches the page's
 * newest frame and draws it. release clears mDisplay first, posts window and display teardown to
 * the main thread, and frees the GL objects on the calling thread.
 */
package com.dorsara.libstream;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.webkit.WebView;

/**
 * A web page drawn over the video: a WebView shown in a Presentation on a private virtual display
 * whose surface feeds an external texture, drawn at the stream's size like an image overlay.
 */
class WebOverlay {
    private static final String TAG = "WebOverlay";

    final String url;
    private SurfaceImageExtTexture mImage;
    private SurfaceTexture mTexture;
    private Surface mSurface;
    /**
     * Written on the GL thread and read by the main-thread task, which compares it to tell whether
     * release has happened since.
     */
    private volatile VirtualDisplay mDisplay;
    // Set and dismissed on the main thread only
    private Presentation mPresentation;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    WebOverlay(String url) {
        this.url = url;
    }

    /**
     * Needs the GL context current. The page is laid out at the stream's size.
     */
    void open(Context context, Streamer.Size size) {
        // While mImage is set, a second open does nothing.
        if (mImage != null || context == null || size == null) {
            return;
        }
        mImage = new SurfaceImageExtTexture(size.width, size.height);
        mImage.setSize(1f, StreamerGLBuilder.OverlayScale.ScaleMode.KEEP_ORIGIN_SIZE);
        mImage.setPos(0.5f, 0.5f, StreamerGLBuilder.OverlayScale.PosMode.NORMALIZED);
        mImage.setFlags(StreamerGLBuilder.OverlayConfig.DEFAULT_FLAGS);
        mTexture = new SurfaceTexture(mImage.createExtTexture());
        // Matches the virtual display size, so one page pixel fills one texture pixel.
        mTexture.setDefaultBufferSize(size.width, size.height);
        mSurface = new Surface(mTexture);

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        try {
            mDisplay = dm.createVirtualDisplay("WebOverlay", size.width, size.height, dpi, mSurface, 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "virtual display failed: " + e);
            return;
        }
        // Captured so that the posted task can tell whether this display is still the current one.
        final VirtualDisplay display = mDisplay;
        // Windows belong to the main thread.
        mMainHandler.post(() -> {
            if (mDisplay != display) {
                return;
            }
            try {
                Presentation presentation = new Presentation(context, display.getDisplay());
                WebView webView = new WebView(presentation.getContext());
                // Transparent, so the video shows through wherever the page draws nothing.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);
                presentation.setContentView(webView);
                presentation.show();
                mPresentation = presentation;
            } catch (RuntimeException e) {
                Log.e(TAG, "web page presentation failed: " + e);
            }
        });
    }

    /**
     * Needs the GL context current: latches the page's newest picture and draws it.
     */
    void draw(int width, int height, float scaleX, float scaleY, boolean mirror, float canvasScale) {
        if (mImage == null || mTexture == null) {
            return;
        }
        // Must be called with the GL context current; it latches the newest page frame into the
        // external texture.
        mTexture.updateTexImage();
        mImage.mWebScale = canvasScale;
        mImage.draw(width, height, scaleX, scaleY, mirror, mImage.getFlags());
    }

    /**
     * Needs the GL context current, for the texture.
     */
    void release() {
        // Captured before clearing the field, so the posted task still has the display to release.
        final VirtualDisplay display = mDisplay;
        // A presentation not yet shown sees this and is never made.
        mDisplay = null;
        // The presentation is dismissed before its display is released, both on the main thread
        // that owns the window.
        mMainHandler.post(() -> {
            if (mPresentation != null) {
                mPresentation.dismiss();
                mPresentation = null;
            }
            if (display != null) {
                display.release();
            }
        });
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }
        if (mImage != null) {
            mImage.release();
            mImage = null;
        }
    }
}
