/*
 * Abstract base shared by the camera listeners: it holds the state every output path needs and the
 * drawing helpers the subclasses call on the GL thread. startCameraThread must run first, because
 * it fixes mGlHandler on the caller's looper and creates the camera thread that receives encoder
 * output. Overlay, web-overlay, black-frame and snapshot requests may arrive from any thread. They
 * either swap a volatile or copy-on-write reference or post work to mGlHandler, so all GL work
 * stays on one thread. Capture-state changes are deduplicated here and delivered to the listener
 * through Streamer.post.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.WindowSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the camera listeners: it owns the camera thread, the EGL core and the window surfaces
 * (stream encoder, recorder, NDI preview, display), the overlays, black frames, snapshots and the
 * video capture state reports. The subclasses open the cameras and draw their frames.
 */
abstract class VideoListener {

    /**
     * One camera the listener may show: its ids, capture size and fps range, and the letterbox
     * scales of each output, filled by VideoLetterboxCalc.
     */
    static class FlipCameraInfo {
        String cameraId;
        String physicalCameraId;
        Streamer.Size videoSize;
        Streamer.FpsRange fpsRange;
        boolean applyLetterboxing = true;
        /**
         * Each output gets its own Scale, because stream, recording and NDI preview can differ in
         * size; getDisplayOverlaySettings reads only the stream's.
         */
        final Scale stream = new Scale();
        final Scale record = new Scale();
        final Scale ndiPreview = new Scale();

        /**
         * Every factor starts at 1, which getDisplayOverlaySettings treats as no letterbox or
         * pillarbox.
         */
        static class Scale {
            float scale = 1f;
            float scaleLetterbox = 1f;
            float scaleLandscapeLetterbox = 1f;
            float scaleLandscapePillarbox = 1f;
            float scaleHorizon = 1f;
        }

        String uuid() {
            return uuid(cameraId, physicalCameraId);
        }

        /**
         * "id", or "id:physicalId" for a physical camera of a logical one.
         */
        static String uuid(String id, String physId) {
            // Id "2" with physical id "5" gives "2:5"; with a null or empty physical id the result
            // is plain "2".
            return (physId == null || physId.isEmpty()) ? id : id + ":" + physId;
        }
    }

    /**
     * Where the stream's picture lies on the display: the share of the display's width and height
     * it spans, and whether the display shows it mirrored.
     */
    static class DisplayOverlaySettings {
        /**
         * Both stay 1 unless getDisplayOverlaySettings sets them to the reciprocal of the
         * picture's share of the stream.
         */
        float scaleX = 1f;
        float scaleY = 1f;
        boolean mirrorOverlays;
    }

    protected Context mContext;
    protected Handler mCameraHandler;
    protected HandlerThread mCameraThread;
    /** The looper of the thread that started capture; every GL call runs there. */
    protected Handler mGlHandler;
    protected EglCore mEglCore;
    protected WindowSurface mEncoderSurface;
    protected WindowSurface mDisplaySurface;
    protected WindowSurface mRecordSurface;
    protected WindowSurface mNdiPreviewSurface;
    protected Surface mSurface;

    protected Streamer.Size mStreamSize;
    protected Streamer.Size mRecordSize;
    protected Streamer.Size mPreviewSize;
    protected Streamer.Size mSurfaceSize;

    protected VideoEncoder mEncoder;
    protected VideoEncoder mRecordEncoder;
    protected VideoEncoder mNdiPreviewEncoder;
    /**
     * When set, renderNdiPreviewFrame lets only every other frame through.
     */
    protected boolean mReduceNdiPreviewFramerate;
    protected SeiGenerator mSeiGenerator;

    /**
     * The last camera frame's presentation time together with the System.nanoTime reading paired
     * with it; drawBlackFrame extrapolates from this pair.
     */
    protected long mLastFramePts;
    protected long mLastFrameSystemTime;
    /**
     * Stamp of the latest black frame, or 0 once a later camera frame has ended the black period.
     */
    protected long mBlackFrameTs;
    protected long mFrameId;
    /**
     * Volatile, so a change made on one thread is seen by the others without locking.
     */
    protected volatile boolean mIsCameraPaused;
    /**
     * Written by takeSnapshot just before the volatile request, so a reader that sees the request
     * also sees this value.
     */
    protected boolean mSnapshotSrcStream;
    // The front camera shows mirrored on the preview, as in a mirror, and unmirrored in the stream.
    protected boolean mMirrorFrontPreview = true;
    protected boolean mMirrorFrontStream;

    protected int mDisplayOrientation;
    protected int mVideoOrientation = StreamerGL.Orientations.LANDSCAPE;
    /**
     * A positive value overrides the letterbox scales in getDisplayOverlaySettings, and X wins
     * over Y; 0 or less means unset.
     */
    protected float mCustomScaleX;
    protected float mCustomScaleY;
    protected Streamer.PreviewMode mScaleMode;

    protected FocusMode mFocusMode = new FocusMode();
    /**
     * setFlipCameraInfo replaces this with a copy, so later changes to the caller's list don't
     * reach it.
     */
    protected List<FlipCameraInfo> mFlipCameraInfo = new ArrayList<>();
    // Null keys allowed: pausing the camera (flip with no camera id) looks up the null id.
    protected final Map<String, Float> mSavedZoom = Collections.synchronizedMap(new HashMap<>());

    protected final StreamBuffer mStreamBuffer;
    protected StreamBuffer mRecordBuffer;
    protected StreamBuffer mNdiPreviewBuffer;
    protected final Streamer.Listener mListener;
    protected Streamer.RenderListener mRenderListener;
    /**
     * Replaced as a whole by setOverlays; each draw reads the reference once, so one pass sees a
     * single list.
     */
    protected volatile List<SurfaceImageBase> mOverlayImages;
    // The preview (display surface) shows the image and web overlays only when this is on.
    protected boolean mPreviewOverlays = true;
    protected volatile StreamerGL.FocusLockListener mFocusLockListener;

    /**
     * Copy-on-write, because the GL thread iterates it while add and remove may run on other
     * threads.
     */
    private final List<WebOverlay> mWebOverlays = new CopyOnWriteArrayList<>();
    /**
     * The last state reported; read and written only under the lock on this object.
     */
    private Streamer.CaptureState mCaptureState;
    private boolean mStartReported;
    private int mNdiPreviewFrameCount;

    /**
     * The timer fields are touched only on mGlHandler's thread.
     */
    private Runnable mFrameTimer;
    private int mFrameTimerTicks;
    private int mFrameTimeout;

    /**
     * Set by takeSnapshot on any thread and consumed once by writeSnapshot on the drawing thread.
     */
    private volatile SnapshotRequest mSnapshotRequest;

    VideoListener(StreamBuffer streamBuffer, Streamer.Listener listener, Streamer.RenderListener renderListener) {
        mStreamBuffer = streamBuffer;
        mListener = listener;
        mRenderListener = renderListener;
    }

    abstract void start(Context context, String cameraId, String physicalCameraId, VideoEncoder videoEncoder);

    abstract void release();

    abstract void flip();

    abstract void flip(String cameraId, String physicalCameraId);

    abstract void toggleTorch();

    abstract boolean isTorchOn();

    abstract boolean isZoomSupported();

    abstract float getMaxZoom();

    abstract float getZoom();

    abstract float getZoom(String cameraId, String physicalCameraId);

    abstract void zoomTo(float scaleFactor);

    /**
     * Applies the current FocusMode (focus, exposure, white balance...) to the running camera.
     */
    abstract void focus();

    protected abstract String getCameraId();

    /**
     * The default null means "no physical camera", so getActiveCameraVideoSize's first pass
     * matches entries whose physical id is null.
     */
    protected String getPhysicalCameraId() {
        return null;
    }

    protected abstract void shutdownPreview();

    protected abstract void resumePreview(Surface surface, Streamer.Size surfaceSize);

    protected FocusMode getFocusMode() {
        return mFocusMode;
    }

    protected void setFocusMode(FocusMode focusMode) {
        // A null focus mode is ignored, and the current one, initially a default FocusMode, stays.
        if (focusMode != null) {
            mFocusMode = focusMode;
        }
    }

    protected void setFlipCameraInfo(List<FlipCameraInfo> flipCameraInfo) {
        mFlipCameraInfo = new ArrayList<>(flipCameraInfo);
    }

    /**
     * The capture size of the camera on show, or null while none is known.
     */
    Streamer.Size getActiveCameraVideoSize() {
        String cameraId = getCameraId();
        String physicalCameraId = getPhysicalCameraId();
        // First pass: both ids must match, and Objects.equals treats two nulls as equal.
        for (FlipCameraInfo info : mFlipCameraInfo) {
            if (Objects.equals(info.cameraId, cameraId)
                    && Objects.equals(info.physicalCameraId, physicalCameraId)) {
                return info.videoSize;
            }
        }
        // A concurrent session names only the logical camera.
        for (FlipCameraInfo info : mFlipCameraInfo) {
            if (Objects.equals(info.cameraId, cameraId)) {
                return info.videoSize;
            }
        }
        return null;
    }

    /*
     * Set before start()
     */
    void setSurface(Surface surface, Streamer.Size surfaceSize) {
        mSurface = surface;
        mSurfaceSize = surfaceSize;
    }

    /**
     * An encoder of its own for recording, whose frames go to buffer (the recorder's).
     */
    void setRecordEncoder(VideoEncoder encoder, StreamBuffer buffer) {
        mRecordEncoder = encoder;
        mRecordBuffer = buffer;
    }

    /**
     * A second, smaller encoder for the NDI preview stream, whose frames go to buffer.
     */
    void setNdiPreviewEncoder(VideoEncoder encoder, StreamBuffer buffer) {
        mNdiPreviewEncoder = encoder;
        mNdiPreviewBuffer = buffer;
    }

    void setSeiGenerator(SeiGenerator seiGenerator) {
        mSeiGenerator = seiGenerator;
    }

    void setScaleMode(Streamer.PreviewMode scaleMode) {
        mScaleMode = scaleMode;
    }

    /**
     * @param videoOrientation   one of StreamerGL.Orientations
     * @param displayOrientation 0, 90, 180 or 270 degrees
     */
    void setRotation(int videoOrientation, int displayOrientation) {
        mVideoOrientation = videoOrientation;
        mDisplayOrientation = displayOrientation;
    }

    void setFocusLockListener(StreamerGL.FocusLockListener listener) {
        mFocusLockListener = listener;
    }

    /*
     * Camera thread
     */
    protected void startCameraThread() {
        Looper looper = Looper.myLooper();
        // GL work is posted to the thread that starts capture; a caller thread without a looper
        // falls back to the main looper.
        mGlHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }

    /**
     * May run on the camera thread itself: the looper quits after the callbacks it holds.
     */
    protected void stopCameraThread() {
        // The black-frame timer runs on mGlHandler rather than on the camera thread, so it is
        // stopped separately.
        stopBlackFrameTimer();
        if (mCameraThread != null) {
            // With quitSafely, messages already due are still handled and delayed ones are
            // dropped.
            mCameraThread.quitSafely();
        }
        // Both fields are cleared even when no thread existed, so a later start begins from a
        // clean state.
        mCameraThread = null;
        mCameraHandler = null;
    }

    /*
     * Encoders
     */
    protected void setEncoder(VideoEncoder encoder) {
        mEncoder = encoder;
    }

    /*
     * The encoders' output is handled on the camera thread.
     */
    protected void setEncoderCallback() {
        // Requires startCameraThread first; if mCameraHandler were null, VideoEncoder would
        // deliver output on the caller's looper instead.
        mEncoder.setCallback(mStreamBuffer, mListener, mCameraHandler);
    }

    protected void setRecordEncoderCallback() {
        mRecordEncoder.setCallback(mRecordBuffer, mListener, mCameraHandler);
    }

    protected void setNdiPreviewEncoderCallback() {
        mNdiPreviewEncoder.setCallback(mNdiPreviewBuffer, mListener, mCameraHandler);
    }

    /**
     * The format params of the stopped encoder are dropped, so connections wait for the next
     * encoder's parameter sets.
     */
    protected void resetMediaFormat() {
        if (mStreamBuffer != null) {
            mStreamBuffer.setVideoFormatParams(null);
        }
    }

    protected void releaseEncoder() {
        // Each encoder is released and nulled, so calling this twice does nothing more.
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        if (mRecordEncoder != null) {
            mRecordEncoder.release();
            mRecordEncoder = null;
        }
        if (mNdiPreviewEncoder != null) {
            mNdiPreviewEncoder.release();
            mNdiPreviewEncoder = null;
        }
    }

    /*
     * State reports
     */
    protected void setVideoCaptureState(final Streamer.CaptureState state) {
        // The check and the update share the lock, so two threads reporting the same state yield
        // one callback; the post happens outside it.
        synchronized (this) {
            if (state == mCaptureState) {
                return;
            }
            mCaptureState = state;
        }
        Logd("video capture state: " + state);
        Streamer.post(mListener, () -> mListener.onVideoCaptureStateChanged(state));
    }

    /**
     * Called for each camera frame drawn; the first one reports STARTED.
     */
    protected void notifyFrameAvailable(long timestampNs) {
        // The flag is private and never cleared here, so this path reports STARTED once per
        // listener.
        if (!mStartReported) {
            mStartReported = true;
            setVideoCaptureState(Streamer.CaptureState.STARTED);
        }
        // Read once into a local, so the null check and the call use the same reference.
        Streamer.RenderListener renderListener = mRenderListener;
        if (renderListener != null) {
            renderListener.onFrameRendered(timestampNs);
        }
    }

    /*
     * Drawing
     */
    protected void glClear() {
        // Opaque black, which is also the whole picture of a black frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Every other frame when the NDI preview rate is reduced.
     */
    protected boolean renderNdiPreviewFrame() {
        if (mNdiPreviewSurface == null || mPreviewSize == null) {
            return false;
        }
        // The counter advances only when the reduction is on: count 0 renders, 1 skips, 2 renders,
        // and so on.
        return !mReduceNdiPreviewFramerate || (mNdiPreviewFrameCount++ % 2 == 0);
    }

    /**
     * Images left out of the new list give their GL objects back on the drawing thread.
     */
    void setOverlays(final List<SurfaceImageBase> overlays) {
        final List<SurfaceImageBase> old = mOverlayImages;
        // The new list is copied into a copy-on-write list, so later changes to the caller's list
        // don't reach the draws; null removes all overlays.
        mOverlayImages = overlays == null ? null : new CopyOnWriteArrayList<>(overlays);
        Handler handler = mGlHandler;
        // With no old list there is nothing to free; with no GL handler capture never started, so
        // no textures exist.
        if (old == null || handler == null) {
            return;
        }
        handler.post(() -> {
            // Without EGL the objects went with the context.
            if (mEncoderSurface == null) {
                return;
            }
            // Deleting a texture is a GL call, so the encoder surface's context must be current on
            // this thread.
            mEncoderSurface.makeCurrent();
            for (SurfaceImageBase image : old) {
                // An image still in the new list, by contains, keeps its texture; a null mSprite
                // means nothing was uploaded yet.
                if ((overlays == null || !overlays.contains(image)) && image.mSprite != null) {
                    image.deleteTexture();
                }
            }
        });
    }

    protected void drawOverlays(int width, int height) {
        List<SurfaceImageBase> overlays = mOverlayImages;
        if (overlays == null) {
            return;
        }
        for (SurfaceImageBase image : overlays) {
            // Stream overlays use scale 1 and no mirroring, whatever mPreviewOverlays says.
            image.draw(width, height, 1f, 1f, false, image.getFlags());
        }
    }

    protected void drawDisplayOverlays(int width, int height, float scaleX, float scaleY, boolean mirror) {
        List<SurfaceImageBase> overlays = mOverlayImages;
        if (overlays == null || !mPreviewOverlays) {
            return;
        }
        for (SurfaceImageBase image : overlays) {
            // Display overlays use the scales and the mirror flag from getDisplayOverlaySettings.
            image.draw(width, height, scaleX, scaleY, mirror, image.getFlags());
        }
    }

    /**
     * @param canvasScale the target's height over the stream's, as web pages are laid out at the
     *                    stream's size
     */
    protected void drawWebOverlays(int width, int height, float canvasScale) {
        for (WebOverlay overlay : mWebOverlays) {
            overlay.draw(width, height, 1f, 1f, false, canvasScale);
        }
    }

    protected void drawDisplayWebOverlays(int width, int height, float scaleX, float scaleY, boolean mirror,
                                          float canvasScale) {
        // Web overlays in the preview obey mPreviewOverlays, while those in the stream are always
        // drawn.
        if (!mPreviewOverlays) {
            return;
        }
        for (WebOverlay overlay : mWebOverlays) {
            overlay.draw(width, height, scaleX, scaleY, mirror, canvasScale);
        }
    }

    /**
     * GL objects of image overlays go with the EGL context; the images stay and are uploaded
     * again by the next draw.
     */
    protected void releaseOverlays() {
        List<SurfaceImageBase> overlays = mOverlayImages;
        if (overlays == null) {
            return;
        }
        for (SurfaceImageBase image : overlays) {
            if (image.mSprite != null) {
                image.deleteTexture();
            }
        }
    }

    /**
     * Where the stream's picture lies on the display, from the scales the stream is drawn with
     * (the same branches as the single-camera drawFrame). The display shows the whole camera
     * picture, except in HORIZON mode where it shows the stream's crop.
     */
    protected DisplayOverlaySettings getDisplayOverlaySettings(FlipCameraInfo info, boolean front) {
        DisplayOverlaySettings settings = new DisplayOverlaySettings();
        // Overlays are mirrored only for the front camera, and only when preview and stream
        // mirroring differ: with the defaults true and false, front-camera overlays are mirrored.
        settings.mirrorOverlays = front && (mMirrorFrontPreview != mMirrorFrontStream);
        // With no camera info, or in HORIZON, both scales stay 1.
        if (info == null || mVideoOrientation == StreamerGL.Orientations.HORIZON) {
            return settings;
        }
        FlipCameraInfo.Scale scale = info.stream;
        // Share of the stream's width and height taken by the camera picture.
        float pictureX = 1f;
        float pictureY = 1f;
        // Example: landscape, no custom scale, scaleLandscapeLetterbox 0.75 gives pictureY = 0.75,
        // so scaleY = 1 / 0.75, about 1.33, and scaleX stays 1.
        if (mVideoOrientation == StreamerGL.Orientations.LANDSCAPE) {
            // The quad is turned by 90 degrees, so its X axis is the stream's Y axis.
            if (mCustomScaleX > 0f) {
                pictureY = mCustomScaleX;
            } else if (mCustomScaleY > 0f) {
                pictureX = mCustomScaleY;
            } else if (scale.scaleLandscapeLetterbox != 1f) {
                pictureY = scale.scaleLandscapeLetterbox;
            } else if (scale.scaleLandscapePillarbox != 1f) {
                pictureX = scale.scaleLandscapePillarbox;
            }
        } else {
            if (mCustomScaleX > 0f) {
                pictureX = mCustomScaleX;
            } else if (mCustomScaleY > 0f) {
                pictureY = mCustomScaleY;
            } else if (scale.scaleLetterbox != 1f) {
                pictureY = scale.scaleLetterbox;
            } else {
                // The fallback takes scale.scale as the width share; 0.5 gives scaleX = 2.
                pictureX = scale.scale;
            }
        }
        settings.scaleX = 1f / pictureX;
        settings.scaleY = 1f / pictureY;
        return settings;
    }

    /*
     * Web overlays
     */
    void addWebOverlay(final String url) {
        // An overlay whose URL is already present is not added a second time.
        for (WebOverlay overlay : mWebOverlays) {
            if (overlay.url.equals(url)) {
                return;
            }
        }
        final WebOverlay overlay = new WebOverlay(url);
        mWebOverlays.add(overlay);
        // Opened at once when capture runs, otherwise by openPresentations() at start.
        Handler handler = mGlHandler;
        if (handler != null) {
            handler.post(() -> {
                // Checked again on the GL thread, because capture may have stopped or not yet set
                // these by the time this runs.
                if (mEncoderSurface != null && mStreamSize != null && mContext != null) {
                    mEncoderSurface.makeCurrent();
                    overlay.open(mContext, mStreamSize);
                }
            });
        }
    }

    void removeWebOverlay(final String url) {
        for (final WebOverlay overlay : mWebOverlays) {
            if (overlay.url.equals(url)) {
                // Removing inside the loop works because a copy-on-write iterator walks a snapshot
                // of the list.
                mWebOverlays.remove(overlay);
                Handler handler = mGlHandler;
                if (handler != null) {
                    handler.post(() -> {
                        if (mEncoderSurface != null) {
                            mEncoderSurface.makeCurrent();
                        }
                        // The overlay is released on the GL thread, after making the encoder
                        // context current when there is one.
                        overlay.release();
                    });
                }
            }
        }
    }

    /**
     * Opens a web page presentation for each web overlay; the encoder surface is current.
     */
    protected void openPresentations() {
        for (WebOverlay overlay : mWebOverlays) {
            // Requires mContext and mStreamSize to be set, since web pages are laid out at the
            // stream's size.
            overlay.open(mContext, mStreamSize);
        }
    }

    protected void releaseWebViewPresentations() {
        for (WebOverlay overlay : mWebOverlays) {
            overlay.release();
        }
    }

    /*
     * Black frames: when no camera frame arrives within the timeout (a flip, a paused or lost
     * camera), black frames with the overlays keep the stream going at its frame rate.
     */
    protected void startFrameTimer(int frames) {
        final Handler handler = mGlHandler;
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            // Starting replaces any running timer and resets the tick count.
            stopFrameTimerLocked(handler);
            final float fps = mStreamBuffer.getFps();
            // 30 fps gives 33 ms and 25 fps gives 40 ms; an unknown rate of 0 falls back to 30
            // fps.
            final long intervalMs = (long) (1000f / (fps > 0f ? fps : 30f));
            mFrameTimeout = frames;
            mFrameTimerTicks = 0;
            mFrameTimer = new Runnable() {
                @Override
                public void run() {
                    // A runnable that has been replaced or stopped stops rescheduling itself.
                    if (mFrameTimer != this) {
                        return;
                    }
                    // With frames = 3, ticks 1 to 3 draw nothing and tick 4, about 133 ms at 30
                    // fps, draws the first black frame; every tick after that draws one.
                    if (++mFrameTimerTicks > mFrameTimeout) {
                        try {
                            drawBlackFrame();
                        } catch (Exception e) {
                            Loge(Log.getStackTraceString(e));
                        }
                    }
                    handler.postDelayed(this, intervalMs);
                }
            };
            handler.postDelayed(mFrameTimer, intervalMs);
        });
    }

    protected void stopBlackFrameTimer() {
        final Handler handler = mGlHandler;
        if (handler == null) {
            return;
        }
        // Already on the GL thread it stops at once; otherwise the stop is posted, so the timer
        // fields are touched only on that thread.
        if (Looper.myLooper() == handler.getLooper()) {
            stopFrameTimerLocked(handler);
        } else {
            handler.post(() -> stopFrameTimerLocked(handler));
        }
    }

    private void stopFrameTimerLocked(Handler handler) {
        if (mFrameTimer != null) {
            handler.removeCallbacks(mFrameTimer);
            mFrameTimer = null;
        }
    }

    /**
     * A camera frame stamped at or before the last black frame would take the stream's clock
     * back, so it is dropped. The first later frame ends the black-frame period.
     */
    protected boolean isBehindBlackFrame(long timestampNs) {
        // Equal stamps are dropped too, so the stream's time strictly increases; while
        // mBlackFrameTs is 0, any positive stamp passes.
        if (timestampNs <= mBlackFrameTs) {
            return true;
        }
        mBlackFrameTs = 0;
        return false;
    }

    /**
     * A black frame with the overlays, stamped after the last camera frame as far as the system
     * clock has moved since.
     */
    protected void drawBlackFrame() {
        // Nothing is drawn before the encoder surface and stream size exist.
        if (mEncoderSurface == null || mStreamSize == null) {
            return;
        }
        mEncoderSurface.makeCurrent();
        GLES20.glViewport(0, 0, mStreamSize.width, mStreamSize.height);
        glClear();
        drawOverlays(mStreamSize.width, mStreamSize.height);
        // If the last camera frame had pts 5.0 s while the clock read 100.0 s, a black frame drawn
        // at 100.2 s is stamped 5.2 s.
        mBlackFrameTs = System.nanoTime() + mLastFramePts - mLastFrameSystemTime;
        // The stamp is set before the swap, so the encoder receives it with this frame.
        mEncoderSurface.setPresentationTime(mBlackFrameTs);
        mEncoderSurface.swapBuffers();
    }

    /*
     * Snapshots
     */
    static class SnapshotRequest {
        final Uri uri;
        final Streamer.SaveMethod saveMethod;
        final Bitmap.CompressFormat format;
        final int quality;

        SnapshotRequest(Uri uri, Streamer.SaveMethod saveMethod, Bitmap.CompressFormat format, int quality) {
            this.uri = uri;
            this.saveMethod = saveMethod;
            this.format = format;
            this.quality = quality;
        }
    }

    /**
     * The next frame drawn is read back (from the stream or from the display, see
     * mSnapshotSrcStream) and written to the request's Uri.
     */
    void takeSnapshot(SnapshotRequest request, boolean fromStream) {
        mSnapshotSrcStream = fromStream;
        // The flag is written before the volatile request, so writeSnapshot never pairs a new
        // request with an old flag.
        mSnapshotRequest = request;
    }

    /**
     * Reads the surface that is current, before its swap.
     */
    protected void writeSnapshot(WindowSurface surface, boolean mirror) {
        final SnapshotRequest request = mSnapshotRequest;
        if (request == null) {
            return;
        }
        // The encoder surface is read at the stream size and any other surface at the display
        // surface size.
        Streamer.Size size = (surface == mEncoderSurface) ? mStreamSize : mSurfaceSize;
        if (size == null) {
            return;
        }
        // The request is cleared only after a size is found, so it waits for a later frame; once
        // cleared, it is served at most once.
        mSnapshotRequest = null;
        final Context context = mContext;
        final Bitmap bitmap;
        try {
            // Reading pixels needs the current GL context, so it happens here; a failure reports
            // FAILED, and the request is already gone.
            bitmap = surface.readPixels(size.width, size.height, mirror);
        } catch (RuntimeException e) {
            Loge(Log.getStackTraceString(e));
            notifySnapshotState(Streamer.RecordState.FAILED, request);
            return;
        }
        // Compressing takes long, so it leaves the drawing thread.
        new Thread(() -> {
            boolean saved = false;
            // A null stream or a failed compress leaves saved false, and any exception is logged;
            // all of these report FAILED.
            try (java.io.OutputStream out = context.getContentResolver().openOutputStream(request.uri)) {
                saved = out != null && bitmap.compress(request.format, request.quality, out);
            } catch (Exception e) {
                Loge(Log.getStackTraceString(e));
            } finally {
                // The bitmap is recycled in every outcome, after the write.
                bitmap.recycle();
            }
            notifySnapshotState(saved ? Streamer.RecordState.STOPPED : Streamer.RecordState.FAILED, request);
        }, "Snapshot").start();
    }

    private void notifySnapshotState(final Streamer.RecordState state, final SnapshotRequest request) {
        // The listener gets back the request's Uri and save method, and STOPPED means the file was
        // written.
        Streamer.post(mListener, () ->
                mListener.onSnapshotStateChanged(state, request.uri, request.saveMethod));
    }

    /*
     * Logging
     */
    protected void Loge(String message) {
        // The tag is the runtime subclass's simple name, so each listener logs under its own
        // class.
        Log.e(getClass().getSimpleName(), message);
    }

    protected void Logd(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    protected void Logw(String message) {
        Log.w(getClass().getSimpleName(), message);
    }

    protected void logThread(String where) {
        Log.v(getClass().getSimpleName(), where + " on " + Thread.currentThread().getName());
    }
}
