/*
 * Opens the default EGL display, picks an 8-bit RGBA GLES 2 config (optionally recordable), and
 * creates one context. That context then serves as the hub through which window surfaces are
 * created, made current, swapped, timestamped and destroyed. Every surface uses the same config
 * and context, so GL objects created while any one of them is current work with all the others.
 * The constructor throws a RuntimeException on any failure. release() resets the fields to their
 * empty handles, so a second call makes no EGL calls.
 */
package com.dorsara.libstream.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * One EGL display and GLES 2 context. Window surfaces made from it share that context, so a texture
 * filled by the camera can be drawn into every one of them (encoder, recorder, display).
 */
public class EglCore {
    private static final String TAG = "EglCore";

    /**
     * Picks a config that can render into a MediaCodec input surface.
     */
    public static final int FLAG_RECORDABLE = 0x01;

    // EGL_RECORDABLE_ANDROID from EGL_ANDROID_recordable
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig;

    /**
     * @param sharedContext context to share textures with, or null
     * @param flags         FLAG_RECORDABLE or 0
     */
    public EglCore(EGLContext sharedContext, int flags) {
        // Null means no sharing, but EGL expects the EGL_NO_CONTEXT handle rather than a Java
        // null.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major version lands at index 0 and the minor at index 1 of the same array. On
        // failure the display is reset, so release() will not terminate an uninitialized display.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // The list ends with a spare "EGL_NONE, 0" pair before the final EGL_NONE. Left as it is,
        // the list stops at the first EGL_NONE. The recordable flag can fill that pair without
        // resizing the array.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            // length-3 and length-2 are the key and value of the spare pair, so the terminating
            // EGL_NONE at length-1 stays in place.
            attribs[attribs.length - 3] = EGL_RECORDABLE_ANDROID;
            attribs[attribs.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested. A null first slot means nothing matched, even when the
        // call itself returned true.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, configs.length,
                numConfigs, 0) || configs[0] == null) {
            throw new RuntimeException("unable to find an RGB8888 ES2 EGL config");
        }
        mEGLConfig = configs[0];

        // A client version of 2 matches the EGL_OPENGL_ES2_BIT renderable type required of the
        // config.
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext,
                contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }
    }

    /**
     * Releases the context and display. Surfaces made from this core must be released first.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before it is destroyed. eglReleaseThread
            // then frees this thread's EGL state before the display is terminated.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /**
     * @param surface a Surface or SurfaceTexture
     */
    public EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // The Object must be of a kind that eglCreateWindowSurface accepts, such as a Surface or
        // SurfaceTexture. The surface takes the core's config, so it is recordable only if
        // FLAG_RECORDABLE was given.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface,
                surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is bound for both drawing and reading. A failure throws instead of
        // returning false.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Returns the EGL result rather than throwing, so the caller chooses what to do when a swap
     * fails.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /**
     * Stamps the next buffer swapped on eglSurface; an encoder input surface passes it on as the
     * frame's presentation time.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    private void checkEglError(String msg) {
        // eglGetError reports the most recent EGL error on this thread and clears it.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Log.e(TAG, msg + ": EGL error 0x" + Integer.toHexString(error));
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
