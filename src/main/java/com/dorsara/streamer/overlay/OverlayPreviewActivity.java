/*
 * Starts an OverlayLoader when created and lays the images out once both they and the frame size
 * are known. Completion arrives on the loader's thread and is posted to the main thread. Layout
 * changes and that post both call placeLayers, which rebuilds every image view from mOverlays.
 */
package com.dorsara.streamer.overlay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the active image layers over a blank frame, in z-order, each placed as the stream places
 * it: displaySize is its share of the frame (0 keeps its own size), and displayPosX/Y put it from
 * the left/top edge (0) to the right/bottom edge (1).
 */
public class OverlayPreviewActivity extends Activity implements OverlayLoaderListener {
    private static final String TAG = "OverlayPreview";

    /**
     * Posts loader results to the main thread, the only thread that may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mFrame;
    private OverlayLoader mLoader;
    private List<OverlayLoader.Overlay> mOverlays = new ArrayList<>();
    /**
     * The frame size last laid out; placeLayers compares against it to skip layouts that changed
     * nothing.
     */
    private int mPlacedWidth;
    private int mPlacedHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrame = (FrameLayout) getLayoutInflater().inflate(R.layout.overlay_preview, null);
        setContentView(mFrame);
        // Fires on every layout pass; placeLayers returns early unless the size changed.
        mFrame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeLayers(false));
        mLoader = new OverlayLoader(this);
        mLoader.setListener(this);
        mLoader.loadAll();
    }

    @Override
    protected void onDestroy() {
        mLoader.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onImageLoaded(String uri) {
    }

    @Override
    public void onLoadError(String uri, String message) {
        Log.w(TAG, uri + ": " + message);
    }

    @Override
    public void onImageLoadComplete(OverlayLoader loader) {
        mHandler.post(() -> {
            // The copy is taken on the main thread, so placeLayers reads it without locking.
            mOverlays = loader.getLoaded();
            placeLayers(true);
        });
    }

    /** Puts one view per layer in the frame, again only when the layers or the frame size change. */
    private void placeLayers(boolean layersChanged) {
        int width = mFrame.getWidth();
        int height = mFrame.getHeight();
        // Before the first layout the size is 0 and nothing is recorded, so the first real layout
        // still places layers that arrived early.
        if (width == 0 || height == 0 || (!layersChanged && width == mPlacedWidth && height == mPlacedHeight)) {
            return;
        }
        mPlacedWidth = width;
        mPlacedHeight = height;
        mFrame.removeAllViews();
        for (OverlayLoader.Overlay overlay : mOverlays) {
            ImageLayerConfig layer = overlay.layer;
            float w = overlay.bitmap.getWidth();
            float h = overlay.bitmap.getHeight();
            // Fitted into displaySize of the frame, or kept at its size (made smaller only when
            // larger than the frame); the aspect ratio stays.
            float box = layer.displaySize > 0 ? layer.displaySize : 1;
            // Example: a 400x400 image in a 1000x500 frame at displaySize 0.5 gets min(1.25,
            // 0.625) = 0.625, so 250x250. At 0 it gets min(2.5, 1.25), capped to 1, and stays
            // 400x400.
            float scale = Math.min(box * width / w, box * height / h);
            if (layer.displaySize <= 0) {
                scale = Math.min(scale, 1);
            }
            int viewWidth = Math.max(1, Math.round(w * scale));
            int viewHeight = Math.max(1, Math.round(h * scale));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.TOP | Gravity.LEFT);
            // The position spreads over the free space: X 0.5 with a 250-pixel view in a
            // 1000-pixel frame gives a left margin of 375.
            params.leftMargin = Math.round(clamp(layer.displayPosX) * (width - viewWidth));
            params.topMargin = Math.round(clamp(layer.displayPosY) * (height - viewHeight));
            ImageView view = new ImageView(this);
            // FIT_XY fills the view exactly; the view size already keeps the aspect ratio, up to
            // rounding.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageBitmap(overlay.bitmap);
            mFrame.addView(view, params);
        }
    }

    private static float clamp(float position) {
        return Math.max(0, Math.min(1, position));
    }
}
