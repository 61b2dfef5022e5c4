/*
 * Holds, in direct native-order float buffers, the four 2D vertices and matching texture
 * coordinates of one of two prefab quads, together with the counts and byte strides that a
 * Texture2dProgram.draw call needs. Both shapes list their vertices bottom-left, bottom-right,
 * top-left, top-right. Drawn as a four-vertex triangle strip, that order covers the quad with two
 * triangles. The buffers are built once per instance and handed out through getters.
 */
package com.dorsara.libstream.gles;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a flat shape.
 */
public class Drawable2d {
    private static final int SIZEOF_FLOAT = 4;

    /**
     * A unit square centred on the origin, to be placed and sized by a Sprite2d. Its texture rows
     * run top-down, so a bitmap texture shows upright in a y-up projection.
     */
    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f,   // bottom left
             0.5f, -0.5f,   // bottom right
            -0.5f,  0.5f,   // top left
             0.5f,  0.5f,   // top right
    };
    /**
     * Each pair belongs to the vertex at the same index: v is 1 at the two bottom vertices and 0
     * at the two top ones.
     */
    private static final float[] RECTANGLE_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * The whole clip space, for full-frame blits; texture coordinates as GL has them, to be
     * turned by the SurfaceTexture's matrix.
     */
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
             1.0f, -1.0f,
            -1.0f,  1.0f,
             1.0f,  1.0f,
    };
    /**
     * These follow the vertices one to one, so clip corner (-1,-1) samples texture corner (0,0),
     * and any flip is left to the texture matrix.
     */
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    public enum Prefab {
        RECTANGLE, FULL_RECTANGLE
    }

    private final FloatBuffer mVertexArray;
    private final FloatBuffer mTexCoordArray;
    private final int mVertexCount;
    private final int mCoordsPerVertex;
    private final int mVertexStride;
    private final int mTexCoordStride;

    public Drawable2d(Prefab shape) {
        switch (shape) {
            case RECTANGLE:
                // createFloatBuffer leaves each buffer at position 0, which is where the attribute
                // pointer starts reading.
                mVertexArray = GlUtil.createFloatBuffer(RECTANGLE_COORDS);
                mTexCoordArray = GlUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);
                break;
            case FULL_RECTANGLE:
                mVertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
                mTexCoordArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
                break;
            default:
                // A Prefab value added without a case here fails at construction.
                throw new IllegalArgumentException("Unknown shape " + shape);
        }
        // Both prefabs are flat four-vertex shapes, so these values are fixed: 2 floats x 4 bytes
        // = 8 bytes from one vertex to the next, for positions and texture coordinates alike.
        mCoordsPerVertex = 2;
        mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
        mVertexCount = 4;
        mTexCoordStride = 2 * SIZEOF_FLOAT;
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public int getVertexCount() {
        return mVertexCount;
    }

    public int getVertexStride() {
        return mVertexStride;
    }

    public int getTexCoordStride() {
        return mTexCoordStride;
    }

    public int getCoordsPerVertex() {
        return mCoordsPerVertex;
    }
}
