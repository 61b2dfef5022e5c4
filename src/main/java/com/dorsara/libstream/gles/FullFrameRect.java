/*
 * Pairs the full clip-space quad with a Texture2dProgram to draw a texture across the whole
 * viewport. The public drawFrame uses the identity MVP; the package-level overload lets a subclass
 * pass its own transform. The texture matrix, typically a SurfaceTexture's, goes through
 * unchanged. release drops the program and deletes it only when asked.
 */
package com.dorsara.libstream.gles;

/**
 * Draws a texture over the whole viewport.
 */
public class FullFrameRect {
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    private Texture2dProgram mProgram;

    /**
     * Takes ownership of the program.
     */
    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup false when the EGL context is already gone, so only references drop
     */
    public void release(boolean doEglCleanup) {
        // Nulling the program makes a repeated release a no-op. createTextureObject and drawFrame
        // need the program, so they must not be called afterwards.
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    /**
     * The texture's target follows the program's type: an external OES texture for TEXTURE_EXT,
     * otherwise GL_TEXTURE_2D.
     */
    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        drawFrame(GlUtil.IDENTITY_MATRIX, textureId, texMatrix);
    }

    void drawFrame(float[] mvpMatrix, int textureId, float[] texMatrix) {
        mProgram.draw(mvpMatrix, mRectDrawable.getVertexArray(), 0,
                mRectDrawable.getVertexCount(), mRectDrawable.getCoordsPerVertex(),
                mRectDrawable.getVertexStride(),
                texMatrix, mRectDrawable.getTexCoordArray(), textureId,
                mRectDrawable.getTexCoordStride());
    }
}
