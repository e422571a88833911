package jp.co.zensavia.stc.sdk;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL14 GLES2 context that shares its objects (the camera texture) with sharedContext, and the
 * window surfaces made on it. isRecordable asks for EGL_RECORDABLE_ANDROID, which a MediaCodec
 * input surface needs.
 */
public class EGLBase {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLDisplay mEglDisplay;
    private final EGLConfig mEglConfig;
    private final EGLContext mEglContext;

    public EGLBase(EGLContext sharedContext, boolean withDepthBuffer, boolean isRecordable) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        // Without isRecordable the list ends at the EGL_NONE put in its place.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                isRecordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
        mEglConfig = configs[0];
        int[] ctxAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, sharedContext, ctxAttribs, 0);
    }

    /**
     * surface is an android.view.Surface (or SurfaceTexture), e.g. MediaCodec's input surface.
     */
    public EglSurface createFromSurface(Object surface) {
        int[] attribs = { EGL14.EGL_NONE };
        return new EglSurface(EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, attribs, 0));
    }

    /**
     * Unbinds the context only if it is current on this thread, so another thread's context (the
     * preview's) stays bound. A context still current elsewhere is destroyed once it is released.
     */
    public void release() {
        if (mEglContext.equals(EGL14.eglGetCurrentContext())) {
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
    }

    public class EglSurface {
        private final EGLSurface mEglSurface;

        EglSurface(EGLSurface eglSurface) {
            mEglSurface = eglSurface;
        }

        public void makeCurrent() {
            EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        }

        public void swap() {
            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        }

        public void release() {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
        }
    }
}
