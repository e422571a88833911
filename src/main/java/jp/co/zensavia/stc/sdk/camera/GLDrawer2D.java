package jp.co.zensavia.stc.sdk.camera;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

import jp.co.zensavia.stc.sdk.CameraImplBase;
import jp.co.zensavia.stc.sdk.DrawerBase;

/**
 * Draws the camera's external OES texture as one quad over the whole viewport: uMVP is the matrix
 * from setMatrix turned by setRotation, uTexMatrix the one given to each draw. Made and used with
 * the same GL context (or one sharing with it) current. The viewport, the framebuffer binding and
 * the clear are left to the caller.
 */
public class GLDrawer2D extends DrawerBase {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVP;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTex;\n" +
            "void main() {\n" +
            "    gl_Position = uMVP * aPosition;\n" +
            "    vTex = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTex;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTex);\n" +
            "}\n";
    /**
     * Triangle-strip corners (x, y): bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    private static final float[] TEX_COORDS = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

    private final float[] mMvpMatrix = new float[16];
    private final float[] mDrawMatrix = new float[16];
    private int mRotation = 0;
    private final int mProgram;
    private final int[] mBuffers = new int[2];
    private final int muMVP;
    private final int muTexMatrix;
    private final int maPosition;
    private final int maTexCoord;

    public GLDrawer2D() {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Matrix.setIdentityM(mDrawMatrix, 0);
        mProgram = Renderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mBuffers[0] = GLES20Utils.createBuffer(VERTICES);
        mBuffers[1] = GLES20Utils.createBuffer(TEX_COORDS);
        muMVP = GLES20.glGetUniformLocation(mProgram, "uMVP");
        muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
    }

    /**
     * Makes the texture a SurfaceTexture renders into; needs a current GL context.
     */
    public static int initTex() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20Utils.setupSampler(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        return tex[0];
    }

    @Override
    public void setMatrix(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, mMvpMatrix, 0, 16);
        updateDrawMatrix();
    }

    /**
     * Turns the output by ordinal × 90° about the view's centre; ROTATION_0 leaves it as it is.
     */
    @Override
    public void setRotation(CameraImplBase.CameraRotation rotation) {
        mRotation = rotation.ordinal() * 90;
        updateDrawMatrix();
    }

    private void updateDrawMatrix() {
        System.arraycopy(mMvpMatrix, 0, mDrawMatrix, 0, 16);
        Matrix.rotateM(mDrawMatrix, 0, mRotation, 0f, 0f, 1f);
    }

    @Override
    public void draw(int texId, float[] texMatrix, GL10 gl) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glUniformMatrix4fv(muMVP, 1, false, mDrawMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(maPosition);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1]);
        GLES20.glVertexAttribPointer(maTexCoord, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(maTexCoord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(maPosition);
        GLES20.glDisableVertexAttribArray(maTexCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * GL calls without a current context do nothing, so this does not throw on a thread without
     * one (the objects then stay until their context goes).
     */
    @Override
    public void release() {
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDeleteBuffers(2, mBuffers, 0);
    }
}
