/*
 * Renders a camera preview on a GL surface and feeds the same camera texture to an encoder. It
 * also reads back a small copy of the frame as a bitmap. changeDeviceChecker picks a camera
 * backend from the device checker's recommended API, opens it and registers this object as its
 * ready and frame listener. Each onFrameAvailable sets flags, requests a render and encodes the
 * texture; onDrawFrame then updates the texture and draws it. onDrawFrame waits until the backend
 * reports it is initialized and onDeviceReady has set mCameraReady, then calls setConfig to fit
 * the viewport. mLock serialises viewport changes, drawing and framebuffer readback, which share
 * the drawer and GL state.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.zensavia.stc.sdk.CameraImplBase;
import jp.co.zensavia.stc.sdk.CameraRenderer;
import jp.co.zensavia.stc.sdk.DrawerBase;

/**
 * Acts as the GL renderer, the public camera API, the backend's ready listener and the
 * SurfaceTexture frame listener, so backend callbacks and GL callbacks meet in the same fields.
 */
public class Renderer implements GLSurfaceView.Renderer, StcCameraImplement, ReadyListener, SurfaceTexture.OnFrameAvailableListener{

    private static final String TAG = "Renderer";

    private Activity mActivity = null;

    /**
     * Texture handed to the active backend and drawn each frame; every backend branch sets it to
     * mCameraTextureID.
     */
    private int mTextureID = -1;
    private int mCameraTextureID = -1;
    private int mImageTextureID = -1;
    /**
     * Set to identity in the constructor, then shared by reference with the drawer and with the
     * fit calculation in setConfig.
     */
    private final float[] mMvpMatrix = new float[16];

    /**
     * Backends are cached per API and reused when the checker selects the same API again; mCamera
     * points at whichever one is active.
     */
    private CameraImplement mCamera1 = null;
    private CameraImplement mCamera2 = null;
    private CameraImplement mCameraRemote = null;
    private UVCCameraImpl mCameraUvc = null;
    private CameraImplement mCamera = null;

    private DrawerBase mDrawer;

    /**
     * Stays false until the backend reports initialized and setConfig has run; preview setters
     * reset it so the next onDrawFrame applies the new layout again.
     */
    private boolean mConfigured = false;

    private StcCameraProxy mProxy = null;
    /**
     * Remembers a registration request, so a UVC instance created later is registered at creation.
     */
    private boolean mRegistUVC = false;

    /**
     * Offset of the preview area inside the visible display frame; mPreviewY is measured from the
     * top, as traced in setConfig.
     */
    private int mPreviewX = 0;
    private int mPreviewY = 0;
    private Size mViewSize;
    private Point mDisplaySize;
    private int mViewPosX;
    private int mViewPosY;

    private EGLContext mEGLContext = null;
    private int mPreviewMode = 0;
    private Size mStcSize = new Size(0,0);

    /**
     * Guards the drawer, the viewport and the capture framebuffer across setConfig, onDrawFrame
     * and createBitmap.
     */
    private Object mLock = new Object();

    /**
     * Set by onDeviceReady and cleared when restartIfNeed reopens the camera; setConfig does
     * nothing while it is false.
     */
    private boolean mCameraReady = false;         //camera ready flag

    private DeviceCheckerBase mDeviceChk = null;
    private int mDevAPI = 0;


    private int mTexName;
    private int mFboId;
    private int mRboId;     // rendering buffer.

    /**
     * Texture transform returned by the backend's updateTexture; the last value is kept and reused
     * by both screen drawing and capture.
     */
    private float[] stMtx = new float[16];
    /**
     * Set when a new frame or a refresh command arrives, and consumed by onDrawFrame, which then
     * pulls the frame into the texture.
     */
    private boolean requesrUpdateTex = false;
    private int mCameraFace = 0;
    /**
     * Once set, onDrawFrame draws only when requesrUpdateTex is also set; it is set by incoming
     * frames and by a change of camera facing.
     */
    private boolean mFrameWait = false;

    private DeviceCheckerBase.DeviceSupportEncodeType mEncType = DeviceCheckerBase.DeviceSupportEncodeType.Auto;


    private long mPreTime = 0;
    /**
     * 240x135 is the size of the readback framebuffer built in onSurfaceCreated and of each bitmap
     * from sendCaptureImage.
     */
    private boolean mCapSend = true;
    private int mCapSendWidth = 240;
    private int mCapSendHeight = 135;

    private long mBRLogStartTm = 0;

    /**
     * Readback buffers are allocated on first use at the capture size and reused; mbBuffer is the
     * exception and is reallocated on each capture.
     */
    private short[] msBuffer = null;
    ByteBuffer mbBuffer = null;
    int mPixelsBuffer[] = null;
    Bitmap mBitmap = null;
    Bitmap mBitmapDest = null;

    /**
     * Passed to the draw calculation in setConfig; set for the remote and UVC backends and cleared
     * for the others.
     */
    private boolean mZoomFitMode = false;

    /**
     * Starts a background thread and sets the defaults: a 1920x1080 size for both the camera
     * target and the user preview area, and 30 fps.
     */
    public Renderer(Activity activity, StcCameraProxy proxy, DeviceCheckerBase deviceChecker) {
        mActivity = activity;
        mProxy = proxy;
        mDeviceChk = deviceChecker;

        mBackgroundThread = new HandlerThread("BackgroundThreadJpeg");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());


        mStcSize = new Size(1920, 1080);

        mPreviewSizeUser = new Size(mStcSize.getWidth(), mStcSize.getHeight());
        mPreviewFramerate = 30.0;
        mLastFrameTime=SystemClock.elapsedRealtime();

        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    @Override
    public void setEncoderConfig(int level, int configId, int value){
        // Reads the backend's config for the level, changes one field and writes it back; for
        // example configId 1 with value 5 stores 5000 and configId 2 with value 3 stores 300.
        // Other ids write the config back unchanged. Needs an active backend.
        CameraImplBase.EncoderConfig cfg = mCamera.getEncoderConfig(level);

        switch (configId) {
            case 1:
                cfg.mBrKeyInt = value * 1000;
                break;
            case 3:
                cfg.mKeyAuto = value;
                break;
            case 2:
                cfg.mBrLockInt = value * 100;
                break;
            case 4:
                cfg.mKeyInt = value;
                break;
        }
        mCamera.setEncoderConfig(level, cfg);
    }

    @Override
    public DeviceCheckerBase getDeviceChecker() {
        return mDeviceChk;
    }

    @Override
    public void changeDeviceChecker(DeviceCheckerBase devchecker) {

        // The current backend is closed before any new selection, so after a failed selection no
        // camera stays open.
        stopCameraCapture();


        this.mDeviceChk = devchecker;
        Log.i(TAG, String.format("== Camera/Encoder Select.. Checker:%s", mDeviceChk));
        putLog("== Camera/Encoder Select..");
        // Auto is resolved from the checker only once; after that the stored type holds until
        // setEncodeType changes it.
        if(mEncType == DeviceCheckerBase.DeviceSupportEncodeType.Auto)
            mEncType = mDeviceChk.getEncodeType();
        // 2: HEVC, 3: AVC
        int ecnoderType = mEncType == DeviceCheckerBase.DeviceSupportEncodeType.HEVC ? CameraImplBase.ENCODE_TYPE_HEVC : CameraImplBase.ENCODE_TYPE_AVC;
        Log.i(TAG, String.format(" Encoder:%s selected.", ecnoderType == CameraImplBase.ENCODE_TYPE_HEVC ? "HEVC" : "AVC"));
        putLog(String.format(" Encoder:%s selected.", ecnoderType == CameraImplBase.ENCODE_TYPE_HEVC ? "HEVC" : "AVC"));
        // Captured on the first call, which onSurfaceCreated makes on the GL thread, so backends
        // share the renderer's context.
        if(mEGLContext == null) {
            mEGLContext = EGL14.eglGetCurrentContext();
        }

        // Detaching the old backend first keeps its ready callbacks from reaching this renderer
        // after the switch.
        if(mCamera != null){
            mCamera.setReadyListener(null);
        }

        mZoomFitMode = false;

        // Each known API value reuses or creates its backend around the same camera texture. Any
        // other value returns with the old camera closed and detached, and mCamera is left
        // unchanged.
        mDevAPI = mDeviceChk.getRecommendCameraAPI();
        if (mDevAPI == 2) {
            mTextureID = mCameraTextureID;
            if(mCamera2 == null) {
                mCamera2 = new Camera2Impl(mActivity, mTextureID, mProxy, ecnoderType, mDeviceChk, mEGLContext);
            }
            mCamera = mCamera2;
        } else if (mDevAPI == 1) {
            mTextureID = mCameraTextureID;
            if(mCamera1 == null) {
                mCamera1 = new Camera1Impl(mActivity, mTextureID, mProxy, ecnoderType, mDeviceChk, mEGLContext);
            }
            mCamera = mCamera1;
        } else if (mDevAPI == 3) {
            mTextureID = mCameraTextureID;

            if(mCameraRemote == null) {
                mCameraRemote = new CanonCameraImpl(mActivity, mTextureID, mProxy, ecnoderType, mDeviceChk, mEGLContext);
            }
            mZoomFitMode = true;
            mCamera = mCameraRemote;
        } else if (mDevAPI == 4) {
            mTextureID = mCameraTextureID;

            if(mCameraUvc == null) {
                mCameraUvc = new UVCCameraImpl(mActivity, mTextureID, mProxy, ecnoderType, mDeviceChk, mEGLContext);
                mCameraUvc.setReadyListener(this);
                if(mRegistUVC) {
                    mCameraUvc.registUVCCamera();
                }
            }
            mZoomFitMode = true;
            // A reused UVC instance gets the new checker here, because its constructor argument is
            // not refreshed.
            mCameraUvc.mDevCheck = mDeviceChk;
            mCamera = mCameraUvc;
        } else {
            return;
        }


        // keep a UVC camera instance ready even when another API is selected.
        if(mCameraUvc == null){
            mCameraUvc = new UVCCameraImpl(mActivity, mTextureID, mProxy, ecnoderType, mDeviceChk, mEGLContext);
            mCameraUvc.setReadyListener(this);
            mCameraUvc.mDevCheck = mDeviceChk;
            if(mRegistUVC) {
                mCameraUvc.registUVCCamera();
            }
        }

        mCamera.setEncodeType(ecnoderType);

        // The drawer is created once and keeps a reference to mMvpMatrix, so later matrix updates
        // reach it without another setMatrix call.
        if(mDrawer == null) {
            mDrawer = new GLDrawer2D();
            mDrawer.setMatrix(mMvpMatrix, 0);
        }


        Log.i(TAG, String.format(" Camera API:%s selected.", mDevAPI == 2 ? "Camera2" : "Camera"));
        putLog(String.format(" Camera API:%s selected.", mDevAPI == 2 ? "Camera2" : "Camera"));


        mCamera.setPreviewMode(mPreviewMode);
        mCamera.setReadyListener(this);
        // The frame listener is attached only when open succeeds; otherwise onDeviceReady attaches
        // it once the backend reports ready.
        boolean codecRestart = mProxy.isRequireCodecRestart();
        boolean ret = mCamera.open(codecRestart);
        if(ret) {
            mCamera.setFrameAvailableListener(this);
        }

        // Refreshed from the backend, because the selected camera decides the target size.
        mStcSize = new Size(mCamera.getStcWidth(), mCamera.getStcHeight());

    }

    /**
     * Skips silently when there is no checker or the checker has no logger.
     */
    private void putLog(String msg){
        if(mDeviceChk == null)
            return;

        if(mDeviceChk.getLogger() == null)
            return;

        mDeviceChk.getLogger().putDeviceLog(msg);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        if(mDeviceChk == null) // if initialize failed.
            return;

        {
            if (mCamera == null) {  // no camera created yet.
                mCameraTextureID = GLDrawer2D.initTex();
            }
            changeDeviceChecker(mDeviceChk);
        }
        {
            int[] args = new int[1];

            int Width = mCapSendWidth;
            int Height = mCapSendHeight;

            // FBO作成
            GLES20.glGenFramebuffers(1, args, 0);
            mFboId = args[0];


            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboId);

            // generate render buffer and bind to it
            GLES20.glGenRenderbuffers(1, args, 0);
            mRboId = args[0];


            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRboId);
            // The depth buffer must match the colour texture size, or the framebuffer would be
            // incomplete.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, Width, Height);

            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRboId);

            // set texture to FBO
            GLES20.glGenTextures(1, args, 0);
            mTexName = args[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexName);

            GLES20Utils.setupSampler(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_NEAREST);
            // Passing null allocates storage without uploading pixels; the texture is filled only
            // by drawing.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, Width, Height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexName, 0);

            // Unbinding restores the default framebuffer, so normal frames go to the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }


    @Override
    public void setEncodeType(DeviceCheckerBase.DeviceSupportEncodeType encodeType){
        int encode = encodeType == DeviceCheckerBase.DeviceSupportEncodeType.HEVC ? CameraImplBase.ENCODE_TYPE_HEVC : CameraImplBase.ENCODE_TYPE_AVC;
        if(mCamera != null) {
            mCamera.setEncodeType(encode);
        }
        mEncType = encodeType;
        Log.i(TAG, String.format(" Encoder:%s selected.", mEncType.toString()));
        putLog(String.format(" Encoder:%s selected.", mEncType.toString()));
    }

    @Override
    public int getBMCDelayMode(){
        // Returns 1 when the checker's I-frame interval is above the default, otherwise 0.
        int iFrameInterval = mDeviceChk.getIFrameInterval();

        if(iFrameInterval > DeviceCheckerBase.DEFAULT_IFRAME_INTERVAL){
            return 1;
        }
        return 0;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requesrUpdateTex = true;
        mFrameWait = true;

        mProxy.requestRender();

        mCamera.doEncode(mTextureID);

        long N_msec_tm = System.currentTimeMillis();
        // The first frame starts the logging window.
        if(mBRLogStartTm == 0){
            mBRLogStartTm = N_msec_tm;
        }
        long N_msec_interval = 5;
        if(N_msec_tm - mBRLogStartTm > 1000 * N_msec_interval) {
            int brVal = mCamera.getBitrateAvg();
            if (brVal > 0) {
                mCamera.traceLog(String.format("==== encode bitrate(avg):%d", brVal));
            }
            mBRLogStartTm = N_msec_tm;
        }


    }


    @Override
    public void onDrawFrame(GL10 gl10) {

        if(!mConfigured){	// not received setconfig yet.
            if(mCamera != null) {
                mConfigured = mCamera.getInitialized();
                if(mConfigured) {
                    mCamera.setCameraRotation();
                    setConfig();
                }
            }
            if(!mConfigured)
                return;
        }


        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);          //background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // A zero preview size leaves a cleared frame.
        if(mPreviewSizeUser.getWidth() == 0 || mPreviewSizeUser.getHeight() == 0)
            return;

        // When waiting for frames, a render request without a new frame or refresh only clears the
        // screen.
        if(mFrameWait == true) {
            if(!requesrUpdateTex){
                return;
            }
        }


        if (requesrUpdateTex) {
            requesrUpdateTex = false;
            try {
                // The texture update is serialised with whatever holds the backend's encode lock.
                // On an exception the previous matrix stays in stMtx and is used for this draw.
                synchronized (mCamera.mLockEncode) {
                    stMtx = mCamera.updateTexture();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Drawing under mLock keeps it from overlapping a capture that rebinds the framebuffer and
        // viewport.
        synchronized (mLock) {
            mDrawer.draw(mTextureID, stMtx, gl10);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        mConfigured = false;

        if (mCamera != null) {
            mConfigured = mCamera.getInitialized();
            if (mConfigured) {
                mCamera.setCameraRotation();
                setConfig();
            }
        }
    }

    /**
     * Returns 0 if the shader cannot be created or fails to compile; a failed shader is deleted
     * first.
     */
    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);

        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Returns 0 if either shader or the link fails; a program that fails to link is deleted.
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0)
            return 0;

        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0)
            return 0;

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, pixelShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    /**
     * Throws on the first pending GL error, naming the operation.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Scales to the preview height, then to the width if that is too wide, keeping the aspect
     * ratio. Example: with a 1000x720 preview area, 1920x1080 first scales by 720/1080 to
     * 1280x720. That is too wide, so the scale becomes 1000/1920 and the result is 1000x562.
     */
    private Size getFitInSize(Size vsize){

        int w = vsize.getWidth();
        int h = vsize.getHeight();
        float scale = (float)mPreviewSizeUser.getHeight() / vsize.getHeight();	// fit for height.
        int nextH = (int)(h * scale);
        int nextW = (int)(w * scale);

        if(nextW > mPreviewSizeUser.getWidth()){
            nextW = mPreviewSizeUser.getWidth();
            scale = (float) nextW / w;
            nextH = (int)(h * scale);
        }
        return new Size(nextW, nextH);
    }

    private void setConfig() {
        // Callers reset mConfigured after calling this, so an early return here is retried from
        // onDrawFrame.
        if(!mCameraReady || mCamera == null)
            return;

        synchronized (mLock) {

            Rect visibleFrame = new Rect();
            mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            mDisplaySize = new Point(visibleFrame.width(), visibleFrame.height());


            double scale = 0;
            float w = 0;
            float h = 0;

            // Falls back to the capture size when no target size is known yet.
            if (mStcSize.getWidth() == 0) {
                mStcSize = new Size(getCaptureWidth(), getCaptureHeight());
            }
            // Preview mode 1 fits the target (stc) size; any other mode fits the capture size.
            if (mPreviewMode == 1) {
                // stc size preview
                mViewSize = getFitInSize(mStcSize);
            } else {
                // normal preview
                mViewSize = getFitInSize(new Size(getCaptureWidth(), getCaptureHeight()));
            }


            // The scale returned by drawFrame is applied to the view size, which is then fitted
            // again so it stays inside the preview area.
            CameraRenderer.DrawResult res = mDrawRender.drawFrame(mDrawer, mMvpMatrix,
                    new Size(getCaptureWidth(), getCaptureHeight()),
                    new Size(getStcWidth(), getStcHeight()), mViewSize, mZoomFitMode);

            scale = res.mScale;
            w = res.mW;
            h = res.mH;

            mViewSize = getFitInSize(new Size((int) (mViewSize.getWidth() * scale), (int) (mViewSize.getHeight() * scale)));

            // Centres the preview area in the display, adds the user offset, then centres the view
            // inside the area. Example: display 1080, area 1080, offset 0 and view 960 give 0 + 0
            // + 60 = 60.
            mViewPosX = (mDisplaySize.x - mPreviewSizeUser.getWidth()) / 2 + mPreviewX + (mPreviewSizeUser.getWidth() - mViewSize.getWidth()) / 2;

            // The GL viewport origin is bottom-left, so this counts up from the bottom so that
            // mPreviewY is measured from the top. Example: display 2000, area 1080, offset 100 and
            // view 562 give 820 + 259 = 1079.
            mViewPosY = mDisplaySize.y - mPreviewSizeUser.getHeight() - mPreviewY + (mPreviewSizeUser.getHeight() - mViewSize.getHeight()) / 2;

            Log.i("stc", String.format("===== preview scale scale=%f w=%f h=%f mViewPosX=%d mViewPosY=%d mDisplaySize=%s mViewSize=%s", scale, w, h, mViewPosX, mViewPosY, mDisplaySize.toString(), mViewSize.toString()));

            GLES20.glViewport(mViewPosX, mViewPosY, mViewSize.getWidth(), mViewSize.getHeight());
        }

    }

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private Size mPreviewSizeUser;
    private double mPreviewFramerate;

    private long mLastFrameTime;

    /**
     * Sleeps for whatever is left of one frame period; at 30 fps the period is (long)33.3 = 33 ms,
     * so 10 ms after the last frame it sleeps 23 ms.
     */
    private void waitTillNextFrameTime() {
        long timeDiff=SystemClock.elapsedRealtime()-mLastFrameTime;
        long timeWait=(long) ((double)1000/mPreviewFramerate) - timeDiff;
        if(timeWait > 0){
            SystemClock.sleep(timeWait);
        }
        mLastFrameTime=SystemClock.elapsedRealtime();
    }

    //==========================
    //StcCameraImplement
    //==========================
    @Override
    public int getCameraZoom(){
        // Zoom getters report 1 when no backend is selected.
        if(mCamera == null)
            return 1;
        return mCamera.getCameraZoom();
    }

    @Override
    public int getCameraMaxZoom(){
        if(mCamera == null)
            return 1;
        return mCamera.getCameraMaxZoom();
    }

    @Override
    public int getCameraMinZoom(){
        if(mCamera == null)
            return 1;
        return mCamera.getCameraMinZoom();
    }

    @Override
    public int setCameraZoom(int value) {
        if(mCamera == null) {
            return -1;
        }
        return mCamera.setCameraZoom(value);
    }

    @Override
    public int getCaptureWidth(){
        if(mCamera == null)
            return -1;
        return mCamera.getCaptureWidth();
    }

    @Override
    public int getCaptureHeight(){
        if(mCamera == null)
            return 0;
        return mCamera.getCaptureHeight();
    }

    @Override
    public int getStcWidth(){
        if(mCamera == null)
            return 0;
        return mCamera.getStcWidth();
    }

    @Override
    public int getStcHeight(){
        if(mCamera == null)
            return 0;
        return mCamera.getStcHeight();
    }

    @Override
    public int setPreviewPosition(int x, int y){
        mPreviewX = x;
        mPreviewY = y;
        setConfig();
        mConfigured = false;
        return 0;
    }

    @Override
    public int setPreviewSize(int w, int h) {
        // Bounds come from the visible display frame; sizes that are negative or larger than that
        // frame are rejected, while zero is accepted.
        Rect visibleFrame = new Rect();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        mDisplaySize = new Point(visibleFrame.width(), visibleFrame.height());

        if(w < 0)
            return -1;
        if(h < 0)
            return -1;
        if(w > mDisplaySize.x)		// max screen size < w
            return -1;
        if(h > mDisplaySize.y)
            return -1;

        mPreviewSizeUser = new Size(w, h);
        setConfig();
        mConfigured = false;


        return 0;
    }

    @Override
    public int[] getAvailableCamera() {
        if(mCamera == null)
            return null;
        return mCamera.getAvailableCamera();
    }

    @Override
    public int setCaptureConfig(int w, int h, int facing, double framerate) {
        if(mCamera == null)
            return -1;
        if(mCameraFace != facing)
            mFrameWait = true;
        mCameraFace = facing;
        if(mCamera.setCaptureConfig(w, h, facing, framerate) != 0) {
            return -1;
        }
        mStcSize = new Size(w, h);
        setConfig();
        mConfigured = false;

        return 0;
    }

    @Override
    public int setPhotoConfig(int w, int h, int format){
        if(mCamera == null)
            return -1;
        return mCamera.setPhotoConfig(w, h, format);
    }

    @Override
    public int setPhotoHighRezoConfig(int lvl) {
        if(mCamera == null)
            return -1;
        return mCamera.setPhotoHighRezoConfig(lvl);
    }

    @Override
    public int capturePhoto() {
        if(mCamera == null)
            return -1;
        return mCamera.capturePhoto();
    }

    @Override
    public int setPreviewMode(int mode){
        // The mode is stored even without a backend, and changeDeviceChecker applies it when a
        // backend is selected.
        mPreviewMode = mode;
        if(mCamera != null){
            if(mCamera.setPreviewMode(mode) == 0){
                setConfig();        //apply preview mode.
                mConfigured = false;
            }

        }
        return 0;
    }

    @Override
    public double getCaptureFramerate() {
        if(mCamera == null) {
            return 1;
        }
        return mCamera.getCaptureFramerate();
    }

    @Override
    public int setPreviewFramerate(double fps){
        // Negative values fall back to 30; zero is stored as given.
        if(fps < 0){
            mPreviewFramerate = 30.0;
        }else{
            mPreviewFramerate = fps;
        }
        return 0;
    }

    @Override
    public double getPreviewFramerate(){
        return mPreviewFramerate;
    }

    private void recStart(){
        // The I-frame interval is read from the checker at each start, so a checker change takes
        // effect on the next recording start.
        mCamera.setIFrameInterval(mDeviceChk.getIFrameInterval());
        mCamera.RecStart();
    }

    @Override
    public boolean restartIfNeed(boolean isRecording, int level) {
        // A full camera reopen takes precedence and returns the reopen result, clearing
        // mCameraReady until onDeviceReady fires again. Failing that, a session restart stops and
        // restarts recording around the session and returns true. Level 1 restarts only the
        // recording and returns false.
        if(mCamera == null) {
            return false;
        }
        // If recording is expected but the backend has not started, recording starts before any
        // restart check.
        if(isRecording && !mCamera.isStarted()){
            recStart();
        }

        if(mCamera.needRestartCamera()){
            mCameraReady = false;
            boolean bRecOpen = mCamera.isStarted();
            return mCamera.reopen(bRecOpen);
        }
        if(mCamera.needRestartSession()){
            mCamera.stopCaptureSession();
            if(isRecording ) {
                mCamera.RecStop();
            }
            mCamera.startCaptureSession();
            if(isRecording ){
                recStart();
            }
            return true;
        }
        // 1: restart recording only
        if(level == 1) {
            mCamera.RecStop();
            recStart();
        }
        return false;
    }

    public boolean isUVCAttached(){
        return mCameraUvc.isAttached();
    }

    @Override
    public void setTorchMode(boolean enable){
        if(mCamera == null) return;

        mCamera.setTorchMode(enable);
    }

    @Override
    public boolean isSupportTorch(){
        if(mCamera == null) return false;

        return mCamera.isSupportTorch();
    }

    @Override
    public void startCameraCapture() {
        if(mCamera != null){
            mCamera.open(false);
        }
    }

    @Override
    public void stopCameraCapture() {
        if(mCamera != null){
            mCamera.close();
        }
        // Drops any frame that was pending, so onDrawFrame does not update the texture from a
        // closed camera.
        requesrUpdateTex = false;

    }

    @Override
    public void onDeviceReady() {
        mCameraReady = true;
        requesrUpdateTex = false;
        setConfig();
        mCamera.setFrameAvailableListener(this);
    }

    @Override
    public void onCameraDeviceLock() {
        mProxy.onCameraDeviceLock();
    }

    @Override
    public void onCameraDeviceUnlock() {
        mProxy.onCameraDeviceUnlock();
    }

    @Override
    public void setFocusMode(int mode) {
        if(mCamera == null) return;
        mCamera.setFocusMode(mode);
    }

    @Override
    public void doManualFocus(int dist) {
        if(mCamera == null) return;
        mCamera.doManualFocus(dist);
    }

    @Override
    public boolean checkSupport(StcCameraSupportCheckNo checkNo){
        if(mCamera == null) return false;
        if(mDeviceChk == null ) return false;
        if(checkNo == StcCameraSupportCheckNo.enableNTSC) {
            return true;
        }
        else if(checkNo == StcCameraSupportCheckNo.enablePAL) {
            return mDeviceChk.isPALSupport(mDevAPI);
        }
        else if(checkNo == StcCameraSupportCheckNo.enableAutoFocus) {
            return mDeviceChk.getSupprtFocus(mDevAPI, mCameraFace) == DeviceCheckerBase.DeviceCheckFocusSupport.Full;
        }
        else if(checkNo == StcCameraSupportCheckNo.enableManualFocus) {
            DeviceCheckerBase.DeviceCheckFocusSupport focus = mDeviceChk.getSupprtFocus(mDevAPI, mCameraFace);
            if(focus == DeviceCheckerBase.DeviceCheckFocusSupport.Full){

                return true;
            } else if(focus == DeviceCheckerBase.DeviceCheckFocusSupport.ManualOnly){
                return true;
            }
            return false;
        }
        // other than that.
        return mDevAPI > 0 ? true:false;
    }

    @Override
    public void onCommand(int what, String option){
        if(mCamera == null) return;

        // 3: repaint
        if(what == CameraCmdRefresh) {
            // Setting the flag makes onDrawFrame call updateTexture even without a new frame;
            // every other command goes to the backend.
            requesrUpdateTex = true;
            mProxy.requestRender();        //force repaint
        }else {
            mCamera.onCommand(what, option);
        }

    }

    /**
     * Counter used as a guard, so a capture starts only when none is in progress.
     */
    private long jpegSendCount_ = 0;
    private CameraRenderer mDrawRender = new CameraRenderer();

    public void sendCaptureImage() {
        // mViewSize is set by setConfig, so capture does nothing before the first layout.
        if(mViewSize == null)
            return;

        int w = mCapSendWidth;
        int h = mCapSendHeight;

        if(jpegSendCount_ < 1) {
            jpegSendCount_++;
            mBitmapDest = createBitmap(w, h);

            if(mProxy != null) {
                mProxy.onCaptureImage(mBitmapDest);
            }

            jpegSendCount_--;
        }
    }

    /**
     * The GL calls act on whatever context is current on the calling thread, and the method
     * returns null if no context has been recorded. It renders into the capture framebuffer, reads
     * the pixels, flips and swaps channels, restores the screen viewport and returns a scaled
     * copy.
     */
    private Bitmap createBitmap(int w, int h) {
        Bitmap ret = null;
        synchronized (mLock) {
            if (mEGLContext == null) {
                return ret;
            }

            // 指定されたサイズのFBOをカレントに
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboId);
            GLES20.glViewport(0, 0, w, h);

            // Uses the last texture matrix, so the captured image matches the most recently
            // updated frame.
            mDrawer.draw(mTextureID, stMtx, null);


            int bufferSize = w * h * 4;
            if (mbBuffer == null) {
                mbBuffer = ByteBuffer.allocateDirect(bufferSize);
            }
            mbBuffer.order(ByteOrder.nativeOrder());
            // Reads w×h RGBA pixels; the buffer must hold w*h*4 bytes, for example 240×135×4 =
            // 129600.
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mbBuffer);
            if (mPixelsBuffer == null) {
                // Sized once for the first w and h; later calls must use the same size.
                mPixelsBuffer = new int[w * h];
            }
            mbBuffer.asIntBuffer().get(mPixelsBuffer);
            mbBuffer = null;

            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            }
            // flip vertically while copying the read pixels
            mBitmap.setPixels(mPixelsBuffer, w * (h - 1), -w, 0, 0, w, h);
            if (msBuffer == null) {
                msBuffer = new short[w * h];
            }
            ShortBuffer sBuffer = ShortBuffer.wrap(msBuffer);
            mBitmap.copyPixelsToBuffer(sBuffer);


            // swap red and blue channels of each RGB565 pixel
            int bi = 0;
            while (bi < w * h) {
                short v = msBuffer[bi];
                msBuffer[bi] = (short) ((v & 0xf800) >> 11 | (v & 0x1f) << 11 | (v & 0x7e0));
                bi++;
            }

            sBuffer.rewind();
            mBitmap.copyPixelsFromBuffer(sBuffer);

            // The capture framebuffer is cleared and flushed while still bound; then the default
            // framebuffer and the on-screen viewport are restored.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // ここのFBOは、まだカレントなので、glFlush()する
            GLES20.glFlush();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(mViewPosX, mViewPosY, mViewSize.getWidth(), mViewSize.getHeight());

            ret = Bitmap.createScaledBitmap(mBitmap, w, h, false);
        }
        return ret;
    }

    public void registUvcCamera(){
        // Repeated calls do nothing; the flag lets UVC instances created later register
        // themselves.
        if(mRegistUVC) return;
        mRegistUVC = true;
        if(mCameraUvc != null) {
            mCameraUvc.registUVCCamera();
        }
    }
    public void unregistUvcCamera() {
        if(!mRegistUVC) return;
        mRegistUVC = false;
        if(mCameraUvc != null) {
            mCameraUvc.unregistUVCCamera();
        }
    }

}
