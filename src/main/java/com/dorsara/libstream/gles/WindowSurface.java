/*
 * Wraps one EGL window surface, created from an EglCore on an Android Surface, and forwards
 * make-current, swap and presentation-time calls to the core. readPixels copies the current
 * framebuffer into an upright Bitmap. release destroys the EGL surface and, when the owner flag is
 * set, the Surface too. Both fields are then nulled, so repeated release calls do nothing.
 */
package com.dorsara.libstream.gles;

import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL window surface over an Android Surface (encoder input, display, recorder).
 */
public class WindowSurface {
    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * @param releaseSurface when true, release() also releases the Surface (for surfaces this code
     *                       created, such as MediaCodec input surfaces)
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        // The EGL surface is created here, so the constructor throws if EglCore cannot create it.
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    /**
     * Must be called before swapBuffers() to apply to the frame being swapped.
     */
    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    /**
     * Reads the current framebuffer (this surface must be current) into a bitmap, turned upright.
     */
    public Bitmap readPixels(int width, int height, boolean mirror) {
        // Four bytes per pixel; for example, 1280x720 needs 3,686,400 bytes. glReadPixels writes
        // bytes in R,G,B,A order, and copyPixelsFromBuffer copies them unchanged into the
        // ARGB_8888 bitmap's memory.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        // Rewinding makes the copy start at the first byte.
        buf.rewind();
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(buf);
        // GL rows start at the bottom
        android.graphics.Matrix m = new android.graphics.Matrix();
        // A y scale of -1 reverses the row order, since GL rows run bottom-up. The optional x
        // scale of -1 also mirrors the image.
        m.postScale(mirror ? -1f : 1f, -1f);
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, width, height, m, false);
        // The raw copy is recycled only when createBitmap returned a different bitmap, so the
        // returned one is never recycled.
        if (upright != raw) {
            raw.recycle();
        }
        return upright;
    }

    public void release() {
        if (mEGLSurface != null) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = null;
        }
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }
}
