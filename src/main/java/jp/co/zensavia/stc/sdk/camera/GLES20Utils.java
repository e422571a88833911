/*
 * OpenGL ES 2.0 helpers that set texture sampling parameters and copy float arrays into vertex
 * buffer objects. Float arrays are first wrapped in a direct native-order buffer; createBuffer
 * generates a buffer name and hands the data to updateBufferData. All calls act on the GL context
 * current on the calling thread.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GLES20Utils {
    /**
     * Float.SIZE is 32 bits, and shifting right by 3 gives 4 bytes per float.
     */
    private static final int FLOAT_SIZE_BYTES = Float.SIZE >> 3;

    public static void setupSampler(final int target, final int magFilter, final int minFilter) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        // Texture coordinates are clamped to the edge on both axes.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static FloatBuffer toFloatBuffer(final float[] values) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Resetting the position to 0 lets the upload start at the first value.
        buffer.put(values).position(0);

        return buffer;
    }

    public static int createBuffer(final float[] arrayValues) {
        return createBuffer(toFloatBuffer(arrayValues));
    }

    public static int createBuffer(final FloatBuffer values) {
        final int buffers[] = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        updateBufferData(buffers[0], values);

        return buffers[0];
    }

    public static void updateBufferData(final int dstBuffer, final float[] values) {
        updateBufferData(dstBuffer, toFloatBuffer(values));
    }

    public static void updateBufferData(final int dstBuffer, final FloatBuffer values) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, dstBuffer);
        // The size comes from the capacity, so the whole buffer is uploaded; the array-buffer
        // binding is reset to 0 afterwards.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, values.capacity() * FLOAT_SIZE_BYTES, values, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
