/*
 * Stand-in for the UVC camera library's camera handler (com.serenegiant.usbcameracommon.
 * UVCCameraHandler, part of a native USB camera library that can't be had here). Does only what
 * this project calls: it opens a device that USBMonitor connected, and while previewing draws
 * frames of one plain colour, at the configured width and height and at the UVC default frame
 * rate, into the given Surface (or SurfaceTexture) through a Canvas, on its own thread, until
 * close. It decodes no camera picture (the frame format is kept, not used).
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;

public final class UVCCameraHandler {
    private static final String TAG = "UVCCameraHandler";
    /** frames per second */
    private static final int PREVIEW_FPS = 30;
    private static final int PREVIEW_COLOR = Color.rgb(0x20, 0x60, 0xA0);

    private final int mWidth;
    private final int mHeight;
    private final int mFormat;
    private final Paint mPaint = new Paint();
    private final HandlerThread mThread;
    private final Handler mHandler;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private Surface mSurface;
    private boolean mOwnSurface;

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            final long next = SystemClock.uptimeMillis() + 1000 / PREVIEW_FPS;
            synchronized (UVCCameraHandler.this) {
                if (mSurface == null) {
                    return;
                }
                try {
                    final Canvas canvas = mSurface.lockCanvas(null);
                    try {
                        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
                    } finally {
                        mSurface.unlockCanvasAndPost(canvas);
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "preview stopped: " + e);
                    stopPreview();
                    return;
                }
            }
            mHandler.postAtTime(this, next);
        }
    };

    private UVCCameraHandler(int width, int height, int format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
        mPaint.setColor(PREVIEW_COLOR);
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * @param cameraView  a view for the library to show the preview in as well; the screen
     *                    passes none and this stand-in takes none
     * @param encoderType the library's own recorder, which the screen does not use
     * @param format      the frame format asked of the camera (0 YUYV, 1 MJPEG)
     */
    public static UVCCameraHandler createHandler(Activity parent, Object cameraView, int encoderType,
                                                 int width, int height, int format) {
        // The parent, cameraView and encoderType arguments are all ignored, and only the size and
        // format are kept.
        return new UVCCameraHandler(width, height, format);
    }

    public synchronized boolean isOpened() {
        return mCtrlBlock != null && mCtrlBlock.isOpen();
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock != mCtrlBlock) {
            close();
        }
        if (ctrlBlock.isOpen()) {
            mCtrlBlock = ctrlBlock;
            Log.d(TAG, "opened " + ctrlBlock.getDevice().getDeviceName() + ", " + mWidth + "x" + mHeight
                    + " format " + mFormat);
        }
    }

    /**
     * @param surface a Surface or a SurfaceTexture; nothing is drawn without an opened camera or
     *                with no surface
     */
    public synchronized void startPreview(Object surface) {
        stopPreview();
        if (!isOpened() || surface == null) {
            return;
        }
        mOwnSurface = surface instanceof SurfaceTexture;
        mSurface = mOwnSurface ? new Surface((SurfaceTexture) surface) : (Surface) surface;
        mHandler.post(mDrawFrame);
    }

    private synchronized void stopPreview() {
        mHandler.removeCallbacks(mDrawFrame);
        if (mOwnSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        mOwnSurface = false;
    }

    /**
     * Stops the preview (no frame is drawn after it returns) and closes the device.
     */
    public synchronized void close() {
        stopPreview();
        if (mCtrlBlock != null) {
            mCtrlBlock.close();
            mCtrlBlock = null;
        }
    }

    public void release() {
        close();
        mThread.quitSafely();
    }
}
