/*
 * Renders two live cameras into one video stream, plus optional record, Ndi preview and on-screen
 * outputs. The cameras are either composited together or shown one at a time, with one chosen
 * camera alone. start() builds the encoder EGL surfaces, then one SurfaceTexture-backed target per
 * camera, then opens both cameras; each device callback leads through maybeCreatePreviewSession to
 * a capture session whose onReady issues the repeating request. Each new camera frame calls
 * drawFrame, which waits until both cells have a frame, latches them and draws every output in
 * turn. Torch and focus changes stop the repeating request so onReady rebuilds it, and release()
 * tears down under the same lock, ending in shutdown() once the last camera closes.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRectLetterbox;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent camera listener: two cameras run at the same time and are shown
 * either together (picture in picture or side by side) or one selected camera at a time.
 */
public class VideoListenerConcurrentCam extends VideoListener {
  private static final String TAG = "VideoListenerConcurrent";

  /**
   * One camera's GL input: a SurfaceTexture bound to an external texture that the camera writes
   * into, the blit that draws it, and the flags the render path reads. The same instance sits in
   * two slots of mFrames, one per layout.
   */
  class CameraOutputTarget implements
      SurfaceTexture.OnFrameAvailableListener {

    String cameraId;

    boolean isFrontCamera;

    FullFrameRectLetterbox fullFrameBlit;

    SurfaceTexture surfaceTexture;

    int textureId;

    /**
     * Texture transform filled by fetchFrames from getTransformMatrix and used by every draw of
     * this target until the next frame is latched.
     */
    float[] tmpMatrix = new float[16];

    /**
     * True only for the first camera passed to start(). Its frames alone set presentation times,
     * the last PTS and frame notifications, so the second camera never moves the stream clock.
     */
    boolean providesTimestamp;

    /**
     * Set on each new frame and cleared in fetchFrames once latched. drawFrame composites only
     * when both cells have it set, so the camera that delivers first waits for the other.
     */
    boolean frameAvailable;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
      frameAvailable = true;
      // Rendering is driven from the camera callback itself; the frame is drawn only if the other
      // cell is also ready.
      drawFrame();
    }

    /**
     * Front cameras are mirrored according to two separate settings, one for the on-screen preview
     * and one for encoded outputs; a back camera is never mirrored.
     */
    private boolean mirror(boolean display) {
      if (display) {
        return isFrontCamera && mMirrorFrontPreview;
      } else {
        return isFrontCamera && mMirrorFrontStream;
      }
    }

    /**
     * The display follows the device display orientation. Encoded outputs are rotated 90 degrees
     * when the stream is landscape, e.g. 1280x720 gives 90 and 720x1280 gives 0.
     */
    private int angle(boolean display) {
      if (display) {
        return mDisplayOrientation;
      } else {
        return mStreamSize.width > mStreamSize.height ? 90 : 0;
      }
    }

    /**
     * Places one camera in a cell of the chosen layout inside a width x height target and draws
     * it, with the GL viewport origin at the bottom-left. For a 1280x720 stream (angle 90), PiP
     * main fills 0,0 1280x720 and PiP secondary is 640x360 at x=640,y=0, the bottom-right quarter.
     * Side-by-side cells are 640x360 at y=180, with left at x=0 and right at x=640.
     */
    void draw(int cell, int x0, int y0, int width, int height, boolean display) {
      int angle = angle(display);
      boolean horizontal;
      // Only an exact 90 counts as horizontal; any other value, such as 0 or 180, takes the
      // vertical side-by-side arrangement.
      if (angle == 90) {
        horizontal = true;
      } else {
        horizontal = false;
      }

      int x = x0;
      int y = y0;
      int w = width;
      int h = height;

      // Every cell except the PiP main is drawn at half width and half height.
      if (cell != PICTURE_IN_PICTURE_MAIN) {
        w /= 2;
        h /= 2;
      }

      // Side-by-side cells are centred across the other axis. A 1280x720 horizontal target gives
      // y=(720-360)/2=180, and a 720x1280 vertical one gives x=(720-360)/2=180.
      if (cell == SIDE_BY_SIDE_LEFT || cell == SIDE_BY_SIDE_RIGHT) {
        if (horizontal) {
          int wh = height / 2;
          y = (height - wh) / 2;
        } else {
          int ww = width / 2;
          x = (width - ww) / 2;
        }
      }

      // Picks the second half along the layout axis. The PiP inset moves to the right half at the
      // bottom, left goes to the upper half when vertical (y=640 for a height of 1280), and right
      // goes to the right half when horizontal.
      switch (cell) {
        case PICTURE_IN_PICTURE_SECONDARY:
          x = (width / 2);
          break;
        case SIDE_BY_SIDE_LEFT:
          if (!horizontal) {
            y = (height / 2);
          }
          break;
        case SIDE_BY_SIDE_RIGHT:
          if (horizontal) {
            x = (width / 2);
          }
          break;
      }

      GLES20.glViewport(x, y, w, h);
      fullFrameBlit.drawFrameY(mirror(display), textureId, tmpMatrix, angle, 1.0f);
    }

    /**
     * Full-target draw used in single-camera mode; it keeps the same mirror and rotation rules,
     * with no cell layout.
     */
    void draw(int x, int y, int width, int height, boolean display) {
      GLES20.glViewport(x, y, width, height);
      fullFrameBlit.drawFrameY(mirror(display), textureId, tmpMatrix, angle(display), 1.0f);
    }

    /**
     * Frees the GL program and SurfaceTexture and nulls them, so a second call does nothing. The
     * Surface wrapping the texture is released separately through mCameraSurfaces.
     */
    void release() {
      if (fullFrameBlit != null) {
        fullFrameBlit.release(false);
        fullFrameBlit = null;
      }

      if (surfaceTexture != null) {
        surfaceTexture.release();
        surfaceTexture = null;
      }
    }
  }

  /**
   * Picture in picture layout:
   * +---------+
   * |         |
   * | CAM 0   |
   * |         |
   * |    +----+
   * |    |CAM1|
   * +----+----+
   */
  final int PICTURE_IN_PICTURE_MAIN = 0;
  /**
   * The cell constants are also the indexes into mFrames and the codes that draw() switches on.
   */
  final int PICTURE_IN_PICTURE_SECONDARY = 1;

  /**
   * Side by side layout: two half-size views, placed next to each other
   * when the frame is rotated by 90 degrees, otherwise one above the other.
   */
  final int SIDE_BY_SIDE_LEFT = 2;
  final int SIDE_BY_SIDE_RIGHT = 3;

  /**
   * Four slots indexed by the cell constants. start() fills them as first, second, first, second,
   * so both layouts draw the same two targets, and a swap exchanges 0 with 1 and 2 with 3.
   */
  final CameraOutputTarget[] mFrames = new CameraOutputTarget[4];

  final int[] mPictureInPictureTargets = new int[]{PICTURE_IN_PICTURE_MAIN, PICTURE_IN_PICTURE_SECONDARY};

  final int[] mSideBySideTargets = new int[]{SIDE_BY_SIDE_LEFT, SIDE_BY_SIDE_RIGHT};

  /**
   * Output target per camera id. Its key set is the list of managed cameras, used for flipping,
   * for reporting and to know how many cameras must open before sessions are created.
   */
  final Map<String, CameraOutputTarget> mOutputTargets = new ConcurrentHashMap<>();

  final Streamer.ConcurrentCameraMode mMode;

  /**
   * Set by flip() and consumed once by drawFrame, so the slot exchange happens on the render path
   * just before the cells are read.
   */
  boolean mSwapCameras;

  /**
   * When null, multiple cameras are shown to user
   * When non-null, only a single camera is shown to user (single camera mode)
   */
  String mSelectedCameraId;

  /**
   * First back-facing camera seen in openCamera. Torch control goes to it, and so do focus and
   * zoom in the composited view.
   */
  String mBackCameraId;

  /**
   * Filled in onOpened and emptied in onClosed; its size gates session creation and its emptiness
   * decides when shutdown runs.
   */
  final Map<String, CameraDevice> mCameras = new ConcurrentHashMap<>();

  final Map<String, Surface> mCameraSurfaces = new ConcurrentHashMap<>();

  final Map<String, CameraDeviceStateCallback> mStateCallbacks = new ConcurrentHashMap<>();

  final Map<String, CameraCaptureSession> mCaptureSessions = new ConcurrentHashMap<>();

  /**
   * Held by start, release, device and session callbacks, torch, focus and the zoom animation
   * callback, so they see a consistent set of maps and mShuttingDown.
   */
  final Object mCaptureConfigurationLock = new Object();
  final Map<String, FocusMode> mSavedLensSetups = new ConcurrentHashMap<>();
  final Map<String, Float> mZoomScaleFactors = new ConcurrentHashMap<>();
  final Map<String, ZoomAnimationCam2> mZoomAnimations = new ConcurrentHashMap<>();
  final Map<String, FlipCameraInfo> mCameraInfos = new ConcurrentHashMap<>();
  final Map<String, Integer> mFlashModes = new ConcurrentHashMap<>();
  final Map<String, Camera2Characteristics> mCharacteristics = new ConcurrentHashMap<>();
  /**
   * Request builders stored by onReady. The zoom animation edits and resends them, so zoom has no
   * effect on a camera until its first onReady.
   */
  final Map<String, CaptureRequest.Builder> mBuilders = new ConcurrentHashMap<>();

  /**
   * Set once by release(). After that, drawFrame, onReady, torch, focus and zoom stop acting, and
   * onClosed uses it to finish shutdown.
   */
  boolean mShuttingDown;

  VideoListenerConcurrentCam(StreamBuffer streamBuffer, Streamer.Listener listener,
                             Streamer.RenderListener renderListener,
                             Streamer.ConcurrentCameraMode mode) {
    super(streamBuffer, listener, renderListener);
    mMode = mode;
  }

  /**
   * Latches the newest image of each cell in the current layout into its texture. It needs a
   * current EGL context, which drawFrame provides by making the encoder surface current first.
   */
  void fetchFrames() {
    int[] indexes;

    // Both layouts hold the same two targets, so reading the active pair latches each camera once.
    if (mMode == Streamer.ConcurrentCameraMode.PICTURE_IN_PICTURE) {
      indexes = mPictureInPictureTargets;
    } else {
      indexes = mSideBySideTargets;
    }

    for (int index : indexes) {
      SurfaceTexture surfaceTexture = mFrames[index].surfaceTexture;
      surfaceTexture.updateTexImage();
      surfaceTexture.getTransformMatrix(mFrames[index].tmpMatrix);

      // Only the first camera's timestamp is used: for the SEI generator, the encoder presentation
      // time, the stored PTS reused by record and Ndi outputs, and the frame notification.
      if (mFrames[index].providesTimestamp) {
        long timeStampNsec = surfaceTexture.getTimestamp();

        if (mSeiGenerator != null) {
          mSeiGenerator.updateCameraTimestamp(timeStampNsec);
        }

        mEncoderSurface.setPresentationTime(timeStampNsec);

        mLastFramePts = timeStampNsec;

        notifyFrameAvailable(timeStampNsec);
      }

      // Cleared after latching so the next composite waits for fresh frames from both cameras.
      mFrames[index].frameAvailable = false;
    }
    
    mLastFrameSystemTime = System.nanoTime();
  }

  /**
   * Entry point from each camera's frame callback. Returns at once after release or before EGL
   * exists, and applies any pending swap. Only when both cells of the active layout have a new
   * frame does it latch them and render the composite or the selected camera.
   */
  void drawFrame() {
    if (mShuttingDown || mEglCore == null) {
      Log.d(TAG, "Skipping drawFrame after shutdown");
      return;
    }

    int firstCellIndex, secondCellIndex;

    // Exchanges both layout pairs so either layout shows the cameras in swapped positions. The
    // flag is cleared, so each request swaps exactly once.
    if (mSwapCameras) {
      CameraOutputTarget frame = mFrames[0];
      mFrames[0] = mFrames[1];
      mFrames[1] = frame;

      frame = mFrames[2];
      mFrames[2] = mFrames[3];
      mFrames[3] = frame;

      mSwapCameras = false;
    }

    if (mMode == Streamer.ConcurrentCameraMode.PICTURE_IN_PICTURE) {
      firstCellIndex = PICTURE_IN_PICTURE_MAIN;
      secondCellIndex = PICTURE_IN_PICTURE_SECONDARY;
    } else {
      firstCellIndex = SIDE_BY_SIDE_LEFT;
      secondCellIndex = SIDE_BY_SIDE_RIGHT;
    }

    // When camera A delivers and B has not, A's flag stays set and nothing is drawn; when B
    // delivers, both are latched and one composite frame is produced. The flags are checked in
    // single-camera mode too, so that mode also needs both cameras running.
    if (mFrames[firstCellIndex].frameAvailable && mFrames[secondCellIndex].frameAvailable) {
      // updateTexImage in fetchFrames needs a current context, and the encoder surface is the
      // first output drawn anyway.
      mEncoderSurface.makeCurrent();

      fetchFrames();

      if (mSelectedCameraId == null) {
        drawMultiCameras(firstCellIndex, secondCellIndex);
      } else {
        drawSelectedCamera();
      }
    }
  }

  /**
   * Draw the signal from ongoing multi-cameras.
   *
   * @param firstCellIndex  index (PICTURE_IN_PICTURE_MAIN or SIDE_BY_SIDE_LEFT) of camera on the left or the main one
   * @param secondCellIndex index (PICTURE_IN_PICTURE_SECONDARY or SIDE_BY_SIDE_RIGHT) of camera on the right or the secondary one
   */
  private void drawMultiCameras(int firstCellIndex, int secondCellIndex) {
    // Outputs are drawn in order: encoder stream, Ndi preview, record, display. Each one makes its
    // surface current, clears it, lays out both cells at its own size and swaps.
    int streamWidth = mStreamSize.width;
    int streamHeight = mStreamSize.height;

    glClear();

    // draw main stream into encoder surface
    mFrames[firstCellIndex].draw(firstCellIndex, 0, 0, streamWidth, streamHeight, false);
    mFrames[secondCellIndex].draw(secondCellIndex, 0, 0, streamWidth, streamHeight, false);

    // Overlays are placed against the whole target, so the viewport is reset from the last cell
    // back to the full frame.
    GLES20.glViewport(0, 0, streamWidth, streamHeight);

    drawOverlays(streamWidth, streamHeight);

    drawWebOverlays(streamWidth, streamHeight, 1.0f);

    // The snapshot comes from the encoded image when requested or when there is no screen preview
    // to take it from.
    if (mSnapshotSrcStream || (mDisplaySurface == null)) {
      writeSnapshot(mEncoderSurface, false);
    }

    // Submits the frame to the encoder with the presentation time set in fetchFrames.
    mEncoderSurface.swapBuffers();

    // The Ndi preview gets only the camera cells, with no image or web overlays.
    if (renderNdiPreviewFrame()) {
      mNdiPreviewSurface.makeCurrent();

      int previewWidth = mPreviewSize.width;
      int previewHeight = mPreviewSize.height;

      glClear();

      mFrames[firstCellIndex].draw(firstCellIndex, 0, 0, previewWidth, previewHeight, false);
      mFrames[secondCellIndex].draw(secondCellIndex, 0, 0, previewWidth, previewHeight, false);

      // Stamped with the stream's camera clock, as the single-camera listener does.
      mNdiPreviewSurface.setPresentationTime(mLastFramePts);
      mNdiPreviewSurface.swapBuffers();
    }

    if (mRecordSurface != null) {
      mRecordSurface.makeCurrent();

      int recordWidth = mRecordSize.width;
      int recordHeight = mRecordSize.height;
      float additionalScaleFactor;

      glClear();

      mFrames[firstCellIndex].draw(firstCellIndex, 0, 0, recordWidth, recordHeight, false);
      mFrames[secondCellIndex].draw(secondCellIndex, 0, 0, recordWidth, recordHeight, false);

      GLES20.glViewport(0, 0, recordWidth, recordHeight);

      drawOverlays(recordWidth, recordHeight);

      // Web overlays are scaled against the stream height; recording 1920x1080 while streaming 720
      // lines gives 1080/720 = 1.5.
      if (recordHeight != mStreamSize.height) {
        additionalScaleFactor = (float) recordHeight / mStreamSize.height;
      } else {
        additionalScaleFactor = 1.0f;
      }

      drawWebOverlays(recordWidth, recordHeight, additionalScaleFactor);

      mRecordSurface.setPresentationTime(mLastFramePts);
      mRecordSurface.swapBuffers();
    }

    if (mDisplaySurface != null && mSurfaceSize != null) {
      mDisplaySurface.makeCurrent();

      int displayWidth = mSurfaceSize.width;
      int displayHeight = mSurfaceSize.height;

      glClear();

      // The display passes true, so mirroring and rotation follow the preview setting and the
      // display orientation.
      mFrames[firstCellIndex].draw(firstCellIndex, 0, 0, displayWidth, displayHeight, true);
      mFrames[secondCellIndex].draw(secondCellIndex, 0, 0, displayWidth, displayHeight, true);

      GLES20.glViewport(0, 0, displayWidth, displayHeight);

      drawDisplayOverlays(displayWidth, displayHeight);

      drawDisplayWebOverlays(displayWidth, displayHeight);

      // The display always offers its image to writeSnapshot after the overlays; the encoder does
      // so only in the cases above.
      writeSnapshot(mDisplaySurface, false);

      mDisplaySurface.swapBuffers();
    }
  }

  /**
   * Draw the signal from the selected camera only.
   */
  private void drawSelectedCamera() {
    // Same output order as the composited view, but with the selected camera filling each target.
    int streamWidth = mStreamSize.width;
    int streamHeight = mStreamSize.height;

    glClear();

    // If the selected id has no target, the encoder surface has been cleared but nothing is
    // swapped or drawn to any output for this frame.
    CameraOutputTarget frame = mOutputTargets.get(mSelectedCameraId);
    if (frame == null) {
      return;
    }

    // draw main stream into encoder surface
    frame.draw(0, 0, streamWidth, streamHeight, false);

    GLES20.glViewport(0, 0, streamWidth, streamHeight);

    drawOverlays(streamWidth, streamHeight);

    drawWebOverlays(streamWidth, streamHeight, 1.0f);

    if (mSnapshotSrcStream || (mDisplaySurface == null)) {
      writeSnapshot(mEncoderSurface, false);
    }

    mEncoderSurface.swapBuffers();

    if (renderNdiPreviewFrame()) {
      mNdiPreviewSurface.makeCurrent();

      int previewWidth = mPreviewSize.width;
      int previewHeight = mPreviewSize.height;

      glClear();

      // As in the composited path, the Ndi preview gets no overlays.
      frame.draw(0, 0, previewWidth, previewHeight, false);

      mNdiPreviewSurface.setPresentationTime(mLastFramePts);
      mNdiPreviewSurface.swapBuffers();
    }

    if (mRecordSurface != null) {
      mRecordSurface.makeCurrent();

      int recordWidth = mRecordSize.width;
      int recordHeight = mRecordSize.height;
      float additionalScaleFactor;

      glClear();

      frame.draw(0, 0, recordWidth, recordHeight, false);

      GLES20.glViewport(0, 0, recordWidth, recordHeight);

      drawOverlays(recordWidth, recordHeight);

      if (recordHeight != mStreamSize.height) {
        additionalScaleFactor = (float) recordHeight / mStreamSize.height;
      } else {
        additionalScaleFactor = 1.0f;
      }

      drawWebOverlays(recordWidth, recordHeight, additionalScaleFactor);

      mRecordSurface.setPresentationTime(mLastFramePts);
      mRecordSurface.swapBuffers();
    }

    if (mDisplaySurface != null && mSurfaceSize != null) {
      mDisplaySurface.makeCurrent();

      int displayWidth = mSurfaceSize.width;
      int displayHeight = mSurfaceSize.height;

      glClear();

      frame.draw(0, 0, displayWidth, displayHeight, true);

      GLES20.glViewport(0, 0, displayWidth, displayHeight);

      drawDisplayOverlays(displayWidth, displayHeight);

      drawDisplayWebOverlays(displayWidth, displayHeight);

      writeSnapshot(mDisplaySurface, false);

      mDisplaySurface.swapBuffers();
    }
  }

  /**
   * Draws image overlays on the display at unit scale; skipped when no overlay images are set.
   */
  private void drawDisplayOverlays(int displayWidth, int displayHeight) {
    if (mOverlayImages == null) {
      return;
    }

    drawDisplayOverlays(displayWidth, displayHeight, 1.0f, 1.0f, false);
  }

  /**
   * Scales web overlays by display height over stream height so they keep their size relative to
   * the picture; a 1920-tall display and a 720-line stream give about 2.67.
   */
  private void drawDisplayWebOverlays(int displayWidth, int displayHeight) {
    // Web overlays do not depend on image overlays, so there is no mOverlayImages guard here.
    float additionalScaleFactor;

    if (displayHeight != mStreamSize.height) {
      additionalScaleFactor = (float) displayHeight / mStreamSize.height;
    } else {
      additionalScaleFactor = 1.0f;
    }

    drawDisplayWebOverlays(displayWidth, displayHeight, 1.0f, 1.0f, false, additionalScaleFactor);
  }

  @Override
  void start(final Context context, final String cameraId, final String unused, VideoEncoder encoder) {

    if (context == null) {
      throw new IllegalArgumentException();
    }

    if (encoder == null || encoder.getEncoder() == null) {
      throw new IllegalArgumentException();
    }

    // The second camera is the last flip entry whose id differs from cameraId; entries A, B, C
    // with cameraId A give C. With no such entry it stays null, and the ConcurrentHashMap lookup
    // on it throws, ending in FAILED.
    String secondCameraId = null;

    for (FlipCameraInfo flipCameraInfo : mFlipCameraInfo) {
      mCameraInfos.put(flipCameraInfo.cameraId, flipCameraInfo);

      if (!flipCameraInfo.cameraId.equals(cameraId)) {
        secondCameraId = flipCameraInfo.cameraId;
      }
    }

    synchronized (mCaptureConfigurationLock) {
      try {
        startCameraThread();

        mContext = context;

        setEncoder(encoder);

        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

        openEncoderEgl();

        // MediaCodec.createInputSurface() can be called only after configure()

        createCameraOutputTarget(cameraId, true);
        createCameraOutputTarget(secondCameraId, false);

        // Slots 0 and 2 hold the first camera and slots 1 and 3 the second, so both layouts start
        // with the first camera as main or left.
        mFrames[0] = mOutputTargets.get(cameraId);
        mFrames[1] = mOutputTargets.get(secondCameraId);
        mFrames[2] = mOutputTargets.get(cameraId);
        mFrames[3] = mOutputTargets.get(secondCameraId);

        // mSurface may be null, in which case no display surface is created.
        openPreview(mSurface);

        openPresentations();

        openCamera(cameraId);
        openCamera(secondCameraId);

      } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
        setVideoCaptureState((e instanceof MediaCodec.CodecException) ? Streamer.CaptureState.ENCODER_FAIL
            : Streamer.CaptureState.FAILED);
      }
    }
  }

  @Override
  void release() {

    synchronized (mCaptureConfigurationLock) {

      mShuttingDown = true;

      mZoomAnimations.forEach((key, zoomAnimation) -> zoomAnimation.stop());

      mRenderListener = null;

      mContext = null;

      // Detaching the listeners stops late camera frames from triggering drawFrame while EGL is
      // torn down.
      mOutputTargets.forEach((key, target) -> {
        if (target.surfaceTexture != null) {
          target.surfaceTexture.setOnFrameAvailableListener(null);
        }
      });
      try {
        // abortCaptures discards pending requests; an access error on one session is ignored so
        // the others still close.
        mCaptureSessions.forEach((key, session) -> {
          try {
            session.abortCaptures();
            session.close();
          } catch (CameraAccessException ignored) {
          }
        });
        mCaptureSessions.clear();

        releaseWebViewPresentations();

        resetMediaFormat();

        releaseEncoder();

        releaseEgl();

        releaseOverlays();
      } catch (Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
      }

      if (mCameraHandler == null || mCameraThread == null
          || mCameras.isEmpty()) {
        shutdown();
      } else {
        mCameras.forEach((key, camera) -> mCameraHandler.post(camera::close));
      }
    }
  }

  /**
   * Final step: stops the camera thread and reports STOPPED. It is called from release or from the
   * last onClosed.
   */
  void shutdown() {
    Log.d(TAG, "Shutting down...");
    stopCameraThread();
    setVideoCaptureState(Streamer.CaptureState.STOPPED);
  }

  /**
   * Releases the display surface, each camera Surface and target, then the encoder, Ndi and record
   * surfaces, and finally the EGL core they belong to. mFrames and the builders are cleared so
   * nothing refers to released targets.
   */
  void releaseEgl() {
    if (mDisplaySurface != null) {
      mDisplaySurface.release();
      mDisplaySurface = null;
    }

    mCameraSurfaces.forEach((key, surface) -> surface.release());
    mOutputTargets.forEach((key, target) -> target.release());

    mCameraSurfaces.clear();
    mOutputTargets.clear();
    Arrays.fill(mFrames, null);

    mBuilders.clear();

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

    if (mEglCore != null) {
      mEglCore.release();
      mEglCore = null;
    }
  }

  /**
   * Prepares the surface.
   */
  void createCameraOutputTarget(String cameraId, boolean providesTimestamp) {
    // Builds a camera's GL input on the encoder's context: an external texture, a SurfaceTexture
    // on it sized to the camera's video size, and a Surface for the capture session. Needs the
    // encoder surface to exist and mCameraInfos to hold the id.
    mEncoderSurface.makeCurrent();

    FullFrameRectLetterbox blit = new FullFrameRectLetterbox(
        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
    int textureId = blit.createTextureObject();

    SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
    Streamer.Size cameraResolution = mCameraInfos.get(cameraId).videoSize;

    surfaceTexture.setDefaultBufferSize(cameraResolution.width, cameraResolution.height);

    // By doing this before openCamera call our onFrameAvailable callback
    // will receive frames from camera
    CameraOutputTarget target = new CameraOutputTarget();

    target.cameraId = cameraId;
    target.fullFrameBlit = blit;
    target.textureId = textureId;
    target.surfaceTexture = surfaceTexture;
    target.providesTimestamp = providesTimestamp;

    mOutputTargets.put(cameraId, target);
    surfaceTexture.setOnFrameAvailableListener(target);

    mCameraSurfaces.put(cameraId, new Surface(surfaceTexture));
  }

  void openPreview(Surface surface) {
    // A null surface means no on-screen preview; display drawing is then skipped because
    // mDisplaySurface stays null.
    if (surface == null) {
      Log.w(TAG, "Null display surface. Preview will be disabled");
      return;
    }
    mDisplaySurface = new WindowSurface(mEglCore, surface, false);
  }

  void openEncoderEgl() {
    // For each encoder present: request surface input before configure, configure, and create the
    // input surface wrapped in an EGL window surface. Then read the output size back from the
    // format and start. The stream encoder is always present; record and Ndi preview only when
    // set.
    mEncoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    setEncoderCallback();

    mEncoder.configure();

    mEncoderSurface = new WindowSurface(mEglCore, mEncoder.getEncoder().createInputSurface(), true);

    // The stream size comes from the configured format and drives cell layout, overlay scale and
    // the rotation chosen in angle().
    mStreamSize = new Streamer.Size(mEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
        mEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));

    mEncoder.start();

    if (mRecordEncoder != null) {
      mRecordEncoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      setRecordEncoderCallback();

      mRecordEncoder.configure();

      mRecordSurface = new WindowSurface(mEglCore, mRecordEncoder.getEncoder().createInputSurface(), true);

      mRecordSize = new Streamer.Size(mRecordEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
          mRecordEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));

      mRecordEncoder.start();
    }

    if (mNdiPreviewEncoder != null) {
      mNdiPreviewEncoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      setNdiPreviewEncoderCallback();

      mNdiPreviewEncoder.configure();

      mNdiPreviewSurface = new WindowSurface(mEglCore, mNdiPreviewEncoder.getEncoder().createInputSurface(), true);

      mPreviewSize = new Streamer.Size(mNdiPreviewEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
          mNdiPreviewEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));

      mNdiPreviewEncoder.start();

      // check if reduction of preview framerate is needed
      mReduceNdiPreviewFramerate = (mEncoder.getFormat().getFloat(MediaFormat.KEY_FRAME_RATE) > 30);
    }
  }

  /**
   * Opens a camera and prepares its zoom animation and state callback.
   *
   * @param cameraId is a camera to be used with this call
   */
  void openCamera(String cameraId) throws CameraAccessException {
    // Reads and stores characteristics, starts with the flash off and marks the target front or
    // back. Copies the current focus mode as this camera's lens setup and sets zoom to 1.0 with a
    // crop-region animation, then opens the device. Needs start() to have created the target for
    // cameraId.
    Camera2Characteristics characteristics;

    CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    characteristics = new Camera2Characteristics();
    characteristics.readCharacteristics(cameraManager.getCameraCharacteristics(cameraId), cameraId);

    mCharacteristics.put(cameraId, characteristics);

    // FLASH_MODE_OFF and FLASH_MODE_TORCH are the two values toggleTorch alternates between.
    mFlashModes.put(cameraId, CameraMetadata.FLASH_MODE_OFF);

    boolean frontCam = !characteristics.isLensFacingBack();

    mOutputTargets.get(cameraId).isFrontCamera = frontCam;
    // The first back-facing camera wins; later back cameras do not replace it.
    if (mBackCameraId == null && !frontCam) {
      mBackCameraId = cameraId;
    }

    mSavedLensSetups.put(cameraId, new FocusMode(mFocusMode));

    // Each animation step sets the crop region on the stored builder and reissues the repeating
    // request. Steps before onReady has stored a builder, or with no session, are dropped.
    ZoomAnimationCam2 zoomAnimation = new ZoomAnimationCam2((rect) -> {

      synchronized (mCaptureConfigurationLock) {
        if (mShuttingDown) {
          return;
        }

        try {
          CaptureRequest.Builder builder = mBuilders.get(cameraId);
          if (builder != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, rect);
            CaptureRequest request = builder.build();
            CameraCaptureSession session = mCaptureSessions.get(cameraId);
            if (session != null) {
              session.setRepeatingRequest(request, null, mCameraHandler);
            }
          }
        } catch (CameraAccessException | IllegalStateException e) {
          Loge(Log.getStackTraceString(e));
          setVideoCaptureState(Streamer.CaptureState.FAILED);
        }
      }
    });

    zoomAnimation.setSensorSize(characteristics.getSensor());
    mZoomAnimations.put(cameraId, zoomAnimation);
    mZoomScaleFactors.put(cameraId, 1.0f);

    CameraDeviceStateCallback callback = new CameraDeviceStateCallback();
    callback.cameraId = cameraId;
    mStateCallbacks.put(cameraId, callback);

    // Opened on the camera thread, and the device callbacks arrive on the same handler; an open
    // failure is only logged, with no state change reported.
    mCameraHandler.post(() -> {
      synchronized (mCaptureConfigurationLock) {
        try {
          cameraManager.openCamera(callback.cameraId, callback, mCameraHandler);

        } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
          Log.e(TAG, Log.getStackTraceString(e));
        }
      }
    });
  }

  void maybeCreatePreviewSession() {
    // Sessions start only once every target's camera is open. With two targets, the first onOpened
    // finds one camera and returns; the second creates sessions for both.
    if (mCameras.size() < mOutputTargets.size()) {
      return; // not yet
    }

    for (String cameraId : mCameras.keySet()) {
      createPreviewSession(cameraId, mCameraSurfaces.get(cameraId));
    }
  }

  /**
   * One regular session per camera with a single output, the camera's SurfaceTexture surface, and
   * callbacks on the camera handler. The session itself arrives in onConfigured, not here.
   */
  void createPreviewSession(String cameraId, Surface surface) {

    try {
      CameraCaptureSessionStateCallback callback = new CameraCaptureSessionStateCallback();
      callback.cameraId = cameraId;

      OutputConfiguration oc = new OutputConfiguration(surface);

      ArrayList<OutputConfiguration> outputConfigurations = new ArrayList<>();
      outputConfigurations.add(oc);

      SessionConfiguration sessionConfig = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
          outputConfigurations,
          new HandlerExecutor(mCameraHandler),
          callback);

      mCameras.get(cameraId).createCaptureSession(sessionConfig);

    } catch (CameraAccessException e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }

  @Override
  protected String getCameraId() {
    // Camera that focus, zoom and torch calls apply to
    if (mSelectedCameraId != null) {
      // user is watching the feed from the selected camera
      return mSelectedCameraId;
    } else {
      // 2 cameras are shown as PiP or SxS.
      if (mBackCameraId != null) {
        return mBackCameraId;
      }
      // Without a back camera, the first cell of the current layout is used, which follows swaps.
      CameraOutputTarget target = mFrames[mMode == Streamer.ConcurrentCameraMode.PICTURE_IN_PICTURE
          ? PICTURE_IN_PICTURE_MAIN : SIDE_BY_SIDE_LEFT];
      return target != null ? target.cameraId : null;
    }
  }

  @Override
  void flip() {
    if (mSelectedCameraId != null) {
      for (String cameraId : mOutputTargets.keySet()) {
        if (!cameraId.equals(mSelectedCameraId)) {
          mSelectedCameraId = cameraId;
          break;
        }
      }
    } else {
      mSwapCameras = true;
    }
  }

  @Override
  void flip(String cameraIdToShow, String ignored) {
    if (cameraIdToShow != null) {
      for (String cameraId : mOutputTargets.keySet()) {
        if (cameraId.equals(cameraIdToShow)) {
          mSelectedCameraId = cameraId;
          break;
        }
      }
    } else {
      mSelectedCameraId = null;
    }
  }

  @Override
  protected void shutdownPreview() {
    if (mDisplaySurface != null) {
      mDisplaySurface.makeCurrent();
      glClear();
      mDisplaySurface.swapBuffers();
      GLES20.glFinish();
      mDisplaySurface.release();
      mDisplaySurface = null;
      mSurface = null;
      mSurfaceSize = null;
    }
  }

  @Override
  protected void resumePreview(Surface surface, Streamer.Size size) {
    // Ignored once EGL has been released. The size is stored before the surface opens, so drawing
    // has it when the display surface appears.
    if (mEglCore != null) {
      mSurfaceSize = size;
      openPreview(surface);
    }
  }

  /**
   * Reports the mode, the managed camera ids and the current single-camera choice.
   */
  public Streamer.ConcurrentCameraInfo getConcurrentCameraInfo() {
    Streamer.ConcurrentCameraInfo info = new Streamer.ConcurrentCameraInfo();
    info.mode = mMode;
    info.cameraIds.addAll(mOutputTargets.keySet());
    info.selectedCameraId = mSelectedCameraId;
    return info;
  }


  @Override
  void toggleTorch() {
    synchronized (mCaptureConfigurationLock) {
      if (mShuttingDown || (mBackCameraId == null)) {
        return;
      }

      if (mCharacteristics.get(mBackCameraId).isFlashAvailable()) {
        if (mFlashModes.get(mBackCameraId) == CameraMetadata.FLASH_MODE_OFF) {
          mFlashModes.put(mBackCameraId, CameraMetadata.FLASH_MODE_TORCH);
        } else {
          mFlashModes.put(mBackCameraId, CameraMetadata.FLASH_MODE_OFF);
        }
        // Before the session is configured, onReady picks up the new flash mode on its own.
        CameraCaptureSession session = mCaptureSessions.get(mBackCameraId);
        try {
          if (session != null) {
            session.stopRepeating();
          }
        } catch (CameraAccessException | IllegalStateException e) {
          Loge(Log.getStackTraceString(e));
        }
      }
    }
  }

  @Override
  boolean isTorchOn() {
    synchronized (mCaptureConfigurationLock) {
      if (mShuttingDown || (mBackCameraId == null)) {
        return false;
      }

      return mCharacteristics.get(mBackCameraId).isFlashAvailable()
          && (mFlashModes.get(mBackCameraId) == CameraMetadata.FLASH_MODE_TORCH);
    }
  }

  @Override
  protected FocusMode getFocusMode() {
    // Lens setup of the camera picked by getCameraId, falling back to the shared focus mode when
    // no camera is known.
    String cameraId = getCameraId();
    return cameraId != null ? mSavedLensSetups.get(cameraId) : mFocusMode;
  }

  @Override
  protected void setFocusMode(FocusMode lens) {
    // A null argument is ignored. The mode becomes the default copied into cameras opened later
    // and is saved for the current camera.
    if (lens == null) {
      return;
    }
    mFocusMode = lens;
    String cameraId = getCameraId();
    if (cameraId != null) {
      mSavedLensSetups.put(cameraId, lens);
    }
  }

  @Override
  boolean isZoomSupported() {
    // True only when the current camera's maximum zoom exceeds 1.0.
    String cameraId = getCameraId();
    return (cameraId != null) && (mCharacteristics.get(cameraId).getMaxZoom() > 1.0);
  }

  @Override
  float getMaxZoom() {
    String cameraId = getCameraId();
    return cameraId != null ? mCharacteristics.get(cameraId).getMaxZoom() : 1.0f;
  }

  @Override
  float getZoom() {
    String cameraId = getCameraId();
    return cameraId != null ? mZoomScaleFactors.get(cameraId).floatValue() : 1.0f;
  }

  @Override
  float getZoom(String camId, String ignored) {
    // Looks up any camera id directly, returning 1.0 for an unknown id.
    if (mZoomScaleFactors.containsKey(camId)) {
      return mZoomScaleFactors.get(camId).floatValue();
    }
    return 1.0f;
  }

  @Override
  void zoomTo(float target) {
    // Accepts only targets in the range 1 to maxZoom, on a camera that can zoom; with max 4.0, 0.5
    // and 5.0 are ignored and 2.0 starts an animation. The stored factor is set to the target at
    // once, so getZoom reports the end value while the animation runs.
    if (mShuttingDown) {
      return;
    }

    String cameraId = getCameraId();
    if (cameraId == null) {
      return;
    }

    if (mCharacteristics.get(cameraId).getMaxZoom() <= 1.0) {
      return;
    }
    if (target < 1.0f) {
      return;
    }

    if (target > mCharacteristics.get(cameraId).getMaxZoom()) {
      return;
    }

    if (target != mZoomScaleFactors.get(cameraId).floatValue()) {
      mZoomAnimations.get(cameraId).start(target);
      mZoomScaleFactors.put(cameraId, target);
    }
  }

  @Override
  void focus() {
    synchronized (mCaptureConfigurationLock) {
      // Without a camera or its configured session there is nothing to stop; onReady reads the
      // saved lens setup once the session is ready.
      String cameraId = getCameraId();
      CameraCaptureSession session = (cameraId != null) ? mCaptureSessions.get(cameraId) : null;
      if (mShuttingDown || (session == null)) {
        return;
      }

      try {
        // Stopping the repeating request lets the session return to ready, where the request is
        // rebuilt; failures are only logged.
        session.stopRepeating();
      } catch (CameraAccessException | IllegalStateException e) {
        Loge(Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Device callbacks for one camera, told apart by the cameraId field set in openCamera.
   */
  class CameraDeviceStateCallback extends CameraDevice.StateCallback {

    String cameraId;

    @Override
    public void onOpened(CameraDevice camera) {
      Log.d(TAG, "CameraDevice -> onOpened, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        // Each opening is recorded before checking whether all cameras are now open.
        mCameras.put(cameraId, camera);
        maybeCreatePreviewSession();
      }
    }

    @Override
    public void onClosed(CameraDevice camera) {
      Log.d(TAG, "CameraDevice -> onClosed, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        mCameras.remove(cameraId);

        // During release, the last camera to close finishes the teardown by running shutdown.
        if ((mShuttingDown) && mCameras.isEmpty()) {
          shutdown();
        }
      }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      Log.d(TAG, "CameraDevice -> onDisconnected, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        // A disconnect or error of either camera puts the whole capture into FAILED; the device
        // stays in mCameras until onClosed.
        setVideoCaptureState(Streamer.CaptureState.FAILED);
      }
    }

    @Override
    public void onError(CameraDevice camera, int error) {
      Log.d(TAG, "CameraDevice -> onError, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        setVideoCaptureState(Streamer.CaptureState.FAILED);
      }
    }
  }

  /**
   * Session callbacks for one camera. onConfigured stores the session, and onReady, called when
   * the session is idle, installs the repeating request from the saved focus, fps range and flash
   * mode. That is also how torch and focus changes are applied after stopRepeating.
   */
  class CameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

    String cameraId;

    @Override
    public synchronized void onReady(CameraCaptureSession session) {
      Log.d(TAG, "CameraCaptureSession -> onReady, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        // Skips after release and for any session other than the stored one, such as an earlier
        // session for the same camera.
        if (mShuttingDown || mCaptureSessions.get(cameraId) != session) {
          Log.d(TAG, "CameraCaptureSession -> onReady: skip");
          return;
        }

        try {
          // Record template targeting only the camera's texture surface; the characteristics
          // helper then applies lens, fps and flash settings.
          CaptureRequest.Builder builder =
              mCameras.get(cameraId).createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
          builder.addTarget(mCameraSurfaces.get(cameraId));

          mCharacteristics.get(cameraId).prepareCaptureRequest(builder, mSavedLensSetups.get(cameraId),
              mCameraInfos.get(cameraId).fpsRange, mFlashModes.get(cameraId).intValue());

          session.setRepeatingRequest(builder.build(), null, mCameraHandler);
          // Kept so zoom steps can edit and resend the request.
          mBuilders.put(cameraId, builder);

        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
          Log.e(TAG, Log.getStackTraceString(e));
          setVideoCaptureState(Streamer.CaptureState.FAILED);
        }
      }
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
      Log.d(TAG, "CameraCaptureSession -> onConfigured, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        // Stored here so onReady, which follows once the session is idle, accepts this session.
        mCaptureSessions.put(cameraId, session);
      }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
      Log.d(TAG, "CameraCaptureSession -> onConfigureFailed, cameraId=" + cameraId);

      synchronized (mCaptureConfigurationLock) {
        // A failed session setup puts the whole capture into FAILED.
        setVideoCaptureState(Streamer.CaptureState.FAILED);
      }
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
      Log.d(TAG, "CameraCaptureSession -> onClosed, cameraId=" + cameraId);
    }
  }
}
