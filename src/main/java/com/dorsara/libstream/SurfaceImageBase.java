/*
 * Sizes, places and draws a textured rectangle overlay on a GL surface measured in pixels. Setters
 * store scale, position and flags; the protected draw turns them, the view fractions and the
 * picture size into a sprite size and position, then draws under an orthographic matrix.
 * Subclasses create texture, program and sprite, pass their picture size to that draw and free GL
 * objects through deleteTexture.
 */
package com.dorsara.libstream;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorsara.libstream.gles.Drawable2d;
import com.dorsara.libstream.gles.Sprite2d;
import com.dorsara.libstream.gles.Texture2dProgram;

abstract class SurfaceImageBase {
    protected float mScale;
    protected StreamerGLBuilder.OverlayScale.ScaleMode mScaleMode;
    /**
     * Replaces mScale only in KEEP_ORIGIN_SIZE mode, and only when it differs from 1 by more than
     * 0.01.
     */
    protected float mWebScale = 1.f;

    protected float mPosX;
    protected float mPosY;
    protected StreamerGLBuilder.OverlayScale.PosMode mPosMode;

    protected int mTextureId;
    protected int mFlags;
    protected Drawable2d mRectDrawable;
    protected Texture2dProgram mImageTp;
    protected Sprite2d mSprite;

    public abstract void draw(int width, int height, float horizontal, float vertical, boolean mirror, int flags);
    public abstract void release();

    public void setSize(float scale, StreamerGLBuilder.OverlayScale.ScaleMode mode) {
        mScale = scale;
        mScaleMode = mode;
    }
    public void setPos(float x, float y, StreamerGLBuilder.OverlayScale.PosMode mode) {
        mPosX = x;
        mPosY = y;
        mPosMode = mode;
    }
    public void setFlags(int flags) {
        mFlags = flags;
    }
    public int getFlags() {
        return mFlags;
    }
    public void draw(int width, int height) {
        // The stored flags (semi-transparency) go with the draw.
        draw(width, height, 1.f, 1.f, false, mFlags);
    }

    /**
     * horizontal and vertical are the fractions of width and height forming the view, centred on
     * the surface, that the picture is fitted into.
     */
    protected void draw(int width, int height, float horizontal, float vertical, int pictureWidth, int pictureHeight, boolean mirror) {
        int viewWidth = Math.round(horizontal * width);
        int viewHeight = Math.round(vertical * height);
        float ratio = (float)pictureWidth / (float)pictureHeight;

        float drawnHeight = 0;
        float scale;
        // Example: 1280x720 surface, full view, 200x100 picture, SCREEN_FIT, scale 0.1: ratio 2,
        // min(640, 720) = 640, so the picture becomes 128x64.
        switch (mScaleMode) {
            case SCREEN_FIT:
                drawnHeight = Math.min(viewWidth / ratio, viewHeight);
                scale = mScale;
                break;
            case SCREEN_FILL:
                drawnHeight = Math.max(viewWidth / ratio, viewHeight);
                scale = mScale;
                break;
            case KEEP_ORIGIN_SIZE:
            default:
                if (mWebScale < 0.99 || mWebScale > 1.01) {
                    scale = mWebScale;
                } else
                    scale = mScale;
                drawnHeight = (float) pictureHeight;
                break;
        }
        float picHeight = drawnHeight * scale;
        float picWidth = ratio * picHeight;

        float posX; float posY;
        switch (mPosMode) {
            case RELATIVE:
                // dx and dy pick the anchored edge: with mPosX -0.05, width 1280 and picWidth 128,
                // posX = 0.95 × 1280 − 64 = 1152, so negative values count from the right edge.
                float dx = (mPosX < 0) ? -0.5f : 0.5f;
                float dy = (mPosY < 0) ? -0.5f : 0.5f;
                posX = (horizontal * (mPosX - dx) + 0.5f) * width + picWidth * dx;
                posY = (vertical * (mPosY - dy) + 0.5f) * height + picHeight * dy;
                break;
            case NORMALIZED:
                // With a full view this reduces to (width − picWidth) × mPosX + picWidth / 2, so 0
                // gives picWidth / 2 and 1 gives width − picWidth / 2.
                posX = 0.5f * width + viewWidth * ((viewWidth - picWidth) * mPosX / viewWidth - 0.5f) + 0.5f * picWidth;
                posY = 0.5f * height + viewHeight * ((viewHeight - picHeight) * mPosY / viewHeight - 0.5f) + 0.5f * picHeight;
                break;
            case ABSOLUTE:
            default:
                posX = mPosX;
                posY = mPosY;
                break;
        }
        mSprite.setPosition(posX, posY);
        mSprite.setScale(picWidth, picHeight);

        float[] mvpMatrix = new float[16];
// 0 to width/height of view
        Matrix.orthoM(mvpMatrix,0, 0, width, 0, height, -1, 1);
        // Translating by width then scaling x by −1 maps x to width − x, flipping the overlay
        // horizontally.
        if (mirror) {
            Matrix.translateM(mvpMatrix, 0, width, 0.0f, 0.0f);
            Matrix.scaleM(mvpMatrix, 0, -1, 1, 1);
        }
        mSprite.draw(mImageTp, mvpMatrix);
    }

    /**
     * Needs mImageTp and mSprite non-null and the GL context current; clearing mSprite lets
     * SurfaceImageBitmap rebuild its GL objects on a later draw.
     */
    protected void deleteTexture() {
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        mImageTp.release();
        mSprite.setTexture(-1);
        mTextureId = -1;
        mImageTp = null;
        mSprite = null;
        mRectDrawable = null;
    }

}
