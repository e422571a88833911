/*
 * Feeds frames from an external camera, reached through CanonCameraClient, into an OpenGL texture
 * and drives encoding from it. onFrameData decodes each incoming image buffer to a Bitmap, queues
 * it under mLock and releases one permit of mSem. A capture thread started by startCaptureSession
 * waits on that semaphore and calls the registered frame listener, and updateTexture then draws
 * the newest queued Bitmap into the Surface backed by mSurfaceTexture. open reads the size, frame
 * rate and facing stored by setCaptureConfig. Status reports passed to onStatusChange gate session
 * start and stop and, on started, notify the ready listeners on the main thread and resume
 * recording.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import jp.co.zensavia.stc.sdk.CameraBase;
import jp.co.zensavia.stc.sdk.CameraImplBase;
import jp.co.zensavia.stc.sdk.DrawerBase;

public class CanonCameraImpl extends CameraImplement implements ExternalCameraProxy {
    private final static String TAG = "CanonCamera";

    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PREVIEW_HEIGHT = 720;

    /**
     * Static, so it is shared by every instance. setCaptureConfig writes it and open reads it; the
     * encodeType passed to the constructor does not set it.
     */
    private static int mCameraFacing = 0;

    /**
     * Set by setCaptureConfig when the facing changes and reported through needRestartCamera; open
     * clears it.
     */
    private boolean mRestartCamera;
    /**
     * Set by RecStart when the muxer is already running, by open from its isEnc argument, and
     * cleared after a fresh encoder start.
     */
    private boolean mRestartCodec;
    private boolean mRestartSession;

    private Activity mActivity;
    private Handler mHandler;

    private DeviceCheckerBase.CameraDeviceInfo mDevInfo = null;

    private boolean mInitialized = false;

    private ReadyListener mReadyListener = null;


    private int mZoom = 100;

    /**
     * Called from the capture thread, not the main thread, once per acquired semaphore permit.
     */
    private SurfaceTexture.OnFrameAvailableListener mSurfaceFrameListener;

    private CanonCameraClient mCanonClient;
    /**
     * Permit count used as the initial size of mSem.
     */
    private final int mSemCnt = 300;
    private Semaphore mSem;
    Thread mCaptureThread = null;
    long mTm = 0;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Decoded frames queued by onFrameData and drained by updateTexture; every access is inside
     * mLock because the two run on different threads.
     */
    ArrayList<Bitmap> mJpgFrames = new ArrayList<Bitmap>();
    private boolean mFirstFrame = true;

    /**
     * Last status given to onStatusChange; startCaptureSession and stopCaptureSession return early
     * when it shows the session already heading the requested way.
     */
    ExternalCameraStatus mCamStatus = ExternalCameraStatus.unknown;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;


    public CanonCameraImpl(Activity activity, int textureId, StcCameraProxy cb,
                           int encodeType, DeviceCheckerBase devCheck, EGLContext eglCtx) {
        super(1, encodeType, devCheck, true);

        mActivity = activity;
        mTextureID =  textureId;
        mProxy =  cb;
        // getCameraMinZoom always returns 100, so zoom starts and stays at 100.
        mZoom = getCameraMinZoom();
        mCameraSize = new Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
        this.mHandler = new Handler(Looper.getMainLooper());

        this.mRecordingStream = new CanonCameraRecordingStream(this, encodeType);

        Matrix.setIdentityM(mMatrix, 0);
        // mMatrix holds at least two 4x4 matrices, one at offset 0 and one at offset 16, both
        // reset to identity.
        Matrix.setIdentityM(mMatrix, 16);
        Matrix.setIdentityM(mMvpMatrix, 0);

        // The Surface drawn into by updateTexture writes into this SurfaceTexture, which is bound
        // to the GL texture ID passed in, with a 1280x720 buffer.
        this.mSurfaceTexture = new SurfaceTexture(mTextureID);
        mSurfaceTexture.setDefaultBufferSize(mCameraSize.getWidth(), mCameraSize.getHeight());
        this.mSurface  = new Surface(mSurfaceTexture);

        this.mEGLContext =  eglCtx;
        this.mCanonClient = new CanonCameraClient(mActivity.getApplicationContext(), this);
        this.mSem = new Semaphore(mSemCnt);
    }

    @Override
    public void doEncode(int textureId) {

        // Outside the recording state the texture ID and frame count are left untouched.
        if(mStreamState == STREAM_STATE_RECORDING) {
            this.mTextureID = textureId;
            mFrameCnt++;
        }
    }



    /**
     * If no size matches exactly and there is no preferred video size, parms keeps whatever
     * preview size it already had.
     */
    private static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();

        // Use the requested size only if it is an exact match; otherwise fall back to the preferred video size
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parms.setPreviewSize(width, height);
                return;
            }
        }

        Log.i(TAG, "Unable to set preview size to " + width + "x" + height);
        if (ppsfv != null) {
            parms.setPreviewSize(ppsfv.width, ppsfv.height);
        }
    }

    @Override
    public synchronized void RecStart() {
        Log.i("stc", String.format("=== RecStart! w=%d h=%d",
                mSTCSize.getWidth(), mSTCSize.getHeight()));

        // A second start while the muxer runs only flags the codec for restart and does not
        // prepare a new encoder.
        if(mMuxerStarted){
            mRestartCodec = true;
            return;
        }

        prepareEncoder(mSTCSize.getWidth(), mSTCSize.getHeight(), this.encBitRate, mSTCFramerate);

        mRecording = true;
        mRestartCodec = false;

        // Offset in ms between wall-clock time and System.nanoTime()
        long nanotime = System.nanoTime();
        // Example: with currentTimeMillis at 5000 and nanoTime at 2,000,000,000 (2000 ms),
        // mDeffTime is 3000.
        mDeffTime = System.currentTimeMillis() - (nanotime / 1000000L);

        startEncoder();
    }

    @Override
    public synchronized void RecStop() {
        // Stopping from the idle state is a no-op, so a repeated RecStop does not release an extra
        // permit or tear down the encoder twice.
        if(this.mStreamState == STREAM_STATE_IDLE) return;

        Log.i("stc", "=== RecStop!");

        // The extra permit lets the capture thread make one more listener pass even without a new
        // frame.
        mSem.release();
        frameWaitRelease();
        stopEncoder();
        releaseEncoder();
        mRecording = false;

        Log.i("stc", "=== RecStop exit.");
    }

    @Override
    public boolean reopen(final boolean isEnc) {

        // Recording is restarted only for isEnc; the ready notification below is posted in both
        // cases.
        if(isEnc){
            RecStop();
            RecStart();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // When a ready listener is set it is told first; mProxy is told in both branches.
                if (mReadyListener != null) {
                    mReadyListener.onDeviceReady();
                    mProxy.onCameraDeviceReady();
                } else {
                    mProxy.onCameraDeviceReady();
                }
            }
        });


        return true;
    }

    @Override
    public boolean open(boolean isEnc) {
        mRestartSession = false;
        mRestartCamera = false;

        mRestartCodec = isEnc;

        Log.i("stc",  String.format("=== remotecam:open mCameraFacing=%d mSTCSize=%s mSTCFramerate=%f",
                mCameraFacing, mSTCSize.toString(), mSTCFramerate) );
        // Asks the checker for API 3 with the stored facing, size and rate; a null result means no
        // matching device entry, so the session is not started.
        mDevInfo = mDevCheck.getSupportCameraDevice(3, mCameraFacing,
                mSTCSize.getWidth(), mSTCSize.getHeight(), mSTCFramerate);
        if (mDevInfo == null) {
            Log.w(TAG, "remote camera not supported.");
            return false;
        }

        int sizepos = mDevInfo.getSupportSizePosition(mSTCSize.getWidth(), mSTCSize.getHeight());
        // The capture size comes from the device's own size list, so it can differ from the
        // requested STC size.
        mCameraSize = mDevInfo.mSizeList.get(sizepos);

        startCaptureSession();


        return true;
    }
    @Override
    public synchronized void startCaptureSession() {
        Log.i("stc", "=== startCaptureSession!");

        // Drains permits left from a previous session so old releases do not fire the listener.
        this.mSem.drainPermits();

        synchronized (mLock) {
            // Stale frames from an earlier session are dropped even when the status check below
            // returns early.
            this.mJpgFrames.clear();
        }
        if(this.mCamStatus == ExternalCameraStatus.starting ||
                this.mCamStatus == ExternalCameraStatus.started){
            return;
        }
        this.mCanonClient.start();
        this.mCaptureThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The loop ends when the client stops running or when stopCaptureSession
                    // interrupts the blocked acquire; the InterruptedException is swallowed so the
                    // thread just exits.
                    while (mCanonClient.isRunning()) {
                        mSem.acquire();
                        if (mSurfaceFrameListener != null)
                            mSurfaceFrameListener.onFrameAvailable(mSurfaceTexture);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        this.mCaptureThread.start();

        this.mInitialized = true;
    }
    @Override
    public synchronized void stopCaptureSession() {
        Log.i("stc", "=== stopCaptureSession!");
        if(this.mCamStatus == ExternalCameraStatus.stopping ||
                this.mCamStatus == ExternalCameraStatus.stopped){
            return;
        }

        this.mCanonClient.stop();
        // The capture log is written after the client is stopped, into the root of external
        // storage.
        this.mCanonClient.writeCapLog(Environment.getExternalStorageDirectory().getPath() + "/canon_capture.log");
        synchronized (mLock) {
            this.mJpgFrames.clear();
        }
        // Ends a capture thread blocked in acquire(); the next start makes a new one.
        if (this.mCaptureThread != null) {
            this.mCaptureThread.interrupt();
            this.mCaptureThread = null;
        }

        this.mInitialized = false;

    }
    @Override
    public void close() {
        // Encoder teardown comes before the session stop, unlike RecStop it does not check the
        // stream state.
        stopEncoder();
        releaseEncoder();
        stopCaptureSession();
    }

    private void releaseCamera() {
        return;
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
        return mStreamState == STREAM_STATE_RECORDING;
    }

    @Override
    public void setReadyListener(ReadyListener ready) {
        mReadyListener = ready;
    }

    @Override
    public float[] updateTexture() {

        // Before startCaptureSession or after stopCaptureSession the last transform matrix is
        // returned unchanged.
        if(!this.mInitialized || this.mSurfaceTexture == null){
            return mStMatrix;
        }
        synchronized (mLock) {
            if (mCanonClient.getPTSUs() - mTm > 1000) {
                mTm = mCanonClient.getPTSUs();
            }

            // Example: with frames [a, b, c] queued, c is drawn and then a and b are recycled, so
            // the list is empty on exit.
            if (mJpgFrames.size() > 0) {
                // Draw only the newest frame and discard the rest
                Bitmap srcbm = mJpgFrames.remove(mJpgFrames.size() - 1);

                // decodeByteArray returns null for bytes it cannot decode; such entries are
                // skipped rather than drawn.
                if (srcbm != null) {
                    Canvas canvas = mSurface.lockHardwareCanvas();
                    canvas.drawBitmap(srcbm, 0, 0, null);
                    // Posting the canvas queues the image to the SurfaceTexture, and
                    // updateTexImage latches it into the GL texture, so it must run on the thread
                    // that owns the GL context.
                    mSurface.unlockCanvasAndPost(canvas);
                    mSurfaceTexture.updateTexImage();
                    srcbm.recycle();
                }

                while (mJpgFrames.size() > 0) {
                    Bitmap rbm = mJpgFrames.remove(0);
                    if (rbm != null) {
                        rbm.recycle();
                    }
                }
                mSurfaceTexture.getTransformMatrix(mStMatrix);
                // frameWaitRelease runs only when a frame was queued, whether or not it decoded.
                this.frameWaitRelease();
            }
        }

        return mStMatrix;
    }

    @Override
    public CameraImplBase.CameraRotation getCameraRotation() {
        return CameraImplBase.CameraRotation.ROTATION_0;
    }

    public Size getCameraSize() {
        return mCameraSize;
    }

    @Override
    public boolean getInitialized() {
        return mInitialized;
    }

    @Override
    public int capturePhoto() {
        return -1;
    }

    @Override
    public int getCameraZoom() {
        return mZoom;
    }

    @Override
    public int getCameraMaxZoom() {
        return 100;
    }

    @Override
    public int getCameraMinZoom() {
        return 100;
    }

    @Override
    public int setCameraZoom(int zoom) {
        return -1;
    }

    @Override
    public void doManualFocus(int position) {

    }

    @Override
    public void setFocusMode(int mode) {

    }

    @Override
    public void setTorchMode(boolean isOn) {

    }

    @Override
    public boolean isSupportTorch() {
        return false;
    }

    @Override
    public int setPreviewMode(int mode) {
        return 0;
    }

    @Override
    public void requestAction(CameraBase.EncodeAction act) {
        Log.i("stc", String.format("--- Camera requestAction action=%s", act.toString()));
        // Restart is a stop followed by a start; actions other than the three listed are ignored.
        if(act == CameraBase.EncodeAction.Restart){
            RecStop();
            RecStart();
        }else if(act == CameraBase.EncodeAction.Start){
            RecStart();
        }else if(act == CameraBase.EncodeAction.Stop){
            RecStop();
        }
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
        return this.mSTCSize.getWidth();
    }

    @Override
    public int getStcHeight() {
        return this.mSTCSize.getHeight();
    }

    @Override
    public void setCameraRotation() {


    }

    @Override
    public int[] getAvailableCamera() {
        return new int[] { 0, 0, 1 };
    }

    @Override
    public int setCaptureConfig(int width, int height, int camera_facing, double fps) {

        Log.i("stc",  String.format("===== setConfig. w=%d h=%d cam=%d fr=%f", width, height, camera_facing, fps) );

        mSTCSize = new Size(width, height);
        mSTCFramerate = fps;

        // mCameraFacing is static, so the comparison is against the value last set by any
        // instance.
        if(mCameraFacing != camera_facing){
            mRestartCamera = true;
        }
        mCameraFacing = camera_facing;

        return 0;
    }

    @Override
    public double getCaptureFramerate(){
        return mSTCFramerate;
    }

    @Override
    public int setPhotoConfig(int width, int height, int format) {
        return 0;
    }

    @Override
    public int setPhotoHighRezoConfig(int enable) {
        return 0;
    }

    @Override
    public void onCommand(int type, String data){
        if(type == StcCameraImplement.CameraCmdBR){
            // data must be a decimal integer; Integer.parseInt throws NumberFormatException
            // otherwise, and the exception leaves this method.
            int br = Integer.parseInt(data);
            setTargetBitrate(br);
        }else if(type == StcCameraImplement.CameraCmdControl){
            Log.i("stc",  String.format("===== onCommand. cmd=%d ", type) + data );

            int action = Integer.parseInt(data);
            // Action 1 restarts recording, 3 stops it, 4 and 5 request a key frame without and
            // with force; any other value does nothing.
            if(action == 1){
                RecStop();
                RecStart();
            }else if(action == 3){
                RecStop();
            }else if(action == 4){
                requestkeyFrame(false);
            }else if(action == 5){
                requestkeyFrame(true);
            }
        }
    }

    @Override
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener ftl) {
        this.mSurfaceFrameListener = ftl;
    }

    @Override
    public DrawerBase makeDrawer() {
        return new GLDrawer2D();
    }

    @Override
    public void onFrameData(byte[] buf, int length) {
        synchronized (mLock){
            // Only the Bitmap is kept, so buf can be reused by the caller after this returns.
            this.mJpgFrames.add(BitmapFactory.decodeByteArray(buf, 0, buf.length));
        }
        // Released outside mLock; each permit lets the capture thread call the frame listener
        // once.
        this.mSem.release();
        // The two client calls run only for the first frame this instance receives, and their
        // results are discarded.
        if(this.mFirstFrame){
            mCanonClient.getPTSUs();
            this.mCanonClient.getLiveRequestEndTime();
            this.mFirstFrame = false;
        }
    }

    @Override
    public void onStatusChange(ExternalCameraStatus status) {
        this.mCamStatus = status;
        // Only the started status triggers callbacks; every status is still recorded above.
        if(status != ExternalCameraStatus.started){
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReadyListener != null) {
                    mReadyListener.onDeviceReady();
                    mProxy.onCameraDeviceReady();
                } else {
                    mProxy.onCameraDeviceReady();
                }
            }
        });

        // Recording that was active before the status change is started again once the camera
        // reports started.
        if(this.mRecording) RecStart();

    }

    @Override
    public void onError(int errorType) {
        // Errors go straight to mProxy on the calling thread, not through mHandler.
        mProxy.onCameraDeviceError( errorType);
    }

}
