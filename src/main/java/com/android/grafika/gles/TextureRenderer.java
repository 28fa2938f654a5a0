/*
 * Holds a full-viewport quad and its texture coordinates in direct buffers built once. draw passes
 * them to the program on each frame. createTexture and draw need the program's context to be
 * current, and release drops the program.
 */
package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public final class TextureRenderer {

    /**
     * The four corners come in strip order: bottom-left, bottom-right, top-left, top-right. Two
     * triangles cover clip space from -1 to 1.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * These are the texture coordinates for the same corners, from 0 to 1, before the texture
     * matrix changes them.
     */
    private static final float[] QUAD_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertices = floatBuffer(QUAD);
    private final FloatBuffer texCoords = floatBuffer(QUAD_TEX);
    private Texture2dProgram program;

    public TextureRenderer(Texture2dProgram program) {
        this.program = program;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A float takes 4 bytes. The buffer is direct and in native order because GL reads it from
        // native memory. position(0) rewinds it after the put.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTexture() {
        return program.createTextureObject();
    }

    public void draw(int textureId, float[] texMatrix) {
        // 8 floats / 2 per vertex = 4 vertices.
        program.draw(textureId, texMatrix, vertices, texCoords, QUAD.length / 2);
    }

    /**
     * With doEglCleanup the GL program is deleted too; pass false when the EGL context is going
     * away anyway.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}
