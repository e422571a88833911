/*
 * Drives a USB video camera through UVCCameraHelper and feeds its preview into an OpenGL texture
 * that the encoder and drawer read. The USB callbacks run in order: attach requests permission,
 * connect probes the supported sizes, and a delayed step on the main thread reports readiness and
 * starts capture. open and startCaptureSession choose a capture size from the probed lists,
 * preferring MJPEG whenever any MJPEG size exists, and set the resolution on a worker thread. A
 * 3-second frame-arrival timer applies the resolution again until a preview frame comes in. The
 * recording methods run the encoder inherited from CameraImplement, and a semaphore is drained
 * when capture starts and released when recording stops.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.utils.HandlerThreadHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import jp.co.zensavia.stc.sdk.CameraBase;
import jp.co.zensavia.stc.sdk.CameraImplBase;
import jp.co.zensavia.stc.sdk.DrawerBase;

public class UVCCameraImpl extends CameraImplement implements
        IFrameCallback,
        UVCCameraHelper.OnMyDevConnectListener,
        CameraViewInterface {

    private static final String TAG = "UVCCamera";
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PREVIEW_HEIGHT = 720;

    /**
     * True on API level Q and later; the size probe in onConnectDev then accepts only 1280x720 and
     * skips 1920x1080.
     */
    private boolean mFixed;
    private boolean mFirstFrame = true;
    /**
     * Set by startCaptureSession and cleared by stopCaptureSession; it gates repeat session
     * starts, texture updates and frame forwarding.
     */
    private boolean mInitialized = false;
    private boolean mAttach;
    private int mZoom = 100;
    private boolean mRestartSession;
    private boolean mRestartCamera;
    private boolean mRestartCodec;
    /**
     * Static, so every instance shares it; setCaptureConfig writes it and open passes it to the
     * device checker.
     */
    private static int mCameraFacing;
    /**
     * Runs on its own handler thread; permission requests, delayed resolution updates and the
     * frame-arrival timer are posted here rather than to the main thread.
     */
    private Handler mWorkerHandler;
    private Handler mHandler;
    private long mWorkerThreadID = -1;
    private Activity mActivity;
    private DeviceCheckerBase.CameraDeviceInfo mDevInfo = null;
    private boolean mGetDevInfo = false;
    private ReadyListener mReadyListener = null;
    /**
     * Number of permits; startCaptureSession takes them all at once and RecStop gives back one.
     */
    private final int mSemCnt = 300;
    private UsbDevice mUsbDevice;
    /**
     * Set by open and cleared by close; decides whether a connected device starts capture and
     * which texture is passed to the frame listener.
     */
    private boolean mUvcCapture;
    /**
     * Tracks whether mRestartRun is pending, so clearing the timer only calls removeCallbacks when
     * something was posted.
     */
    private boolean mRestartRunSet;
    private int mDataType = 1;

    private UVCCameraHelper mCameraHelper;
    private Semaphore mSem;
    private SurfaceTexture mSurfaceTexture;
    private Surface       mSurface;
    private SurfaceTexture mSurfaceTextureInit;  // 初期化用ダミー
    private Surface       mSurfaceInit;  // 初期化用ダミー

    private SurfaceTexture.OnFrameAvailableListener mSurfaceFrameListener;

    // Re-applies the resolution when no frame has arrived within the timeout
    private Runnable mRestartRun = new Runnable() {
        @Override
        public void run () {
            // Uses the same format rule as startCaptureSession (MJPEG if any MJPEG size was
            // probed), so the retry asks for the format the session first used.
            int dataType = mJpgSizes.size() == 0 ? UVCCameraHelper.FRAME_FORMAT_YUYV : UVCCameraHelper.FRAME_FORMAT_MJPEG;
            traceLog(String.format("=== usb:restart:updateResolution capture-size=%s format=%s", mCameraSize.toString(), dataType == UVCCameraHelper.FRAME_FORMAT_MJPEG ? "jpeg" : "raw" ));
            mCameraHelper.updateResolution(mCameraSize.getWidth(), mCameraSize.getHeight(), dataType, true);
            // Re-arms itself, so while no frame arrives the resolution is applied again every 3
            // seconds.
            setFrameArrivalTimer();
        }
    };

    /**
     * Filled by onConnectDev from probed entries of type 4; emptied on each new attach so a new
     * device is probed again.
     */
    ArrayList<Size> mRawSizes = new ArrayList<>();
    /**
     * Filled from probed entries of type 6; when it is not empty, MJPEG is chosen over YUYV
     * everywhere a format is picked.
     */
    ArrayList<Size> mJpgSizes = new ArrayList<>();
    Thread mCaptureThread = null;
    long mTm = 0;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);


    public UVCCameraImpl(Activity activity, int textureID, StcCameraProxy proxy, int encodeType, DeviceCheckerBase devcheck, EGLContext shared_context) {
        super(1, encodeType, devcheck, true);
        this.mActivity = activity;
        this.mTextureID = textureID;
        this.mProxy = proxy;

        // Build.VERSION_CODES.Q is API 29, so mFixed is true on Android 10 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mFixed = true;
        }
        if (mWorkerHandler == null) {
            mWorkerHandler = HandlerThreadHandler.createHandler("UVCCamera");
            mWorkerThreadID = mWorkerHandler.getLooper().getThread().getId();
        }

        // Always 100, because min and max zoom are both fixed at 100.
        mZoom = getCameraMinZoom();
        // Starting size before any configuration; the main texture and the dummy texture get this
        // as their default buffer size.
        mCameraSize = new Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
        mHandler = new Handler(Looper.getMainLooper());
        mRecordingStream = new UVCCameraRecordingStream(this, encodeType);

        Matrix.setIdentityM(mMatrix, 0);
        Matrix.setIdentityM(mMatrix, 16);
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The caller-supplied texture name backs the preview that updateTexture latches.
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        mSurfaceTexture.setDefaultBufferSize(mCameraSize.getWidth(), mCameraSize.getHeight());
        mSurface = new Surface(mSurfaceTexture);
        // 初期化用ダミー
        mSurfaceTextureInit = new SurfaceTexture(mTextureID + 1);
        mSurfaceTextureInit.setDefaultBufferSize(mCameraSize.getWidth(), mCameraSize.getHeight());
        mSurfaceInit = new Surface(mSurfaceTextureInit);
        mEGLContext = shared_context;

        mCameraHelper = UVCCameraHelper.getInstance();
        mCameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_YUYV);
        // Registers this object for the device callbacks below (attach, detach, cancel, connect,
        // disconnect) and as the camera view.
        mCameraHelper.initUSBMonitor(mActivity, this, this);

        mCameraHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv) {
                // Any arriving frame cancels the pending restart, so the retry in mRestartRun only
                // fires when frames stop after a resolution change.
                clearFrameArrivalTimer();
                // Frames are forwarded only after startCaptureSession ran and a listener was set;
                // earlier frames are dropped silently.
                if (mInitialized == true && mSurfaceTexture != null && mSurfaceFrameListener != null) {
                    mSurfaceFrameListener.onFrameAvailable(mUvcCapture ? mSurfaceTexture : mSurfaceTextureInit);
                }
            }
        });
        mSem = new Semaphore(mSemCnt);
    }


    @Override
    public void doEncode(int textureId) {
        // Outside the recording state the call has no effect; while recording it just remembers
        // the texture and counts the frame.
        if (mStreamState == STREAM_STATE_RECORDING) {
            mTextureID = textureId;
            mFrameCnt++;
        }
    }


    @Override
    public void onAttachDev(UsbDevice device) {
        // Only one device is handled at a time; further attaches are ignored until onDettachDev
        // clears mUsbDevice.
        if (mUsbDevice != null) {
            return;
        }
		Log.d("UVC", String.format("=== usb:onAttachDev id=%d name=%s", device.getDeviceId(), device.getDeviceName()));
        mUsbDevice = device;
        mAttach = true;
        mRawSizes.clear();
        mJpgSizes.clear();
        // Locks the ready listener here; the unlock comes later from onCancelDev when permission
        // is refused, or from the delayed step in onConnectDev.
        if (mReadyListener != null) {
            mReadyListener.onCameraDeviceLock();
        }
        // The permission request is posted to the worker thread so the callback returns right
        // away.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraHelper.requestPermission(mUsbDevice);
            }
        });
    }


    @Override
    public void onDettachDev(UsbDevice device) {
		Log.d("UVC", String.format("=== usb:onDettachDev id=%d name=%s", device.getDeviceId(), device.getDeviceName() ));
        // Closes the camera but leaves mInitialized and the size lists alone; the lists are
        // cleared on the next attach.
        mAttach = false;
		mCameraHelper.closeCamera();
        mUsbDevice = null;
        Toast.makeText( mActivity, mActivity.getString( R.string.toast_msg_uvc_dettache ), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCancelDev(UsbDevice device) {
        if (mReadyListener != null) {
            mReadyListener.onCameraDeviceUnlock();
        }
    }


    @Override
    public void onConnectDev(UsbDevice device, boolean isConnected) {

        traceLog(String.format("=== usb:connected device:%s", device.getDeviceName()));
        // Probes sizes only once per attach, because onAttachDev empties both lists.
        if (mJpgSizes.size() == 0 && mRawSizes.size() == 0) {
            List<com.serenegiant.usb.Size> sizes = null;
            int timeout = 5;
            // Polls at most 5 times, 500 ms apart, so this thread can block for about 2.5 s while
            // the helper has no size list yet.
            for (int i = 0; i < timeout; i++) {
                sizes = mCameraHelper.getSupportedPreviewSizes();
                if (sizes != null) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            if (sizes != null) {
                for (com.serenegiant.usb.Size item : sizes) {

                    // Since && binds tighter than ||, this accepts 1920x1080 only when mFixed is
                    // false, and 1280x720 always.
                    if (item.width == 1920 && item.height == 1080 && !mFixed || item.width == 1280 && item.height == 720) {
                        if (item.type == 4) {
                            mRawSizes.add(new Size(item.width, item.height));
                        } else if (item.type == 6) {
                            mJpgSizes.add(new Size(item.width, item.height));
                        }
                        traceLog(String.format("=== usb:device check:support type=%d frame_int=%d frame_type=%d size=%s",
                                item.type, item.frameIntervalIndex, item.frameIntervalType, item.toString()));
                    }
                }

                // If both a 640-wide and a 1280-wide raw entry are present, the last 640-wide one
                // is removed so the 1280 size is kept.
                int pos_640x480_raw = -1;
                int pos_1280x720_raw = -1;
                for (int i=0; i<mRawSizes.size(); i++) {
                    if (mRawSizes.get(i).getWidth() == 1280) {
                        pos_1280x720_raw = i;
                    }
                    if (mRawSizes.get(i).getWidth() == 640) {
                        pos_640x480_raw = i;
                    }
                }

                if (pos_640x480_raw >= 0 && pos_1280x720_raw >= 0) {
                    mRawSizes.remove(pos_640x480_raw);
                }

                int pos_1280x720_jpg = -1;
                int pos_640x480_jpg = -1;
                for (int i=0; i<mJpgSizes.size(); i++) {
                    if (mJpgSizes.get(i).getWidth() == 1280) {
                        pos_1280x720_jpg = i;
                    }
                    if (mJpgSizes.get(i).getWidth() == 640) {
                        pos_640x480_jpg = i;
                    }
                }
                if (pos_640x480_jpg >= 0 && pos_1280x720_jpg >= 0) {
                    mJpgSizes.remove(pos_640x480_jpg);
                }

            }
			Log.d("stc", String.format("=== usb:onConnectDev support size:raw=%d jpeg=%d mUvcCapture=%s", mRawSizes.size(), mJpgSizes.size(), mUvcCapture));
            mGetDevInfo = true;
        }
        // Readiness is reported on the main thread 3000 ms after the connect callback, so that
        // Toast and listener calls run on the UI thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
				Log.d("UVC", String.format("=== usb:onConnectDev mGetDevInfo=%b mUvcCapture=%b　mRecording=%b", mGetDevInfo, mUvcCapture, mRecording));
                Toast.makeText(mActivity, mActivity.getString(R.string.toast_msg_uvc_attache), Toast.LENGTH_SHORT).show();
				// Listener calls run in this order: unlock first (pairing the lock from
				// onAttachDev), then ready; the proxy is notified whether or not a listener
				// exists.
				if (mReadyListener != null) {
					mReadyListener.onCameraDeviceUnlock();
				}
				if (mReadyListener != null) {
					mReadyListener.onDeviceReady();
					mProxy.onCameraDeviceReady();
                }else {
                    mProxy.onCameraDeviceReady();
                }
                // If open was called before the device connected, capture starts now that the size
                // lists are filled.
                if (mUvcCapture) {
                    startCaptureSession();
                }
                // Recording that was on before a reconnect starts again here.
                if (mRecording) {
                    RecStart();
                }
            }
        }, 3000);
    }


    @Override
    public void onDisConnectDev(UsbDevice device) {
		traceLog(String.format("=== usb:disconnected device-id=%d name=%s", device.getDeviceId(), device.getDeviceName()));
        Log.d("UVC", String.format("=== usb:disconnected mGetDevInfo=%b mUvcCapture=%b", mGetDevInfo, mUvcCapture));
        mGetDevInfo = false;
    }


    /**
     * Uses the exact width x height when the legacy camera lists it; otherwise it falls back to
     * the preferred video size, or leaves the parameters unchanged if there is none.
     */
    private static void choosePreviewSize(final Camera.Parameters params, final int width, final int height) {
        final Camera.Size preferredSize = params.getPreferredPreviewSizeForVideo();

        for (final Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                params.setPreviewSize(width, height);
                return;
            }
        }
        Log.i(TAG, "Unable to set preview size to " + width + "x" + height);
        if (preferredSize != null) {
            params.setPreviewSize(preferredSize.width, preferredSize.height);
        }
    }


    @Override
    public synchronized void RecStart() {

        traceLog(String.format( "=== usb:RecStart! w=%d h=%d",  mSTCSize.getWidth(), mSTCSize.getHeight()));

        // When the muxer is already running, no second encoder is prepared; only mRestartCodec is
        // set.
        if (mMuxerStarted == true) {
            mRestartCodec = true;
        }
        else {
            prepareEncoder(mSTCSize.getWidth(), mSTCSize.getHeight(), encBitRate, mSTCFramerate);
            mRecording = true;
            mRestartCodec = false;

            final long nsec = System.nanoTime();
            // Offset between wall-clock and monotonic milliseconds. For example, 5,000,000 ms wall
            // clock and a nanoTime of 2,000,000,000,000 ns (2,000,000 ms) give 3,000,000, which
            // converts monotonic times to wall-clock times.
            mDeffTime = System.currentTimeMillis() - nsec / 1000000;

            startEncoder();
        }
    }


    @Override
    public synchronized void RecStop() {

        // Returns early when nothing was started, so a repeated stop does no teardown.
        if (mStreamState == STREAM_STATE_IDLE && mRecording == false) {
            return;
        }
        traceLog("=== usb:RecStop!");
        // Gives one permit back to the semaphore that startCaptureSession drained, before the
        // frame wait and the encoder teardown run.
        mSem.release();

        frameWaitRelease();
        stopEncoder();
        releaseEncoder();
        mRecording = false;
        Log.i( "stc", "=== RecStop exit." );
    }


    @Override
    public boolean open(boolean bStartCodec) {
        mRestartSession = false;
        mRestartCamera = false;
        mRestartCodec = bStartCodec;
        mUvcCapture = true;
        // This starting value is replaced just below, either by the device checker's matching size
        // or by 640x480 when the checker finds none.
        mCameraSize = mSTCSize;
        mDevInfo = mDevCheck.getSupportCameraDevice(4, mCameraFacing, mSTCSize.getWidth(), mSTCSize.getHeight(), mSTCFramerate);
		Log.i("stc", String.format("=== usb:open mCameraFacing=%d capSize=%s mSTCFramerate=%f mDevInfo=%s", mCameraFacing, mSTCSize.toString(), mSTCFramerate, mDevInfo));
		if (mDevInfo == null) {
            mCameraSize = new Size( 640, 480 );
        } else {
            mCameraSize = mDevInfo.mSizeList.get( mDevInfo.getSupportSizePosition(mSTCSize.getWidth(), mSTCSize.getHeight()) );
        }
        traceLog(String.format("=== usb:open capture-size=%s, stc-size=%s",  mCameraSize, mSTCSize));
        startCaptureSession();
        return true;
    }


    @Override
    public synchronized void startCaptureSession() {
		Log.i("stc", String.format("=== usb:startCaptureSession! mUvcCapture=%b mUsbDevice=%s raw=%d jpeg=%d　mCameraSize=%s mInitialized=%b",
				mUvcCapture, mUsbDevice == null ? "null" : mUsbDevice.getDeviceName(), mRawSizes.size(), mJpgSizes.size(), mCameraSize, mInitialized));
        // Takes all mSemCnt permits if they are free; tryAcquire fails without blocking when any
        // are missing.
        mSem.tryAcquire(mSemCnt);
        if (mInitialized == false) {
            // With no probed sizes (no device connected yet) it reports -5 and leaves mInitialized
            // false, so a later call after connect can still start.
            if (mRawSizes.size() <= 0 && mJpgSizes.size() <= 0) {
                mProxy.onCameraDeviceError(-5);
                return;
            }
            int dataType = mJpgSizes.size() == 0 ? UVCCameraHelper.FRAME_FORMAT_YUYV : UVCCameraHelper.FRAME_FORMAT_MJPEG;
            // Snaps the requested size to a probed size of the chosen format before the resolution
            // is applied.
            mCameraSize = getSupportSize(mCameraSize.getWidth(), mCameraSize.getHeight(), dataType);
            // The resolution is applied 300 ms later on the worker thread, which also arms the
            // frame-arrival timer.
            mWorkerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int dataType = mJpgSizes.size() == 0 ? UVCCameraHelper.FRAME_FORMAT_YUYV : UVCCameraHelper.FRAME_FORMAT_MJPEG;
                    traceLog(String.format("=== usb:updateResolution capture-size=%s format=%s", mCameraSize.toString(), dataType == UVCCameraHelper.FRAME_FORMAT_MJPEG ? "jpeg" : "raw" ));
                    mCameraHelper.updateResolution(mCameraSize.getWidth(), mCameraSize.getHeight(), dataType, false);
                    setFrameArrivalTimer();
                }
            },300);
            // Set right away, before the posted update runs, so calls made in the meantime do
            // nothing.
            mInitialized = true;
        }
    }


    /**
     * Returns an exact match when there is one. Otherwise the last entry whose height equals the
     * request wins, else the last entry shorter than the request that is taller than the current
     * pick, else the first entry. Example: asking 1920x1080 from [1280x720] gives 1280x720; an
     * empty list gives 640x480.
     */
    private Size getSupportSize(int width, int height, int imageformat) {
        ArrayList<Size> sizes = imageformat == UVCCameraHelper.FRAME_FORMAT_YUYV ? mRawSizes : mJpgSizes;
        Size ss = null;
        for (Size s: sizes) {
            if (s.getWidth() == width && s.getHeight() == height) {
                ss = s;
                break;
            }
            if (ss == null) {
                ss = s;
            }
            if (s.getHeight() == height) {
                ss = s;
            }
            // Prefers the tallest entry still below the requested height. Example: ss = 640x480, s
            // = 1280x720 and a request of height 1080 move the pick to 1280x720.
            if (ss.getHeight() < s.getHeight() && height > s.getHeight()) {
                ss = s;
            }
        }
        if (ss != null){
            traceLog(String.format("=== usb:getSupportSize(sup) width=%d height=%d fmt=%d res=%s",  width, height, imageformat, ss));
            return ss;
        } else {
            traceLog(String.format("=== usb:getSupportSize(fix) width=%d height=%d fmt=%d res=%s",  width, height, imageformat, "640x480"));
            return new Size( 640, 480 );
        }
    }


    @Override
    public synchronized void stopCaptureSession(){
        Log.d("stc", String.format("=== usb:stopCaptureSession! mInitialized=%b mUvcCapture=%b", mInitialized, mUvcCapture));
        // Cancels the pending retry so no updateResolution runs after the session ends.
        clearFrameArrivalTimer();
        mInitialized = false;
    }


    @Override
    public void close() {
        Log.d("stc", "=== usb:close ...");
        // Tears the encoder down before the session, then clears mUvcCapture so that a later
        // connect does not start capture on its own.
        stopEncoder();
        releaseEncoder();
        stopCaptureSession();
        mUvcCapture = false;
    }


    @Override
    public boolean reopen(boolean bStartCodec) {
        return true;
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
        return (mStreamState == STREAM_STATE_RECORDING) ? true : false;
    }


    @Override
    public void setReadyListener( ReadyListener listener ){
        if (listener == null) {
            return;
        }
        mReadyListener = listener;
    }


    @Override
    public float[] updateTexture() {

        // Before a session starts, the last transform matrix is returned without touching the
        // texture.
        if(mInitialized != true || mSurfaceTexture == null) {
            return mStMatrix;
        }
        // updateTexImage must run on the GL thread whose context owns the texture; mLock
        // serializes it with other users of mStMatrix.
        synchronized( mLock ) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mStMatrix);
        }
        return mStMatrix;
    }


    @Override
    public CameraImplBase.CameraRotation getCameraRotation() {
        return CameraImplBase.CameraRotation.ROTATION_0;
    }
    @Override
    public void setCameraRotation() {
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
    public Bitmap captureStillImage(int w, int h) {
        return null;
    }


    @Override
    public void doManualFocus(int mode) {

    }


    @Override
    public int getCameraZoom() {
        return mZoom;
    }


    @Override
    public int getCameraMinZoom() {
        // Min and max zoom are both 100, so zoom is fixed and setCameraZoom always returns -1.
        return 100;
    }


    @Override
    public int getCameraMaxZoom() {
        return 100;
    }


    @Override
    public int setCameraZoom(int zoom_rate) {
        return -1;
    }


    @Override
    public void setFocusMode(int focusmode) {

    }


    @Override
    public int setPhotoConfig(int width, int height, int format) {
        return 0;
    }


    @Override
    public int setPhotoHighRezoConfig(int highrezo) {
        return 0;
    }


    @Override
    public void setTorchMode(boolean onoff) {

    }


    @Override
    public boolean isSupportTorch() {
        return false;
    }


    @Override
    public void requestAction(CameraBase.EncodeAction action) {
        Log.i( "stc", String.format( "=== usb:Camera requestAction action=%s", action.toString() ));
        // A restart is a full RecStop followed by RecStart, so the encoder is released and
        // prepared again.
        if(action == CameraBase.EncodeAction.Restart) {
            RecStop();
            RecStart();
        }else if( action == CameraBase.EncodeAction.Start ) {
            RecStart();
        } else if( action == CameraBase.EncodeAction.Stop ) {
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
        return mSTCSize.getWidth();
    }


    @Override
    public int getStcHeight() {
        return mSTCSize.getHeight();
    }


    @Override
    public int[] getAvailableCamera() {
        return new int[] { 0, 0, 1 };
    }


    @Override
    public int setCaptureConfig(int width, int height, int cameraFacing, double captureFramerate) {
        Log.i("stc", String.format("===== usb:setConfig. w=%d h=%d cam=%d fr=%f", width, height, cameraFacing, captureFramerate));
        // Compares against the previous mSTCSize before it is overwritten below; only a change of
        // size rebuilds the encoder.
        boolean bChanged = mSTCSize.getWidth() == width && mSTCSize.getHeight() == height ? false : true;
        int dataType = mJpgSizes.size() == 0 ? UVCCameraHelper.FRAME_FORMAT_YUYV : UVCCameraHelper.FRAME_FORMAT_MJPEG;
        // mCameraSize, the STC size, the frame rate and the facing are updated even when the size
        // did not change.
        mCameraSize = getSupportSize(width, height, dataType);
        mSTCSize = new Size(width, height);
        mSTCFramerate = captureFramerate;
        mCameraFacing = cameraFacing;
        // The encoder is stopped and released before the resolution changes and started again
        // afterwards; the frame-arrival timer covers a device that sends no frames at the new
        // size.
        if (bChanged) {
            stopEncoder();
            releaseEncoder();
            mCameraHelper.updateResolution(mCameraSize.getWidth(), mCameraSize.getHeight(), dataType, false);
            setFrameArrivalTimer();
            startEncoder();
        }
        return 0;
    }

    private void clearFrameArrivalTimer() {
        if( mRestartRunSet ) {
            mWorkerHandler.removeCallbacks(mRestartRun);
            mRestartRunSet = false;
        }
    }

    private void setFrameArrivalTimer() {
        // Clearing first keeps at most one retry pending on the worker handler.
        clearFrameArrivalTimer();
        mWorkerHandler.postDelayed( mRestartRun, 3000 );
        mRestartRunSet = true;
    }

    @Override
    public double getCaptureFramerate() {
        return mSTCFramerate;
    }


    @Override
    public void onCommand(int key, String value) {
        if (key == StcCameraImplement.CameraCmdBR) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and nothing
            // here catches it.
            int bitrate = Integer.parseInt(value);
            setTargetBitrate(bitrate);
        } else if(key == StcCameraImplement.CameraCmdControl ) {
            Log.i("stc", String.format("===== usb:onCommand. cmd=%d ", key) + value);
            int ctrl = Integer.parseInt(value);
            // Value 1 restarts recording, 3 stops it, and 4 and 5 call requestkeyFrame with false
            // and true; other values are ignored.
            if(ctrl == 1) {
                RecStop();
                RecStart();
            } else if(ctrl == 3) {
                RecStop();
            } else if( ctrl == 4 ) {
                requestkeyFrame(false);
            } else if( ctrl == 5 ) {
                requestkeyFrame(true);
            }
        }
    }


    @Override
    public void setCallback(CameraViewInterface.Callback callback) {
    }


    @Override
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener)  {
        // Called from onPreviewResult for each preview frame once the session is initialized.
        mSurfaceFrameListener = listener;
    }


    @Override
    public DrawerBase makeDrawer() {
        return new GLDrawer2D();
    }


    @Override
    public void onPause() {
    }


    @Override
    public void onResume() {
    }


    public boolean isAttached() {
        return mAttach;
    }


    @Override
    public void onFrame (ByteBuffer frame) {
    }


    @Override
    public SurfaceTexture getSurfaceTexture() {
        Log.d("UVCCamera", String.format("=== usb:getSurfaceTex jpeg=%d raw=%d mUvcCapture=%b",  mJpgSizes.size(), mRawSizes.size(), mUvcCapture));
        return mSurfaceTexture;
    }


    @Override
    public Surface getSurface() {
        Log.d("UVCCamera", String.format("=== usb:getSurface jpeg=%d raw=%d mUvcCapture=%b",  mJpgSizes.size(), mRawSizes.size(), mUvcCapture));
        return mSurface;
    }


    @Override
    public boolean hasSurface() {
        // Always true after construction, since the constructor creates mSurfaceTexture and
        // nothing here sets it back to null.
        return (mSurfaceTexture == null) ? false : true;
    }


    @Override
    public int setPreviewMode(int previewmode) {
        return 0;
    }


    public void registUVCCamera(){
        // Starts delivery of the USB device callbacks handled above; pair it with
        // unregistUVCCamera.
        mCameraHelper.registerUSB();
    }


    public void unregistUVCCamera(){
        mCameraHelper.unregisterUSB();
    }

}
