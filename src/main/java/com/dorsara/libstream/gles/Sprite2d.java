/*
 * Places a Drawable2d in the units of a projection. The model matrix is a translation to the
 * position times a scale by the size; draw multiplies it by the caller's projection and draws with
 * the sprite's texture and an identity texture matrix. With the RECTANGLE prefab, a unit square
 * centred on the origin, the scale is the size in units and the position is the centre. For
 * example, position (100,50) with scale (200,80) covers x 0..200 and y 10..90.
 */
package com.dorsara.libstream.gles;

import android.opengl.Matrix;

/**
 * A textured shape with a position (its centre) and a size, in the units of the projection passed
 * to draw().
 */
public class Sprite2d {
    private final Drawable2d mDrawable;
    private int mTextureId = -1;
    private float mPosX, mPosY;
    private float mScaleX = 1f, mScaleY = 1f;

    private final float[] mModelMatrix = new float[16];
    private final float[] mScratchMatrix = new float[16];

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    private float[] getModelViewMatrix() {
        Matrix.setIdentityM(mModelMatrix, 0);
        // translateM and scaleM post-multiply, so vertices are scaled first and then moved. This
        // keeps the position at the sprite's centre.
        Matrix.translateM(mModelMatrix, 0, mPosX, mPosY, 0.0f);
        Matrix.scaleM(mModelMatrix, 0, mScaleX, mScaleY, 1.0f);
        return mModelMatrix;
    }

    /**
     * @param projectionMatrix maps this sprite's units to clip space
     */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        // projection x model applies the model first. The result goes into a reused scratch array,
        // so each draw overwrites the previous MVP.
        Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, getModelViewMatrix(), 0);
        program.draw(mScratchMatrix, mDrawable.getVertexArray(), 0,
                mDrawable.getVertexCount(), mDrawable.getCoordsPerVertex(),
                mDrawable.getVertexStride(), GlUtil.IDENTITY_MATRIX, mDrawable.getTexCoordArray(),
                mTextureId, mDrawable.getTexCoordStride());
    }
}
