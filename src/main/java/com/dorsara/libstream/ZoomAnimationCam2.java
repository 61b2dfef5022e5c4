/*
 * Moves a zoom factor in a straight line from its current value to a target over 300 ms, updating
 * about every 33 ms on a Handler, and turns each zoom value into a centred crop of the sensor's
 * active array for the listener. start() records the starting zoom and time and posts mStep. Each
 * run of mStep computes the elapsed fraction, updates mCurrentZoom, reports the crop once
 * setSensorSize has supplied an array, and reposts itself until the fraction reaches 1. No locking
 * guards the fields, which the Runnable reads and writes on the Handler's looper thread.
 */
package com.dorsara.libstream;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Moves a Camera2 crop region smoothly from the current zoom to a target zoom. Each step hands
 * the crop of the sensor's active array (centred, 1/zoom of its size) to the listener.
 */
class ZoomAnimationCam2 {
    interface ZoomListener {
        void zoomStep(Rect cropRegion);
    }

    private static final long DURATION_MS = 300;
    private static final long STEP_MS = 33;

    private final ZoomListener mListener;
    private final Handler mHandler;
    private Rect mSensor;
    private float mCurrentZoom = 1f;
    private float mStartZoom = 1f;
    private float mTargetZoom = 1f;
    private long mStartTime;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            // The fraction of DURATION_MS elapsed since start(). For example, 165 ms in gives t =
            // 0.55, so a move from zoom 1 to zoom 3 is at 2.1.
            float t = (float) (SystemClock.uptimeMillis() - mStartTime) / DURATION_MS;
            // A late step past 300 ms would extrapolate beyond the target, so the last step is
            // pinned exactly to mTargetZoom.
            if (t >= 1f) {
                mCurrentZoom = mTargetZoom;
            } else {
                mCurrentZoom = mStartZoom + (mTargetZoom - mStartZoom) * t;
            }
            Rect rect = getCurrentRect();
            if (rect != null) {
                mListener.zoomStep(rect);
            }
            // The step that reaches the target reports once and then stops reposting. start(),
            // stop() and setZoom() each remove a pending step.
            if (t < 1f) {
                mHandler.postDelayed(this, STEP_MS);
            }
        }
    };

    ZoomAnimationCam2(ZoomListener listener) {
        mListener = listener;
        Looper looper = Looper.myLooper();
        // On a thread without a looper the steps run on the main thread instead.
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * @param activeArray the sensor's active pixel array (SENSOR_INFO_ACTIVE_ARRAY_SIZE)
     */
    void setSensorSize(Rect activeArray) {
        mSensor = activeArray;
    }

    /**
     * Animates towards targetZoom from wherever the crop is now.
     */
    void start(float targetZoom) {
        // Removing any pending step keeps a single chain of steps running. Starting from
        // mCurrentZoom lets a new target taken mid-animation continue from the crop now shown,
        // without a jump.
        mHandler.removeCallbacks(mStep);
        mStartZoom = mCurrentZoom;
        mTargetZoom = targetZoom;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.post(mStep);
    }

    void stop() {
        mHandler.removeCallbacks(mStep);
    }

    /**
     * Jumps to zoom without animation or listener call.
     */
    void setZoom(float zoom) {
        mHandler.removeCallbacks(mStep);
        mCurrentZoom = zoom;
        mStartZoom = zoom;
        mTargetZoom = zoom;
    }

    /**
     * The crop region of the current zoom, or null while the sensor size is unknown.
     */
    Rect getCurrentRect() {
        if (mSensor == null) {
            return null;
        }
        // A zoom below 1 is treated as 1, so the crop never exceeds the array. Example: a
        // 4000x3000 array at (0,0) at zoom 2 gives a 2000x1500 crop from (1000,750) to
        // (3000,2250).
        float zoom = Math.max(1f, mCurrentZoom);
        int width = Math.round(mSensor.width() / zoom);
        int height = Math.round(mSensor.height() / zoom);
        int left = mSensor.left + (mSensor.width() - width) / 2;
        int top = mSensor.top + (mSensor.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
