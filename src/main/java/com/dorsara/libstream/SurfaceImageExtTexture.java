package com.dorsara.libstream;

import com.dorsara.libstream.gles.Drawable2d;
import com.dorsara.libstream.gles.Sprite2d;
import com.dorsara.libstream.gles.Texture2dProgram;

/**
 * Wraps an external texture drawn as a textured rectangle, using the width and height given at
 * construction as the source size.
 */
public class SurfaceImageExtTexture extends SurfaceImageBase {
    private final int mTextureWidth;
    private final int mTextureHeight;

    public SurfaceImageExtTexture(int width, int height) {
        mTextureWidth = width;
        mTextureHeight = height;
    }

    public int createExtTexture() {
        if (mTextureId >= 0) {
            mRectDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
            mSprite = new Sprite2d(mRectDrawable);
            mImageTp = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            mTextureId = mImageTp.createTextureObject();
            mSprite.setTexture(mTextureId);
        }
        return mTextureId;
    }

    @Override
    public void draw(int framebufferWidth, int framebufferHeight,
                     float transformX, float transformY, boolean sendTransformMatrix, int rotation) {
        // The stored texture size is passed as the source size; rotation is not used by this draw.
        draw(framebufferWidth, framebufferHeight,
                transformX, transformY,
                mTextureWidth, mTextureHeight,
                sendTransformMatrix);
    }

    @Override
    public void release() {
        // Deletion is skipped when the texture id is negative.
        if (mTextureId >= 0) {
            deleteTexture();
        }
    }
}
