/*
 * Draws a Bitmap as an overlay through the sizing and placing in SurfaceImageBase. setImage only
 * stores the bitmap and either marks a re-upload or frees the GL texture; GL work waits for draw,
 * which creates sprite, program and texture on first use and re-uploads into the same texture when
 * marked.
 */
package com.dorsara.libstream;

import android.graphics.Bitmap;

import com.dorsara.libstream.gles.Drawable2d;
import com.dorsara.libstream.gles.GlUtil;
import com.dorsara.libstream.gles.Sprite2d;
import com.dorsara.libstream.gles.Texture2dProgram;

/**
 * Draws a bitmap image onto the OpenGL ES surface.
 */
public class SurfaceImageBitmap extends SurfaceImageBase {
    private Bitmap mBitmap;
    /**
     * Caller-supplied string stored with the bitmap and handed back by getHash.
     */
    private String mHash;
    private boolean mUpdateTexture;

    /**
     * Defaults: scale 0.1 and position −0.05 on both axes; -1 marks that no texture exists yet.
     */
    public SurfaceImageBitmap() {
        mScale = 0.1f;
        mPosX = -0.05f;
        mPosY = -0.05f;
        mTextureId = -1;
        mFlags = StreamerGLBuilder.OverlayConfig.DEFAULT_FLAGS;
    }

    public void release() {
        setImage(null);
    }

    public void setImage(Bitmap bitmap) {
        setImage(bitmap, null);
    }

    public void setImage(Bitmap bitmap, String hash) {
        mBitmap = bitmap;
        mHash = hash;
        // With no texture yet only the bitmap is stored, since draw creates the texture from it; a
        // null bitmap frees the texture, so the next draw finds mSprite null and returns until a
        // new bitmap is set.
        if (mTextureId >= 0) {
            if (mBitmap == null) {
                deleteTexture();
                mUpdateTexture = false;
            } else {
                mUpdateTexture = true;
            }
        }
    }
    public void updateHash(String hash) { mHash = hash; }
    public String getHash() {return mHash; }

    public void draw(int width, int height, float horizontal, float vertical, boolean mirror, int flags) {
        // GL objects are created lazily on the first draw with a bitmap. The program type follows
        // flags only at creation.
        if (mSprite == null) {
            if (mBitmap == null)
                return;
            mRectDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
            mSprite = new Sprite2d(mRectDrawable);
            if ((flags & StreamerGLBuilder.OverlayConfig.SEMI_TRANSPARENT) != 0)
                mImageTp = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2DI);
            else
                mImageTp = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);

            mTextureId = GlUtil.createImageTexture(mBitmap);
            mSprite.setTexture(mTextureId);
        }
        // Re-uploads into the existing texture id, so the sprite keeps the same texture binding.
        if (mUpdateTexture) {
            GlUtil.updateImageTexture(mBitmap, mTextureId);
            mUpdateTexture = false;
        }
        int pictureWidth = mBitmap.getWidth();
        int pictureHeight = mBitmap.getHeight();
        draw(width, height, horizontal, vertical, pictureWidth, pictureHeight, mirror);
    }
}
