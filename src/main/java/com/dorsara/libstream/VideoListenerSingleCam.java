/*
 * Renders one camera's frames to the stream encoder and, when they exist, to the NDI preview
 * encoder, the record encoder and an on-screen preview, all from one shared EGL context.
 * openEncoderEgl must run before createCameraOutputTarget, because the latter makes the encoder
 * surface current before creating the external texture and the SurfaceTexture that receives camera
 * frames. Each draw latches the newest frame once, reads its transform and timestamp, then blits
 * it to every output in turn. drawBlackFrame, shutdownPreview and resumePreview handle pauses and
 * surface changes, and releaseEgl tears everything down with the EGL core last.
 */
package com.dorsara.libstream;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.dorsara.libstream.gles.FullFrameRectLetterbox;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;

import java.util.Objects;

abstract class VideoListenerSingleCam extends VideoListener implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VideoListenerSingleCam";
    /**
     * Together with mPhysicalCameraId, this identifies the active camera that doFlip looks up in
     * mFlipCameraInfo.
     */
    protected String mCameraId;
    protected String mPhysicalCameraId;
    /**
     * Fed by the camera and bound to mTextureId; updateTexImage on it latches the frame that the
     * blits and timestamps then use.
     */
    protected SurfaceTexture mCameraTexture;
    protected FullFrameRectLetterbox mFullFrameBlit;
    /**
     * Provides videoSize and the per-target Scale sets (stream, ndiPreview, record) that draw
     * passes to drawFrame.
     */
    protected VideoListener.FlipCameraInfo mInfo;
    protected int mTextureId;
    /**
     * Allocated once and overwritten every frame by getTransformMatrix, then handed to each blit
     * in the same draw.
     */
    protected final float[] mTmpMatrix = new float[16];

    VideoListenerSingleCam(StreamBuffer buffer, Streamer.Listener listener, Streamer.RenderListener renderListener) {
        super(buffer, listener, renderListener);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        onFrameAvailable();
    }

    /**
     * Empty here, so frame arrival has no effect unless a subclass overrides this hook.
     */
    protected void onFrameAvailable() {}

    /**
     * Switches to the entry after the current camera in mFlipCameraInfo and wraps to the first.
     * With [A,B,C] and C current, i+1 = 3 is not below 3, so index stays 0 and A is chosen. If no
     * entry matches, nothing happens. Before Android Q only cameraId is compared. From Q onward
     * the physical id must also match, and Objects.equals lets null ids match each other.
     */
    void doFlip() {
        int count = mFlipCameraInfo.size();
        int index = 0;
        for (int i = 0; i < count; i++) {
            final boolean equals;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                equals = mFlipCameraInfo.get(i).cameraId.equals(mCameraId);
            }
            else {
                equals = Objects.equals(mFlipCameraInfo.get(i).cameraId, mCameraId) && Objects.equals(mFlipCameraInfo.get(i).physicalCameraId, mPhysicalCameraId);
            }

            if (equals) {
                if ((i+1) < count) {
                    index = i+1;
                }
                flip(mFlipCameraInfo.get(index).cameraId, mFlipCameraInfo.get(index).physicalCameraId);
                break;
            }
        }
    }

    protected void createCameraOutputTarget() {
        // Camera frames go to an external texture owned by the blitter
        mEncoderSurface.makeCurrent();
        mFullFrameBlit = new FullFrameRectLetterbox(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT)
        );
        mTextureId = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureId);

        // Frames arriving on the camera texture are routed to onFrameAvailable above.
        mCameraTexture.setOnFrameAvailableListener(this);
    }

    /**
     * With a null surface, mDisplaySurface is left untouched, and draw skips the preview while it
     * stays null.
     */
    protected void openPreview(Surface surface) {
        if (surface == null) {
            Logw("Null display surface. Preview will be disabled");
            return;
        }

        mDisplaySurface = new WindowSurface(
                mEglCore,
                surface,
                false
        );
    }

    /**
     * For each encoder the order follows MediaCodec's rules: set the surface colour format, set
     * the callback, configure, create the input surface between configure and start, then start.
     * Each input surface is wrapped in a WindowSurface on mEglCore, and the configured width and
     * height are read back as that target's size.
     */
    protected void openEncoderEgl() {
        mEncoder.getFormat().setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        setEncoderCallback();
        mEncoder.configure();

        mEncoderSurface = new WindowSurface(
                mEglCore,
                mEncoder.getEncoder().createInputSurface(),
                true
        );

        // mStreamSize drives the stream viewport in draw and drawBlackFrame and the web-overlay
        // scale factors.
        mStreamSize = new Streamer.Size(
                mEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                mEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT)
        );

        mEncoder.start();

        // Record encoder input surface
        if (mRecordEncoder != null) {
            mRecordEncoder.getFormat().setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            );
            setRecordEncoderCallback();
            mRecordEncoder.configure();
            mRecordSurface = new WindowSurface(
                    mEglCore,
                    mRecordEncoder.getEncoder().createInputSurface(),
                    true
            );

            mRecordSize = new Streamer.Size(
                    mRecordEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                    mRecordEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT)
            );
            mRecordEncoder.start();
        }

        // NDI preview encoder input surface
        if (mNdiPreviewEncoder != null) {
            mNdiPreviewEncoder.getFormat().setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            );
            setNdiPreviewEncoderCallback();
            mNdiPreviewEncoder.configure();
            mNdiPreviewSurface = new WindowSurface(
                    mEglCore,
                    mNdiPreviewEncoder.getEncoder().createInputSurface(),
                    true
            );

            mPreviewSize = new Streamer.Size(
                    mNdiPreviewEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                    mNdiPreviewEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT)
            );

            mNdiPreviewEncoder.start();

            // True when the main encoder runs above 30 fps, for example 60 gives true and 30 gives
            // false.
            mReduceNdiPreviewFramerate = mEncoder.getFormat().getFloat(MediaFormat.KEY_FRAME_RATE) > 30;
        }
    }

    /**
     * Every released member is set to null, so a second call skips it. mEglCore goes last because
     * every window surface here was created on it. Once it is null, draw returns early.
     */
    protected void releaseEgl() {
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }

        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }

        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }

        if (mNdiPreviewSurface != null) {
            mNdiPreviewSurface.release();
            mNdiPreviewSurface = null;
        }

        if (mRecordSurface != null) {
            mRecordSurface.release();
            mRecordSurface = null;
        }

        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        mRenderListener = null;
    }

    /**
     * Stores the pair (system time, camera pts) that drawBlackFrame uses to extrapolate later
     * timestamps. Must follow updateTexImage, since the camera timestamp is that of the latched
     * frame.
     */
    protected void setPresentationTime() {
        mLastFrameSystemTime = System.nanoTime();
        mLastFramePts = getCameraTimestamp();
        mEncoderSurface.setPresentationTime(mLastFramePts);
    }

    /**
     * Uses the system clock when the encoder discards camera timestamps, otherwise the latched
     * frame's timestamp. The chosen value is also pushed to the SEI generator when one exists, and
     * each call repeats that push.
     */
    protected long getCameraTimestamp() {
        long ts = mEncoder.discardCameraTimestamp() ?
                System.nanoTime() :
                mCameraTexture.getTimestamp();

        if (mSeiGenerator != null)  {
            mSeiGenerator.updateCameraTimestamp(ts);
        }
        return ts;
    }

    @Override
    protected void shutdownPreview() {
        // Clears and swaps so the screen no longer shows the last frame, and glFinish waits for
        // that before the surface is released. Nulling mSurface and mSurfaceSize makes draw skip
        // the preview.
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
            VideoListenerSingleCam.this.glClear();
            mDisplaySurface.swapBuffers();
            GLES20.glFinish();

            mDisplaySurface.release();
            mDisplaySurface = null;
            mSurface = null;
            mSurfaceSize = null;
        }
    }

    @Override
    protected void resumePreview(Surface surface, Streamer.Size surfaceSize) {
        // Ignored when EGL is already released, because the window surface needs mEglCore.
        if (mEglCore != null) {
            mSurfaceSize = surfaceSize;
            openPreview(surface);
        }
    }

    @Override
    protected void drawBlackFrame() {
        if (mEncoderSurface != null &&
                mStreamSize != null) {
            // Black frame timestamped relative to the last camera frame
            mEncoderSurface.makeCurrent();
            GLES20.glViewport(0, 0, mStreamSize.width, mStreamSize.height);

            glClear();
            drawOverlays(mStreamSize.width, mStreamSize.height);

            // Continues the camera clock from the last frame: pts 5.0 s taken at system time 4.0
            // s, drawn at 4.5 s, gives 5.5 s, so the output stays monotonic.
            mBlackFrameTs = (System.nanoTime() + mLastFramePts - mLastFrameSystemTime);
            mEncoderSurface.setPresentationTime(mBlackFrameTs);
            mEncoderSurface.swapBuffers();
        }

        // The display is only repainted black while the camera is paused.
        if (mIsCameraPaused &&
                mDisplaySurface != null &&
                mSurfaceSize != null) {
            final int width = mSurfaceSize.width;
            final int height = mSurfaceSize.height;

            mDisplaySurface.makeCurrent();
            GLES20.glViewport(0, 0, width, height);
            glClear();
            drawDisplayOverlays(width, height);
            mDisplaySurface.swapBuffers();
        }
    }

    /**
     * Only after a black frame was sent. It latches a frame, which consumes it, and compares that
     * frame's timestamp with the overload.
     */
    protected boolean isBehindBlackFrame() {
        if (mBlackFrameTs > 0) {
            mCameraTexture.updateTexImage();
            return isBehindBlackFrame(getCameraTimestamp());
        }
        else {
            return false;
        }
    }

    protected boolean isFrontCamera() {
        // Always false here, so drawFrame takes the unmirrored branch and neither mirror flag
        // applies.
        return false;
    }

    protected void drawDisplayOverlays(int width, int height) {
        if (mOverlayImages != null) {
            DisplayOverlaySettings settings = getDisplayOverlaySettings(mInfo, isFrontCamera());
            drawDisplayOverlays(width, height, settings.scaleX, settings.scaleY, settings.mirrorOverlays);
        }
    }

    protected void drawDisplayWebOverlays(int width, int height) {
        DisplayOverlaySettings settings = getDisplayOverlaySettings(mInfo, isFrontCamera());
        // Scales web overlays by preview height over stream height, so 540 against 1080 gives 0.5.
        float scaleFactorY = (height != mStreamSize.height) ?
                ((float) height / (float) mStreamSize.height) :
                1f;

        drawDisplayWebOverlays(width, height, settings.scaleX, settings.scaleY, settings.mirrorOverlays, scaleFactorY);
    }

    protected void draw() {
        logThread("drawFrame");
        if (mEglCore == null) {
            Logd("Skipping drawFrame after shutdown");
            return;
        }

        /*
         * Acquire a new frame of input, and render it to the Surface.
         */
        mEncoderSurface.makeCurrent();
        ++mFrameId;
        // Must precede getCameraTimestamp and getTransformMatrix, which both read the frame
        // latched here.
        mCameraTexture.updateTexImage();

        // Notify listener
        notifyFrameAvailable(getCameraTimestamp());

        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // stream
        GLES20.glViewport(0, 0, mStreamSize.width, mStreamSize.height);
        glClear();
        drawFrame(mInfo.stream);
        drawOverlays(mStreamSize.width, mStreamSize.height);
        drawWebOverlays(mStreamSize.width, mStreamSize.height, 1f);
        final boolean mirrorFrame = (isFrontCamera() && mMirrorFrontStream);
        // Snapshots are taken from the stream when that source is selected or when there is no
        // display to take them from.
        if (mSnapshotSrcStream || mDisplaySurface == null) {
            writeSnapshot(mEncoderSurface, mirrorFrame);
        }
        // Sets mLastFramePts, which the NDI preview and record surfaces below reuse so that all
        // outputs share one timestamp.
        setPresentationTime();
        mEncoderSurface.swapBuffers();

        if (renderNdiPreviewFrame()) {
            mNdiPreviewSurface.makeCurrent();
            GLES20.glViewport(0, 0, mPreviewSize.width, mPreviewSize.height);
            glClear();
            // The NDI preview gets the frame only, without overlays.
            drawFrame(mInfo.ndiPreview);
            mNdiPreviewSurface.setPresentationTime(mLastFramePts);
            mNdiPreviewSurface.swapBuffers();
        }

        if (mRecordSurface != null) {
            mRecordSurface.makeCurrent();
            GLES20.glViewport(0, 0, mRecordSize.width, mRecordSize.height);
            glClear();
            drawFrame(mInfo.record);
            drawOverlays(mRecordSize.width, mRecordSize.height);
            // Same rule as drawDisplayWebOverlays: a 720-line recording of a 1080 stream gives
            // about 0.667.
            float canvasScale = (mRecordSize.height != mStreamSize.height)
                    ? (float) mRecordSize.height / mStreamSize.height : 1f;
            drawWebOverlays(mRecordSize.width, mRecordSize.height, canvasScale);
            mRecordSurface.setPresentationTime(mLastFramePts);
            mRecordSurface.swapBuffers();
        }

        if (mDisplaySurface != null && mSurfaceSize != null) {
            /*
            ** preview
            */
            int previewX = 0, previewY = 0;
            int previewWidth = mSurfaceSize.width;
            int previewHeight = mSurfaceSize.height;
            // FULL_VIEW enlarges the viewport past the surface on one axis and centres it. At
            // orientation 90 on a 1920x1080 surface with 1440x1080 video, scale = 1.778/1.333 =
            // 1.333, so the height becomes 1440 and previewY = 1080*(1-1.333)/2 = -180.
            if (mScaleMode == Streamer.PreviewMode.FULL_VIEW) {
                final float videoRatio = (float)mInfo.videoSize.width / (float)mInfo.videoSize.height;
                final float captureRatio = videoRatio  /
                        ((float)mSurfaceSize.height / (float)mSurfaceSize.width);
                float scale;
                if ((mDisplayOrientation == 90) || (mDisplayOrientation == 270)) {
                    final float prevRatio = (float)mSurfaceSize.width /
                            (float)mSurfaceSize.height;
                    scale = prevRatio / videoRatio;
                } else {
                    scale = captureRatio;
                }
                if (scale > 1d) {
                    final double freeHeight = mSurfaceSize.height * (1f - scale);
                    previewHeight = (int) (mSurfaceSize.height * scale);
                    previewY = (int) (freeHeight * 0.5d);
                } else {
                    final double freeWidth = mSurfaceSize.width * (1d - 1d / scale);
                    previewX = (int) (freeWidth * 0.5d);
                    previewWidth = (int) ((double) mSurfaceSize.width * 1d / scale);
                }
            }

            mDisplaySurface.makeCurrent();
            GLES20.glViewport(previewX, previewY, previewWidth, previewHeight);
            final boolean mirrorPreview = (isFrontCamera() && mMirrorFrontPreview);

            // Only HORIZON reuses the stream's scaleHorizon for the preview; other orientations
            // blit unscaled.
            if (mVideoOrientation == StreamerGL.Orientations.HORIZON) {
                mFullFrameBlit.drawFrameY(mirrorPreview, mTextureId, mTmpMatrix, mDisplayOrientation,
                        mInfo.stream.scaleHorizon);
            } else {
                mFullFrameBlit.drawFrameY(mirrorPreview, mTextureId, mTmpMatrix, mDisplayOrientation,
                        1f);
            }

            // Runs before the display overlays are drawn onto this surface.
            writeSnapshot(mDisplaySurface, mirrorFrame);
            drawDisplayOverlays(previewWidth, previewHeight);
            drawDisplayWebOverlays(previewWidth, previewHeight);

            mDisplaySurface.swapBuffers();
        }

    }

    /**
     * Scale precedence is mCustomScaleX, then mCustomScaleY, then the Scale fields. Landscape
     * rotates 90 when mDisplayOrientation is below 180 and 270 otherwise, so 180 gives 270.
     * Portrait and horizon use 0 or 180. The front branch repeats the same choices with
     * mMirrorFrontStream as the mirror flag, and any other orientation throws.
     */
    private void drawFrame(VideoListener.FlipCameraInfo.Scale scale) {
        if (!isFrontCamera()) {
            if (mVideoOrientation == StreamerGL.Orientations.LANDSCAPE) {
                // landscape
                int rotation = (mDisplayOrientation < 180) ? 90 : 270;
                if (mCustomScaleX > 0f) {
                    mFullFrameBlit.drawFrameX(false, mTextureId, mTmpMatrix, rotation, mCustomScaleX);
                } else if (mCustomScaleY > 0f) {
                    mFullFrameBlit.drawFrameY(false, mTextureId, mTmpMatrix, rotation, mCustomScaleY);
                } else if (scale.scaleLandscapeLetterbox != 1f) {
                    mFullFrameBlit.drawFrameX(false, mTextureId, mTmpMatrix, rotation, scale.scaleLandscapeLetterbox);
                } else if (scale.scaleLandscapePillarbox != 1f) {
                    mFullFrameBlit.drawFrameY(false, mTextureId, mTmpMatrix, rotation, scale.scaleLandscapePillarbox);
                } else {
                    mFullFrameBlit.drawFrameX(false, mTextureId, mTmpMatrix, rotation, 1f);
                }
            } else if (mVideoOrientation == StreamerGL.Orientations.PORTRAIT) {
                // portrait
                int rotation = (mDisplayOrientation < 180) ? 0 : 180;
                if (mCustomScaleX > 0f) {
                    mFullFrameBlit.drawFrameX(false, mTextureId, mTmpMatrix, rotation, mCustomScaleX);
                } else if (mCustomScaleY > 0f) {
                    mFullFrameBlit.drawFrameY(false, mTextureId, mTmpMatrix, rotation, mCustomScaleY);
                } else if (scale.scaleLetterbox != 1f) {
                    mFullFrameBlit.drawFrameY(false, mTextureId, mTmpMatrix, rotation, scale.scaleLetterbox);
                } else {
                    mFullFrameBlit.drawFrameX(false, mTextureId, mTmpMatrix, rotation, scale.scale);
                }
            } else if (mVideoOrientation == StreamerGL.Orientations.HORIZON) {
                int rotation = (mDisplayOrientation < 180) ? 0 : 180;
                mFullFrameBlit.drawFrameY(false, mTextureId, mTmpMatrix, rotation,
                        (mCustomScaleY > 0f) ? mCustomScaleY : scale.scaleHorizon);
            } else {
                throw new IllegalStateException("Unknown video orientation");
            }
        } else {
            if (mVideoOrientation == StreamerGL.Orientations.LANDSCAPE) {
                // landscape
                int rotation = (mDisplayOrientation < 180) ? 90 : 270;
                if (mCustomScaleX > 0f) {
                    mFullFrameBlit.drawFrameX(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, mCustomScaleX);
                } else if (mCustomScaleY > 0f) {
                    mFullFrameBlit.drawFrameY(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, mCustomScaleY);
                } else if (scale.scaleLandscapeLetterbox != 1f) {
                    mFullFrameBlit.drawFrameX(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, scale.scaleLandscapeLetterbox);
                } else if (scale.scaleLandscapePillarbox != 1f) {
                    mFullFrameBlit.drawFrameY(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, scale.scaleLandscapePillarbox);
                } else {
                    mFullFrameBlit.drawFrameX(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, 1f);
                }
            } else if (mVideoOrientation == StreamerGL.Orientations.PORTRAIT) {
                // portrait
                int rotation = (mDisplayOrientation < 180) ? 0 : 180;
                if (mCustomScaleX > 0f) {
                    mFullFrameBlit.drawFrameX(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, mCustomScaleX);
                } else if (mCustomScaleY > 0f) {
                    mFullFrameBlit.drawFrameY(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, mCustomScaleY);
                } else if (scale.scaleLetterbox != 1f) {
                    mFullFrameBlit.drawFrameY(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, scale.scaleLetterbox);
                } else {
                    mFullFrameBlit.drawFrameX(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation, scale.scale);
                }
            } else if (mVideoOrientation == StreamerGL.Orientations.HORIZON) {
                int rotation = (mDisplayOrientation < 180) ? 0 : 180;
                mFullFrameBlit.drawFrameY(mMirrorFrontStream, mTextureId, mTmpMatrix, rotation,
                        (mCustomScaleY > 0f) ? mCustomScaleY : scale.scaleHorizon);
            } else {
                throw new IllegalStateException("Unknown video orientation");
            }
        }
    }

    @Override
    protected String getCameraId() {
        return mCameraId;
    }

    @Override
    protected String getPhysicalCameraId() {
        return mPhysicalCameraId;
    }
}
