package jp.co.zensavia.stc.sdk;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera texture into whatever surface and viewport are current. The camera
 * implementations make one in makeDrawer, with the encoder's EGL surface current.
 */
public abstract class DrawerBase {
    /**
     * Copies the 16 floats from offset; the caller may change its array afterwards.
     */
    public abstract void setMatrix(float[] matrix, int offset);

    /**
     * gl may be null; only the current GLES20 context is used.
     */
    public abstract void draw(int texId, float[] texMatrix, GL10 gl);

    public abstract void release();

    public void setRotation(CameraImplBase.CameraRotation rotation) {
    }
}
