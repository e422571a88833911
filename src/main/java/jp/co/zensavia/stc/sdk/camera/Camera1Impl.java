/*
 * Runs a camera through the legacy android.hardware.Camera API and sends its preview frames into a
 * SurfaceTexture bound to the caller's GL texture. It also keeps encoder start and stop in step
 * with camera restarts. open calls startCaptureSession, which calls prepareCamera to open the
 * device picked by the device checker and apply frame rate, NV21, focus mode and preview size
 * before starting preview. A failed open is retried every second by mCameraRetry, and
 * mCameraReadyPush reports readiness 100 ms after preview starts. setCaptureConfig only flags
 * mRestartCamera when size or facing changes, and RecStart defers while that flag is set. Zoom,
 * torch and focus work through Camera.Parameters and need an open camera.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

import jp.co.zensavia.stc.sdk.CameraBase;
import jp.co.zensavia.stc.sdk.CameraImplBase;
import jp.co.zensavia.stc.sdk.DrawerBase;

public class Camera1Impl extends CameraImplement {
    private static final String TAG = "Camera1";

    /**
     * The 1920x1080 maximum is the starting capture size, the SurfaceTexture buffer size and the
     * size setPhotoHighRezoConfig passes on.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;


    /**
     * Set true only after startPreview and cleared by stopCaptureSession; updateTexture,
     * setCameraRotation and the zoom methods do nothing useful while it is false.
     */
    private boolean mInitialized = false;
    /**
     * Device chosen by the last prepareCamera call; setCaptureConfig and setFocusMode read it, so
     * they rely on a camera having been opened before.
     */
    private DeviceCheckerBase.CameraDeviceInfo mDevInfo = null;
    /**
     * Static, so the value is shared by every instance and outlives them. Only setCaptureConfig
     * assigns it; the constructor's encode type goes to the base class only.
     */
    private static int mCameraFacing;
    private Camera      mCamera;
    /**
     * Set by setCaptureConfig when size or facing changes and cleared only in open; while it is
     * true, RecStart just sets mRecording and returns.
     */
    private boolean     mRestartCamera;
    private boolean     mRestartCodec;
    private boolean     mRestartSession;
    /**
     * Last accepted zoom on the getZoomRatios scale, where 100 is 1x; it starts at the minimum of
     * 100.
     */
    private int         mZoom;
    /**
     * Created once in the constructor and kept across camera reopens, so each new Camera instance
     * previews into the same GL texture.
     */
    private SurfaceTexture      mSurfaceTexture;
    private Activity            mActivity;
    private boolean             mIsPortraitDevice;
    /**
     * Main-looper handler; the retry, the ready notice, the delayed encoder start and reopen's
     * delayed open all run on the main thread.
     */
    private Handler             mHandler;
    private ReadyListener       mReadyListener = null;
    private SurfaceTexture.OnFrameAvailableListener    mFrameListener = null;
    /**
     * One shared instance, so removeCallbacks can cancel a pending retry before another is posted
     * or when the session stops.
     */
    private Runnable mCameraRetry = new Runnable() {
        @Override
        public void run() {
            startCaptureSession();
        }
    };
    /**
     * Runs 100 ms after preview starts. If RecStart was deferred while mRestartCamera was set,
     * mRecording is already true and recording begins here; an encoder already prepared is kept.
     */
    private Runnable mCameraReadyPush = new Runnable() {
        @Override
        public void run() {
            traceLog(String.format("===== camera1:device ready: mRestartCodec=%b mRecording=%b", mRestartCodec, mRecording));
            // Both branches call mProxy.onCameraDeviceReady; a set listener is only told first.
            if (mReadyListener != null) {
                mReadyListener.onDeviceReady();
                mProxy.onCameraDeviceReady();
            } else {
                mProxy.onCameraDeviceReady();
            }
            // The state check keeps a running recording from being started again; RecStart itself
            // still returns early if mRestartCamera remains set.
            if(mRecording && mStreamState != STREAM_STATE_RECORDING){
                RecStart();
            }
        }
    };

    public Camera1Impl(Activity activity, int tex, StcCameraProxy proxy, int encodeType, DeviceCheckerBase caps, EGLContext cntx) {
        super(1, encodeType, caps, false);

        mActivity = activity;
        mTextureID = tex;
        mProxy = proxy;

        mZoom = getCameraMinZoom();

        mCameraSize = new Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);

        // Works out the device's natural orientation: a portrait configuration at ROTATION_0 or
        // 180, or a landscape one at ROTATION_90 or 270, means a portrait-natural device. A tablet
        // held in landscape at ROTATION_0 gives false.
        boolean portrait = (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        if (portrait) {
            mIsPortraitDevice = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
        } else {
            mIsPortraitDevice = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        }

        mHandler = new Handler(Looper.getMainLooper());
        mRecordingStream = new Camera1RecordingStream(this, encodeType);

        // mMatrix holds two 4x4 matrices, at offsets 0 and 16, and both start as identity.
        Matrix.setIdentityM(mMatrix, 0);
        Matrix.setIdentityM(mMatrix, 16);
        Matrix.setIdentityM(mMvpMatrix, 0);
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        // The buffer size is set only here, to the maximum preview size.
        mSurfaceTexture.setDefaultBufferSize(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
        mEGLContext = cntx;
   }

    @Override
    public void doEncode(int textureID) {
        if (mStreamState == STREAM_STATE_RECORDING) {
            mTextureID = textureID;

            mFrameCnt++;
        }
    }

    /**
     * Preview is stopped before release. A null camera makes repeated calls do nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            traceLog("===== camera1:releaseCamera.");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * An exact match among the supported sizes wins: 1280x720 is used only if listed. Otherwise
     * the preferred video size is used, and if that is null the camera's current preview size is
     * left.
     */
    private static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        boolean fixedSize = false;

        for(Camera.Size size:parms.getSupportedPreviewSizes()){
            if(size.width==width)
                if(size.height==height){
                    fixedSize = true;
                }
        }

        if (fixedSize) {
                parms.setPreviewSize(width, height);
                return;
        }
        Log.i(TAG, "Unable to set preview size to " + width + "x" + height);

        if (ppsfv != null) {
            parms.setPreviewSize(ppsfv.width, ppsfv.height);
        }
    }

    /**
     * Returns false only when no device matches or Camera.open fails. An IOException from
     * setPreviewTexture is logged and true is still returned.
     */
    private boolean prepareCamera(int cameraWidth, int cameraHeight) {
        // A held camera is released first, so Camera.open does not find the device still held by
        // this instance.
        if (mCamera != null) {
            traceLog("===== camera1:prepareCamera:camera release.");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        mDevInfo = mDevCheck.getSupportCameraDevice(1, mCameraFacing,
                mCameraSize.getWidth(), mCameraSize.getHeight(), mSTCFramerate);

        if (mDevInfo != null) {
            // The string id is parsed before the try, so a non-numeric id throws
            // NumberFormatException out of this method.
            int cameraid = Integer.parseInt(mDevInfo.mCameraId);
            try {
                mCamera = Camera.open(cameraid);
                Camera.getCameraInfo(cameraid, info);
                // Reset on each open; only a front camera whose orientation minus 90 equals 180
                // sets it.
                mEncRotation = false;
                if (mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT){
                    try {
                        // Front sensor orientation 270 gives 180, so ROTATION_180 and mEncRotation
                        // true; 90 gives 0 and ROTATION_0. Any other result leaves mCameraRotation
                        // as it was, and back cameras skip this block.
                        mCamera.setDisplayOrientation(info.orientation-90);

                        if(info.orientation-90 == 0) {
                            mCameraRotation = CameraImplBase.CameraRotation.ROTATION_0;
                        }else if(info.orientation-90 == 180) {
                            mEncRotation = true;
                            mCameraRotation = CameraImplBase.CameraRotation.ROTATION_180;
                        }
                    } catch (Exception e) {
                        mCameraRotation = CameraImplBase.CameraRotation.ROTATION_0;
                    }
                }
            } catch (Exception e) {
                traceLog(String.format("===== camera1:prepareCamera openerror:%s", e.getMessage()));
                mCamera = null;
            }
        }

        if (mCamera == null) {
            traceLog("===== camera1:prepareCamera camera instance not create.");
            return false;
        }

        Camera.Parameters parms = mCamera.getParameters();

        // A negative position means the rate is not supported, and the camera's default preview
        // rate stays; otherwise the min() of the matching entry is applied.
        int index = mDevInfo.getSupportFrameRatePosition(mSTCFramerate);
        if (index >= 0) {
            parms.setPreviewFrameRate((int) (mDevInfo.mFPSList.get(index).min()));
            Log.d("stc", String.format("=== Camera: prepareCamera: setPreviewFrameRate=%d",
                    (int) (mDevInfo.mFPSList.get(index).min())));
        }

        parms.setPreviewFormat(ImageFormat.NV21);

        // mStcFocus 0 asks for the device's auto mode and 1 for its manual mode; an empty string
        // means the device has no such mode.
        mFocusMode = "";
        if(mStcFocus == 0 && mDevInfo.mFocusAuto.isEmpty() == false) {
            mFocusMode = mDevInfo.mFocusAuto;
        }else if(mStcFocus == 1 && mDevInfo.mFocusMan.isEmpty() == false) {
            mFocusMode = mDevInfo.mFocusMan;
        }

        // Falls back to auto, then manual, and rewrites mStcFocus to what was picked. With
        // neither, no focus mode is set on the parameters.
        if(mFocusMode.isEmpty()){
            if(mDevInfo.mFocusAuto.isEmpty() == false) {
                mFocusMode = mDevInfo.mFocusAuto;
                mStcFocus = 0;
            }else if(mDevInfo.mFocusMan.isEmpty()== false ) {
                mFocusMode = mDevInfo.mFocusMan;
                mStcFocus = 1;
            }else {
                mStcFocus = 0;
            }
        }

        if(!mFocusMode.isEmpty())
            parms.setFocusMode(mFocusMode);

        choosePreviewSize(parms, cameraWidth, cameraHeight);

        try {
            mCamera.setParameters(parms);
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException ioe) {
            traceLog(String.format("===== camera1:prepareCamera openerror:%s", ioe.getMessage()));
            ioe.printStackTrace();
        }

        return true;
    }

    @Override
    synchronized public void RecStart() {
        long millis;
        long nanos;

        traceLog(String.format("===== camera1:RecStart! w=%d h=%d", mSTCSize.getWidth(), mSTCSize.getHeight()));

        if(mRestartCamera){
            mRecording = true;
            traceLog(String.format("===== camera1:RecStart after camera ready."));
            return;
        }

        if (mMuxerStarted == true) {
            mRestartCodec = true;
            return;
        }

        mRestartCodec = false;

        prepareEncoder(mSTCSize.getWidth(), mSTCSize.getHeight(), encBitRate, mFrameRate);

        mRecording = true;

        nanos = System.nanoTime();
        millis = System.currentTimeMillis();

        // Offset from monotonic to wall-clock milliseconds: nanoTime 5,000,000,000 ns is 5000 ms,
        // and with currentTimeMillis 905,000 it gives 900,000.
        mDeffTime = millis - nanos / 1000000L;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startEncoder();
            }
        }, 200);
    }

    @Override
    synchronized public void RecStop() {
        if (mStreamState == STREAM_STATE_IDLE) {
            return;
        }

        traceLog(String.format("===== camera1:RecStop!"));
        stopEncoder();
        releaseEncoder();
        mRecording = false;
        traceLog(String.format("===== camera1:RecStop exit."));
    }

    @Override
    public boolean reopen(boolean bStartCodec) {
        traceLog(String.format("===== camera1:reopen ...:bStartCodec=%b", bStartCodec));

        // close releases encoder and camera. open runs 100 ms later with the caller's bStartCodec.
        close();

        mRestartCodec = bStartCodec;

        // Returns true at once; the later open's own result is not reported.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                open(bStartCodec);
            }
        }, 100);

        return true;
    }

    @Override
    public boolean open(boolean bStartCodec) {
        if (mCamera != null) {
            return false;
        }

        traceLog(String.format("===== camera1:device open ..."));

        synchronized (mLock) {
            mRestartSession = false;
            mRestartCamera = false;
            mRestartCodec = bStartCodec;
            startCaptureSession();
            if (mCamera == null) {
                return false;
            }
        }

        return true;
    }


    @Override
    synchronized public void startCaptureSession() {
        traceLog(String.format("===== camera1:startCaptureSession! width=%d height=%d", mCameraSize.getWidth(), mCameraSize.getHeight()));

        if (!prepareCamera(mCameraSize.getWidth(), mCameraSize.getHeight())) {
            mHandler.removeCallbacks(mCameraRetry);
            mHandler.postDelayed(mCameraRetry, 1000);
        }

        if (mCamera != null) {
            mCamera.startPreview();
            mInitialized = true;
            mHandler.postDelayed(mCameraReadyPush, 100);
        }
    }

    @Override
    synchronized public void stopCaptureSession() {
        traceLog("===== camera1:stopCaptureSession!");

        // Pending callbacks are cancelled before release, so no retry reopens the camera and no
        // ready notice fires after the stop.
        mHandler.removeCallbacks(mCameraReadyPush);

        mHandler.removeCallbacks(mCameraRetry);

        releaseCamera();

        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
        }

        mInitialized = false;
    }

    @Override
    public void close() {
        traceLog(String.format("===== camera1:close"));

        // Encoder first, then camera, all under mLock, which updateTexture also takes.
        synchronized (mLock) {
            stopEncoder();
            releaseEncoder();

            stopCaptureSession();

            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
        }
    }

    @Override
    public boolean needRestartSession() {
        return mRestartSession;
    }

    @Override
    public boolean needRestartCamera() {
        return mRestartCamera;
    }

    @Override
    public boolean isStarted() {
        return (mStreamState == STREAM_STATE_RECORDING);
    }

    @Override
    public void setReadyListener(ReadyListener listener) {
        mReadyListener = listener;
    }

    @Override
    public float[] updateTexture() {
        if (mInitialized && mSurfaceTexture != null) {
            synchronized (mLock) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mStMatrix);
            }
        }
        return mStMatrix;
    }

    @Override
    public void setCameraRotation() {

        if (mInitialized == false) {
            return;
        }

        Point disp = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(disp);
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:{
                mCameraRotation = mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_270 : CameraImplBase.CameraRotation.ROTATION_0;
            }
            break;

            case Surface.ROTATION_90:
                mCameraRotation = mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_0 : CameraImplBase.CameraRotation.ROTATION_90;
                break;

            case Surface.ROTATION_180:
                mCameraRotation = mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_90 : CameraImplBase.CameraRotation.ROTATION_180;
                break;

            case Surface.ROTATION_270:
                mCameraRotation = mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_180 : CameraImplBase.CameraRotation.ROTATION_270;
                break;
        }

    }

    @Override
    public CameraImplBase.CameraRotation getCameraRotation() {
        return mCameraRotation;
    }

    public Size IntLaunchRategetCameraSize() {
        return new Size(0, 0);
    }

    @Override
    public boolean getInitialized() {
        return mInitialized;
    }

    @Override
    public int getCameraZoom() {
        return mZoom;
    }

    @Override
    public int getCameraMinZoom(){
        return 100;
    }

    @Override
    public int getCameraMaxZoom() {
        int result = 0;

        if (mInitialized && mCamera != null) {
            try {
                List<Integer> list = mCamera.getParameters().getZoomRatios();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) > result) {
                        result = list.get(i);
                    }
                }
            } catch (Exception e) {
                traceLog(String.format("===== camera1:getCameraMaxZoom exception:%s", e.getMessage()));
            }
            return result;
        } else {
            return getCameraMinZoom();
        }
    }

    @Override
    public int setCameraZoom(int zoom) {
        if (mInitialized == false || mCamera == null) {
            return -1;
        }

        int MaxZoom = getCameraMaxZoom();
        int MinZoom = getCameraMinZoom();
        if(MinZoom > zoom || zoom > MaxZoom ) {
            return -1;
        }

        try {
            Camera.Parameters params = mCamera.getParameters();
            mZoom = zoom;
            // Maps [min,max] linearly onto the zoom index 0..getMaxZoom. Example: min 100, max 400,
            // max index 30, zoom 250 gives 15. The minimum gives 0 (1x). Equal min and max give
            // NaN, which casts to 0.
            zoom = (int)(((float)(zoom - MinZoom) / (float)(MaxZoom - MinZoom))* params.getMaxZoom());

            if(zoom < 0){
                zoom = 0;
            }
            params.setZoom(zoom);
            mCamera.setParameters(params);
        } catch (Exception e) {
            traceLog(String.format("===== camera1:setCameraZoom exception:%s", e.getMessage()));
            return -1;
        }

        return 0;
    }

    @Override
    public void requestAction(CameraBase.EncodeAction action) {
        if (mCamera == null) {
            return;
        }
        traceLog(String.format("===== camera1:Camera requestAction action=%s", action.toString()));
        if (action == CameraBase.EncodeAction.Restart) {
            RecStop();
            stopCaptureSession();
            startCaptureSession();
            RecStart();
        } else if (action == CameraBase.EncodeAction.Start) {
            RecStart();
        } else if (action == CameraBase.EncodeAction.Stop) {
            RecStop();
            stopCaptureSession();
            startCaptureSession();
        }
    }

    @Override
    public int setPreviewMode(int Mode){
        return 0;
    }

    @Override
    public int getCaptureWidth() {
        return mCameraSize.getWidth();
    }

    @Override
    public int getCaptureHeight() {
        return mCameraSize.getHeight();
    }

    @Override
    public int getStcWidth() {
        return mSTCSize.getWidth();
    }

    @Override
    public int getStcHeight() {
        return mSTCSize.getHeight();
    }

    @Override
    public int[] getAvailableCamera() {
        return new int[]{1, 1, 0};
    }

    @Override
    public int setCaptureConfig(int width, int height, int cameraface, double frame) {

        traceLog(String.format("===== camera1:setConfig. w=%d h=%d cam=%d fr=%f", width, height, cameraface, frame));

        DeviceCheckerBase.CameraDeviceInfo info = mDevCheck.getSupportCameraDevice(mCameraAPI, cameraface, width, height, frame);

        // -1 when no device or size fits the request.
        int index = (info == null) ? -1 : info.getSupportSizePosition(width, height);
        if (index < 0) {
            return -1;
        }

        // The camera size comes from the device's size list, while mSTCSize keeps the requested
        // width and height.
        Size currentSize = info.mSizeList.get(index);

        if(mCameraSize.getWidth() != currentSize.getWidth() ||
           mCameraSize.getHeight() != currentSize.getHeight()){
            mRestartCamera = true;
        }

        mCameraSize = info.mSizeList.get(index);

        mSTCSize = new Size(width, height);

        mSTCFramerate = frame;

        if(mCameraFacing != cameraface){
            mRestartCamera = true;
        }
        mCameraFacing = cameraface;

        if(mRestartCamera == false) {
            if (mCamera != null) {
                Camera.Parameters parms;
                try {
                    parms = mCamera.getParameters();
                }  catch (RuntimeException e) {
                    e.printStackTrace();
                    return -1;
                }

                // Looks up the rate in mDevInfo, the device opened last, not in the info just
                // queried.
                index = mDevInfo.getSupportFrameRatePosition(mSTCFramerate);
                if (index >= 0) {
                    parms.setPreviewFrameRate((int)(mDevInfo.mFPSList.get(index).min()) );
                    mCamera.setParameters(parms);
                    Log.d("stc",String.format("===== camera1 setPreviewFrameRate=%d", (int) (mDevInfo.mFPSList.get(index).min())));
                }
            }
        }

        return 0;
    }

    @Override
    public int setPhotoConfig(int width, int height, int quality) {
        return 0;
    }

    @Override
    public int setPhotoHighRezoConfig(int quality) {
       return setPhotoConfig(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, quality);
    }

    @Override
    public int capturePhoto() {
        return -1;
    }

    @Override
    public double getCaptureFramerate() {
        return mSTCFramerate;
    }

    @Override
    public void setTorchMode(boolean on) {

        if (mCamera == null) {
            return;
        }

        Camera.Parameters parms;
        try {
            parms = mCamera.getParameters();
        }  catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }

        if (parms.getSupportedFlashModes() != null && parms.getSupportedFlashModes().size() > 0) {
            if (on) {
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(parms);
        }
    }

    /**
     * prepareCamera overwrites this on every open.
     */
    String mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
    int mStcFocus = 0;
    /**
     * True from an autoFocus request until its callback runs.
     */
    boolean mFocusRuning = false;


    @Override
    public void doManualFocus(int action) {
        if (mCamera == null ) {
            return;
        }

        switch(action){
         case 0:

              if(mFocusMode.isEmpty()){
                  return;
              }

              if(mFocusRuning){
                  mCamera.cancelAutoFocus();
              }

              mFocusRuning = true;
              mCamera.autoFocus(mFocusCallback);

         break;
         case 1:
             break;

        }
    }

    /**
     * The flag is cleared whether focusing succeeded or not.
     */
    Camera.AutoFocusCallback mFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            mFocusRuning = false;
        }
    };

    @Override
    public void setFocusMode(int mode) {

        if(mode != 0 && mode != 1){
            return;
        }

        if (mCamera == null ) {
            return;
        }

        traceLog(String.format("===== camera1:setFocusMode mode=%d", mode));

        mStcFocus = mode;

        try {
            Camera.Parameters params = mCamera.getParameters();
            List<String> mode_list = params.getSupportedFocusModes();
            for (int i = 0; i< mode_list.size(); i++) {
                Log.v("CameraFocus", "Mode = " +mode_list.get(i));
            }
            if(mode == 0){
                mFocusMode = mDevInfo.mFocusAuto;
            }else{
                mFocusMode = mDevInfo.mFocusMan;
            }

            if(!mFocusMode.isEmpty()) {
                params.setFocusMode(mFocusMode);
                mCamera.setParameters(params);
            }
            if(mode == 1){
                doManualFocus(0);
            }

        } catch (Exception e) {
            traceLog(String.format("===== camera1:setFocusMode exception:%s", e.getMessage()));
        }
    }

    @Override
    public boolean isSupportTorch() {
        boolean ret = false;
        try {
            Camera.Parameters params = mCamera.getParameters();
            if (params.getSupportedFlashModes().size() > 0) {
                ret = true;
            }
        } catch (Exception e) {}

        return ret;
    }

    @Override
    public void onCommand(int id, String command) {

        if (id == StcCameraImplement.CameraCmdBR) {
            setTargetBitrate(Integer.parseInt(command));
        } else if (id == StcCameraImplement.CameraCmdControl) {
            Log.d("stc",String.format("===== camera1 onCommand. cmd=%d value=%s", id, command));
            int cmd = Integer.parseInt(command);
            if (cmd == 1) {
                RecStop();
                RecStart();
            } else if (cmd == 3) {
                RecStop();
            } else if (cmd == 4) {
                requestkeyFrame(false);
            } else if (cmd == 5) {
                requestkeyFrame(true);
            }
        }


    }

    @Override
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        // The listener is also put on the SurfaceTexture, and stopCaptureSession takes it off
        // again.
        mFrameListener = listener;
        mSurfaceTexture.setOnFrameAvailableListener(listener);
    }

    @Override
    public DrawerBase makeDrawer() {
        return new GLDrawer2D();
    }

    /**
     * Needs a loaded native library that provides it, or the call throws UnsatisfiedLinkError.
     */
    public native int getFramerate();
}
