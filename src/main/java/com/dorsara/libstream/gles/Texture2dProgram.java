/*
 * Compiles one shared vertex shader together with one of three fragment shaders chosen by
 * ProgramType, and caches the attribute and uniform locations. The texture target fixed in the
 * constructor, 2D or external OES, decides three things: what createTextureObject makes, what draw
 * binds, and whether draw enables blending. draw binds the texture on unit 0, loads the MVP and
 * texture matrices, points the attributes at the caller's buffers and draws a triangle strip.
 * Construction, draw and release all need a current GL context.
 */
package com.dorsara.libstream.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws a textured shape.
 */
public class Texture2dProgram {

    public enum ProgramType {
        /** a GL_TEXTURE_2D image (overlays) */
        TEXTURE_2D,
        /** a GL_TEXTURE_2D image drawn semi-transparent */
        TEXTURE_2DI,
        /** a GL_TEXTURE_EXTERNAL_OES image (camera frames through a SurfaceTexture) */
        TEXTURE_EXT
    }

    /** Drawn alpha of TEXTURE_2DI images. */
    private static final float SEMI_TRANSPARENT_ALPHA = 0.5f;

    /**
     * aTextureCoord is a vec4 fed with two floats, so GL fills z=0 and w=1. A SurfaceTexture
     * matrix's translation therefore takes effect before .xy is kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * sampler2D samples GL_TEXTURE_2D textures only, so this shader is paired with that target.
     */
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Bitmap textures hold premultiplied alpha, so every channel is scaled.
    private static final String FRAGMENT_SHADER_2DI =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord) * " + SEMI_TRANSPARENT_ALPHA + ";\n" +
            "}\n";

    /**
     * The extension directive must come before any other code. samplerExternalOES is what lets
     * texture2D read an OES texture fed by a SurfaceTexture.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    private final int mTextureTarget;

    public Texture2dProgram(ProgramType programType) {
        String fragmentShader;
        // TEXTURE_2D and TEXTURE_2DI share a target and differ only in the fragment shader's
        // scaling of the color.
        switch (programType) {
            case TEXTURE_2D:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_2D;
                break;
            case TEXTURE_2DI:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_2DI;
                break;
            case TEXTURE_EXT:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                fragmentShader = FRAGMENT_SHADER_EXT;
                break;
            default:
                throw new RuntimeException("Unhandled type " + programType);
        }
        // createProgram returns 0 on any compile or link failure, which is turned into an
        // exception here.
        mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }

        // Locations are looked up once. checkLocation throws if any name is not an active variable
        // of the linked program.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        GlUtil.checkLocation(maPositionLoc, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        GlUtil.checkLocation(maTextureCoordLoc, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        GlUtil.checkLocation(muTexMatrixLoc, "uTexMatrix");
    }

    /**
     * Needs the context the program was made in to be current.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        // -1 marks the program as deleted.
        mProgramHandle = -1;
    }

    /**
     * Creates a texture of this program's target, with linear filtering and edge clamping.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        // The new texture is left bound to the target on the active unit. For external OES
        // textures GL allows only LINEAR or NEAREST filtering and CLAMP_TO_EDGE wrapping, which
        // these settings satisfy.
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");

        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return texId;
    }

    /**
     * Draws a shape with the texture.
     *
     * @param mvpMatrix      4x4 model/view/projection matrix
     * @param vertexBuffer   vertex coordinates
     * @param texMatrix      4x4 texture transform (a SurfaceTexture's, or identity)
     * @param texBuffer      texture coordinates
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex,
                     int vertexCount, int coordsPerVertex, int vertexStride,
                     float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        // Any error left by earlier calls surfaces here and is not blamed on this draw.
        GlUtil.checkGlError("draw start");

        GLES20.glUseProgram(mProgramHandle);
        // The sampler uniform sTexture is never set, so it keeps its default value of 0, which
        // selects unit 0, the unit bound here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);

        // false means no transpose: android.opengl.Matrix arrays are already column-major, as GL
        // expects.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Positions use coordsPerVertex floats; with 2 of them GL supplies z=0 and w=1. Texture
        // coordinates are always read as two floats.
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2,
                GLES20.GL_FLOAT, false, texStride, texBuffer);

        // Image overlays keep their transparency over the frame beneath.
        boolean blend = mTextureTarget == GLES20.GL_TEXTURE_2D;
        // GL_ONE with ONE_MINUS_SRC_ALPHA blends premultiplied color as src + dst x (1 - srcA).
        // For TEXTURE_2DI, an opaque white texel scaled to (0.5,0.5,0.5,0.5) gives 0.5 + dst x
        // 0.5, an even mix. Camera frames on the OES target are drawn without blending and
        // overwrite what lies beneath.
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Four vertices as a strip form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GlUtil.checkGlError("glDrawArrays");
        // Blending is switched off again so that later unblended draws, such as camera frames,
        // overwrite.
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Draw leaves the attributes disabled and the texture and program unbound, so the next
        // draw with any program starts from that state.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
