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
        // -1 means no texture yet, as in the other overlay images
        mTextureId = -1;
    }

    public int createExtTexture() {
        if (mTextureId < 0) {
            mRectDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
            mSprite = new Sprite2d(mRectDrawable);
            mImageTp = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            mTextureId = mImageTp.createTextureObject();
            mSprite.setTexture(mTextureId);
        }
        return mTextureId;
    }

    @Override
    public void draw(int width, int height,
                     float horizontal, float vertical, boolean mirror, int flags) {
        // The stored texture size is passed as the source size; flags are not used by this draw.
        draw(width, height,
                horizontal, vertical,
                mTextureWidth, mTextureHeight,
                mirror);
    }

    @Override
    public void release() {
        // Deletion is skipped when the texture id is negative.
        if (mTextureId >= 0) {
            deleteTexture();
        }
    }
}
