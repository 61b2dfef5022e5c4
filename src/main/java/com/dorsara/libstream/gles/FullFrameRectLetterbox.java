/*
 * Extends FullFrameRect by building its own MVP for every draw and handing it to the inherited
 * drawFrame. The MVP combines an optional horizontal mirror, a rotation about the Z axis, and a
 * scale along one of the quad's own axes. For example, drawFrameY with scale 0.75 and no rotation
 * covers y from -0.75 to 0.75 at full width, leaving bands above and below. The same 16-float
 * array is overwritten on each draw.
 */
package com.dorsara.libstream.gles;

import android.opengl.Matrix;

/**
 * Draws a texture over the viewport, rotated, optionally mirrored, and shrunk or stretched along
 * one axis of the quad (letterbox, pillarbox and horizon crops).
 */
public class FullFrameRectLetterbox extends FullFrameRect {
    private final float[] mMvpMatrix = new float[16];

    /**
     * Takes ownership of the program.
     */
    public FullFrameRectLetterbox(Texture2dProgram program) {
        super(program);
    }

    /**
     * The quad is scaled by scale along its own X axis, then rotated by rotationDeg.
     */
    public void drawFrameX(boolean mirror, int textureId, float[] texMatrix, int rotationDeg, float scale) {
        // Because the scale is applied before the rotation, a 90-degree rotation turns this X
        // shrink into a vertical one on screen.
        draw(mirror, textureId, texMatrix, rotationDeg, scale, 1f);
    }

    /**
     * The quad is scaled by scale along its own Y axis, then rotated by rotationDeg.
     */
    public void drawFrameY(boolean mirror, int textureId, float[] texMatrix, int rotationDeg, float scale) {
        draw(mirror, textureId, texMatrix, rotationDeg, 1f, scale);
    }

    private void draw(boolean mirror, int textureId, float[] texMatrix, int rotationDeg,
                      float scaleX, float scaleY) {
        // mvp = mirror * rotation * scale: the mirror flips the output horizontally whatever the
        // rotation is.
        Matrix.setIdentityM(mMvpMatrix, 0);
        // scaleM and rotateM post-multiply, so vertices receive these operations in reverse order:
        // first the scale, then the rotation, then the mirror.
        if (mirror) {
            Matrix.scaleM(mMvpMatrix, 0, -1f, 1f, 1f);
        }
        if (rotationDeg != 0) {
            Matrix.rotateM(mMvpMatrix, 0, rotationDeg, 0f, 0f, 1f);
        }
        Matrix.scaleM(mMvpMatrix, 0, scaleX, scaleY, 1f);
        drawFrame(mMvpMatrix, textureId, texMatrix);
    }
}
