/*
 * Wraps a native camera-streaming library in an Android NativeActivity: it loads the library,
 * exposes its functions as JNI methods, and connects them to a GLSurfaceView-based Renderer that
 * acts as the camera control object. Startup runs in a fixed order: onCreate initializes the core
 * and checks permissions, addPreview creates the view, and startCapture builds a device checker on
 * a background thread before the Renderer is created. Calls coming from the core (status, capture,
 * transfer, license and camera-command notifications) are passed as small Runnables to the
 * main-thread handler or the background handler. They reach overridable on* hooks that subclasses
 * implement. Lifecycle callbacks start and stop a memory watchdog, a periodic capture-image sender
 * and a Bluetooth SCO router.
 */
package jp.co.zensavia.stc.sdk;

import android.Manifest;
import android.app.NativeActivity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.stc.sdk.camera.DeviceAutoChecker;
import jp.co.zensavia.stc.sdk.camera.DeviceCheckerBase;
import jp.co.zensavia.stc.sdk.camera.DeviceLogger;
import jp.co.zensavia.stc.sdk.camera.Renderer;
import jp.co.zensavia.stc.sdk.camera.StcCameraImplement;
import jp.co.zensavia.stc.sdk.camera.StcCameraProxy;

/**
 *
 * StcCameraActivity
 */

public class StcCameraActivity extends NativeActivity implements StcCameraEventListener,StcCameraProxy,LicenseRegisterProxy,DeviceLogger
{
    static {
        // Runs once when the class is loaded, so every native method declared below is bound
        // before any instance calls it.
        System.loadLibrary("stccam");
    }

    // ***********************************************************************************
    // ===  Private Constant
    // ***********************************************************************************
    /** Camera request code for camera permission request */
    private static final int REQUEST_CAMERA_RESULT = 1;
    /** Camera request code for write storage permission request */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    /** Camera request code for record audio permission request */
    private static final int REQUEST_RECORD_AUDIO = 3;
    /** Camera request code for internet permission request */
    private static final int REQUEST_INTERNET = 4;


    // ***********************************************************************************
    // ===  Public Constant
    // ***********************************************************************************
    /** Connect mode Live */
    public static final int STC_CONNECT_MODE_LIVE = 1;
    /** Connect mode File */
    public static final int STC_CONNECT_MODE_FILE = 2;

    // STC status const
    /** STC not initialized */
    public static final int STC_STATUS_NOT_INITIALIZE = -1;
    /** STC status idle */
    public static final int STC_STATUS_IDLE = 0;
    /** STC status connecting */
    public static final int STC_STATUS_CONNECTING = 1;
    /** STC status connected */
    public static final int STC_STATUS_CONNECTED = 2;
    /** STC status disconnecting */
    public static final int STC_STATUS_DISCONNECTING = 3;

    // STC status string-const
    /** STC status string idle */
    public static final String STC_STATUS_STR_IDLE = "disconnected";
    /** STC status string connecting */
    public static final String STC_STATUS_STR_CONNECTING = "connecting";
    /** STC status string connected */
    public static final String STC_STATUS_STR_CONNECTED  = "connected";
    /** STC status string disconnecting */
    public static final String STC_STATUS_STR_DISCONNECTING = "disconnecting";

    /** Disconnect result OK */
    public static final int STC_DISCONNECT_RESULT_REQUEST = 0;

    /**
     * AttachedDevice Remote
     * Attached-Device: REMOTE device
     */
    public static final int STC_ATTACHED_DEVICE_REMOTE = 1;

    /**
     * AttachedDevice UVC
     * Attached-Device: UVC device
     */
    public static final int STC_ATTACHED_DEVICE_UVC = 2;

    // config const
    public static final String STC_CONFIG_PROTOCOL  = "stc_protocol";
    /**
     * Key strings for STC configuration; none of them is referenced inside this class itself.
     */
    public static final String STC_CONFIG_USER_ID   = "user_id";
    public static final String STC_CONFIG_CAM_ID    = "cam_id";
    public static final String STC_CONFIG_CAM_NAME  = "cam_name";
    public static final String STC_CONFIG_CAM_AUTH  = "cam_auth";
    public static final String STC_CONFIG_CAM_CH  = "cam_channel";
    public static final String STC_CONFIG_PORT      = "view_port";
    public static final String STC_CONFIG_PHOTO_SIZE= "photo_size";
    public static final String STC_CONFIG_VIDEO_STANDARD = "video_standard";
    public static final String STC_CONFIG_VIDEO_RESO = "video_reso";


//　■　How to use registLicense
//　↓
//　 1. Get authorization key
//　↓
//　 2. Decode authorization key
//　↓
//　 3. Register (pass the key string to registLicense)
//
    /**
     * Register Ok
     * Register completed successfully
     */
    public static final int STC_REGIST_STATUS_OK = 0;

    /**
     * Closed net (Already regist key)
     * Register/network error
     * Using a key has been already registered.
     */
    public static final int STC_REGIST_STATUS_CLOSED_NET_LICENSE = 1;

    /**
     * Connection failed
     * Register/network error
     * Failed to connect to the authorization service
     */
    public static final int STC_REGIST_STATUS_CONNECT_FAIL = -1;

    /**
     * Delivery error
     * Register/network error
     * Failed to send authorization key(Response is not returned)
     */
    public static final int STC_REGIST_STATUS_SEND_ERROR = -2;

    /**
     * server error
     * Register/network error
     * Error with authorization service
     */
    public static final int STC_REGIST_STATUS_SERVER_ERROR = -3;

    /**
     * Bad key
     * The key is illegal.
     */
    public static final int STC_REGIST_STATUS_AUTH_BAD_KEY = -5;
    /**
     * Time limit over
     * The key's object date is already passed.
     */
    public static final int STC_REGIST_STATUS_AUTH_TIME_LIMIT_OVER = -6;

    // ***********************************************************************************
    // ===  JNI Method
    // ***********************************************************************************
	/** Initalize STCCAM */
    public native int stcInitialize();
	/** Output trace log in STCCAM. */
    public native void traceLog(String log);
	/** Start live session. */
    public native int liveStart(String address);
	/** Start live session. */
    public native int liveStartWithPort(String address,int port);
	/** Stop live session. */
    public native int liveStop();
	/** Start file session. */
    public native int fileTransferStart(String address);
	/** Start file session. */
    public native int fileTransferStartWithPort(String address,int port);
	/** Stop file transfer. */
    public native int fileTransferCancel(int fileNo);
	/** Set setting to STCCAM. */
    public native int setSetting(String key,String value);
	/** Get setting from STCCAM. */
    public native String getSetting(String key);
	/** Get sdk version from STCCAM. */
    public native String getSDKVersion();
	/** Get connect time from STCCAM. */
    public native long getConnectTime();
	/** Send buzzer request. */
    public native int sendBuzzerReq();
    /* Set auto recording mode. */
    public native int setAutomaticRecording(int _mode);
	/** Set mixing local audio. */
    public native int setMixingLocalAudio(int _mode);
	/** Open log file. */
    public native int logStart(String path);
	/** Close log file. */
    public native int logStop();
    /** Pass an encoded video frame to STCCAM. */
    public native int SetVideoData(byte[] data, int dataOffset, int dataSize,	int codec, boolean keyFrame, long timeStamp);
    /**
     * Like SetVideoData, but also passes frame dimensions and a trailing int that
     * setVideoDataBuffer forwards from its flag argument.
     */
    public native int SetVideoDataBuffer(byte[] data, int dataOffset, int dataSize,	int codec,  int width,  int height, boolean keyFrame, long timeStamp, int transport);
    /** Get File Transfer Bytes. */
    public native long getTransferSize();

    /** Set Connect Channhel */
    public native int setChannel(int  _channel);
    /** Set Encryption */
    public native int setEncryption(int  _encryption) ;
    /** Regist License */
    public native int registLicense(String key,String _url) ;
    /** Regist Connect Mode */
    public native int setClientMode(int  _mode) ;
    /** Set Force Input Reso */
    public native int setForceInputReso(int  _streamsize) ;
    /** Set Max Capture size */
    public native int setMaxCaptureSize(int _width,int _height) ;
    /** Get Connect Mode */
    public native int getConnectMode() ;
    /** Get Bitrate */
    public native int getBitrate() ;
    /** Get frame rate */
    public native int getFramerate() ;
    /** Set LicenseRegist Status */
    public native void setLicenseRegistStatus(int _status) ;
    /** Get LicenseRegist Status */
    public native int   getLicenseRegistStatus() ;

    
    /** Set Audio band */
    public native int setAudioBand(int  _band) ;
    /** Set Audio Stereo */
    public native int  setAudioStereo(int  _stereo) ;
    /** Set Audio Frequency */
    public native int setAudioFrequency(int  _frequency) ;
    /** Start audio play */
    public native int audioPlayStart() ;
    /** Stop audio play */
    public native int audioPlayStop() ;

    /**
     * Called only through makeToken, which passes its five string arguments through in the same
     * order.
     */
    public native String  generateToken(String p_eth0,String p_stcId,String p_serverId,String p_port,String p_encVideo) ;

    /** Set codec */
    public native int setCodec(int _codec) ;

    /** Enable Mic Mute */
    public native int enableMicMute(int _md) ;

    /**
     * Called only through makeHash, which reorders its arguments so the seed comes first.
     */
    public native String makeSaltHash(String seed, String md5, String md5Key) ;

    /** Set PAL Support */
    public native int setPALSupport(int _pal) ;

    /** Set BMC Delay Mode */
    public native int setBMCDelayMode(int _delay) ;

    /** Set slave level */
    public native int setSlaveLevel(int _flag) ;

    // ***********************************************************************************
    // ===  Private Member
    // ***********************************************************************************
    /** Camera view on screen */
    private GLSurfaceView mView = null;
    /**
     * Set to this activity in onCreate, so StcStatusPush's live-status events end up in this
     * class's overridable onStcLive* hooks.
     */
    private  StcCameraEventListener mStcListener = null;
    /** Camera control class */
    private  StcCameraImplement mCameraImp = null;
    /** Regist control interface */
    private LicenseRegisterBase mReg = null;
    /** Handler created for Main Thread. */
    private Handler mHandler = new Handler();

    /** Bluetooth headset checker */
    private BluetoothChecker mBltChecker = null;

    /**
     * Last mode accepted by setPreviewMode, kept even when the camera object does not exist yet.
     */
    private int mPreviewMode = 0;
    /**
     * Pending preview mode to apply once the Renderer exists; -1 means nothing is pending, and
     * startCaptureCore resets it to -1 after applying it.
     */
    private int mPreviewModeBak = -1;

    /** MemoryCheck Task */
    private MemCheckTask mMemCheck = new MemCheckTask();
    /** Periodic capture image send task. */
    private JpegSendTask jpegSendTask_ = new JpegSendTask();

    /** Photo Width */
    private int mPhotoWidth = 1920;
    /** Photo Height */
    private int mPhotoHeight = 1080;

    /** Encode type (H264 or HEVC or Auto) */
    private DeviceCheckerBase.DeviceSupportEncodeType mEncType = DeviceCheckerBase.DeviceSupportEncodeType.Auto;

   /** Client mode (2: video streaming mode) */
    protected int clientMode_ = 2;

    /**
     * The same object is also stored in mCameraImp by startCaptureCore; this typed reference is
     * kept for Renderer-only calls such as sendCaptureImage and the UVC registration.
     */
    private Renderer renderer_ = null;

    /**
     * When true, onPause and onResume still run the watchdog, Bluetooth and JPEG tasks but skip
     * preview start/stop and liveStop.
     */
    protected boolean mAppLifecycleSkip = false;
    // ***********************************************************************************
    // ===  Protected Global Param
    // ***********************************************************************************
    public boolean isAICcloudview_ = false;
    /**  Disable onPuase action */
    protected boolean mIsDisableAppPause = false;

    /** now status */
    protected int mStcStatus = STC_STATUS_IDLE;
    /** now camera facing */
    protected int mCameraFace = 0;
    /** now stc width */
    protected int mStcWidth = 1280;
    /** now stc height */
    protected int mStcHeight = 720;
    /** now capture Framerate */
    protected int mCaptureFR = 30;

    // ***********************************************************************************
    // ===  Private Param
    // ***********************************************************************************
    /** Grant list */
    private final String[] mGrants =  new String[]{
        Manifest.permission.INTERNET,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    /** Granted Permission Number. */
    private int mGrantNum = 0;


    /** Camera DeviceChecker  */
    private DeviceCheckerBase mDeviceCheck = null;

    /** Manual DeviceChecker .(null:not used) */
    private DeviceCheckerBase mManualCheck = null;

    /** Have permission for Camera use */
    private boolean mCameraGrant = false;
    /** Have permission for Storage use */
    private boolean mStorageGrant = false;
    /** Waiting user response for Gran Permission */
    private boolean mGrantRequesting = false;
    /** Granted all Permission. */
    private boolean mGrantCheck = false;
    /** Use GPS for APP */
    private boolean mUseGPS = true;

    /** Camera device ready flag. */
    private static boolean mCameraReady = false;

    /**
     * Dedicated looper thread for device-checker creation and camera commands, so they stay off
     * the main thread; onDestroy quits it.
     */
    private HandlerThread mBackgroundThread = null;
    /**
     * Bound to mBackgroundThread's looper; it exists only after onCreate has run, so startCapture
     * and OnCameraActionNotify depend on that order.
     */
    private Handler mBackgroundHandler = null;

    /**
     * Carries a registration result and token to the main thread, where onStcReigistStatus
     * receives them; onReciveResponse posts it.
     */
    protected  class LicenseStatusPush implements Runnable {
            public int mState = 0;
            public String mToken = "";

            /** Constructor in UI thread. */
            public LicenseStatusPush(int result,String token)
            {
                mState = result;
                mToken = token;
            }
            /**
             * Runs on whichever looper it was posted to; in this class that is always mHandler.
             */
            public void run() {
                onStcReigistStatus(mState,mToken);
            }
    }

    /**
     * Main-thread carrier for an unregister result, posted by onReciveDeleteResponse.
     */
    protected  class UnregistLicenseStatusPush implements Runnable {
        public int mState = 0;

        /** Constructor in UI thread. */
        public UnregistLicenseStatusPush(int result)
        {
            mState = result;
        }
        public void run() {
            onStcUnreigistStatus(mState);
        }
    }

    /**
     * State 0 reports snapshot start and state 1 reports the end with its result; any other state
     * value is silently dropped.
     */
    protected class SnapshotStatusPush implements Runnable {
        public int mState = 0;
        public int mResult = 0;
        public SnapshotStatusPush(int state,int result)
        {
            mState = state;
            mResult = result;
        }
        /**
         * OnCameraCapture posts this before it starts the capture, so the start hook can fire
         * after the capture call has already begun.
         */
        public void run() {
            if(mState == 0){
                onStcSnapshotStart();
            }else if(mState == 1){
                onStcSnapshotEnd(mResult);
            }
        }
    }

    /**
     * Main-thread carrier for a file number and progress value, delivered to
     * onStcFileTransferStateChange.
     */
    protected class TransferProgress implements Runnable {
        int mFileNo = 0;
        int mProgressVal = 0;

        public TransferProgress(int fileNo,int  pval) {
            mFileNo = fileNo;
            mProgressVal = pval;
        }
        public void run() {
            onStcFileTransferStateChange(mFileNo,mProgressVal);
        }
    }

    /**
     * STC Status Push class
     * In the UI thread notice the state changes to StcCameraActivity.
     */
    public class StcStatusPush implements Runnable {
        /**
         * Status text from the core; only the four STC_STATUS_STR_* strings are recognized.
         */
        public String mState = "";
        public int mResult = 0;
        public StcStatusPush(String state,int result)
        {
            mState = state;
            mResult = result;
        }
        /**
         * Translates the core's status string into mStcStatus and the matching listener callback,
         * always on the main thread, so mStcStatus is updated on the main thread.
         */
        public void run() {
            Log.i("stc", String.format("=== StcStatusPush:mState=%s mStcStatus=%d", mState,mStcStatus));
            // compareTo returning 0 means an exact string match; for example the string
            // "connected" sets STC_STATUS_CONNECTED and fires onStcLiveConnected.
            if(mState.compareTo(STC_STATUS_STR_CONNECTING)==0){
                mStcStatus = STC_STATUS_CONNECTING;
                mStcListener.onStcLiveConnecting();
            }else if(mState.compareTo(STC_STATUS_STR_CONNECTED)==0){
                mStcStatus = STC_STATUS_CONNECTED;
                mStcListener.onStcLiveConnected();
            }else if(mState.compareTo(STC_STATUS_STR_DISCONNECTING)==0){
                mStcStatus = STC_STATUS_DISCONNECTING;
                mStcListener.onStcLiveDisconnecting();
            }else if(mState.compareTo(STC_STATUS_STR_IDLE) == 0){
                // Sends the control command only when moving into idle from some other state, so
                // repeated "disconnected" reports do not resend it.
                if(mStcStatus != STC_STATUS_IDLE){
                    mCameraImp.onCommand(StcCameraImplement.CameraCmdControl, "3");
                }
                mStcStatus = STC_STATUS_IDLE;
                mStcListener.onStcLiveDisconnected(mResult);
            }else{
                // An unrecognized string forces the idle state without calling any listener hook
                // and without sending the camera command.
                mStcStatus = STC_STATUS_IDLE;
            }
        }
    }

    /** Memory Checker for Running Task. */
    class MemCheckTask {
        /**
         * Free-heap threshold of 1024*1024*3 = 3,145,728 bytes; below it a garbage collection is
         * requested.
         */
        long mLimit = 1024*1024*3;
        HandlerThread mThread = null;
        Handler       mHandler = null;
        boolean mCancel = false;

        /**
         * The thread is started as soon as the object is built, so it exists from activity
         * construction until onDestroy quits it.
         */
        public MemCheckTask() {
            mThread = new HandlerThread("MemCheckThread");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        /**
         * Clears the cancel flag first; without that, a start after stop would run only once and
         * then stop rescheduling.
         */
        public void start()
        {
            mCancel = false;
            startIn();
        }
        private void startIn()
        {
            // This reschedules itself every 3000 ms until stop, which removes the pending run.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // freeMemory reports only the unused part of the heap the JVM currently holds,
                    // not the maximum it may grow to; for example, 2 MiB free is under the 3 MiB
                    // limit and triggers gc().
                    long free = Runtime.getRuntime().freeMemory();
                    if(free < mLimit){
                        Runtime.getRuntime().gc();
                    }
                    if(!mCancel)
                        startIn();
                }
            }, 3000);
        }
        /**
         * Setting mCancel and then removing the pending run ensures that a run already executing
         * does not post another one.
         */
        public void stop()
        {
            mCancel = true;
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    /** Periodic capture image send task. */
    class JpegSendTask {
        /**
         * Its own looper thread, so the 1500 ms timer never blocks the main thread; the GL work
         * itself is handed to the GLSurfaceView's render thread.
         */
        HandlerThread mThread = null;
        Handler       mHandler = null;
        boolean mCancel = false;

        public JpegSendTask() {
            mThread = new HandlerThread("JpegSendThread");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        public void start()
        {
            mCancel = false;
            startIn();
        }
        private void startIn()
        {
            // Unlike MemCheckTask, the next run is posted before the work, so the interval does
            // not grow with the time the work takes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This reschedules before doing its work, every 1500 ms, until stop, which
                    // removes the pending run.
                    if(!mCancel)
                        startIn();

                    // Both are null until addPreview and startCaptureCore have run, so early ticks
                    // do nothing.
                    if(mView != null && renderer_ != null) {
                        if (clientMode_ == 2) { // video streaming mode
                            // queueEvent runs sendCaptureImage on the GL render thread, where the
                            // Renderer's GL context is current.
                            mView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    renderer_.sendCaptureImage();
                                }
                            });
                        }
                    }
                }
            }, 1500);
        }
        /**
         * Called from onPause; onResume starts it again only when isAICcloudview_ is false.
         */
        public void stop()
        {
            mCancel = true;
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Posted to the main thread by setPreviewPosition, because view layout may only be changed
     * there.
     */
    class PositionChange implements Runnable {
        int mX = 0;
        int mY = 0;

        public PositionChange(int x,int y) {
            mX = x;
            mY = y;
        }
        public void run() {
            // The cast assumes the view was added with FrameLayout-compatible layout params; a
            // different params type would throw ClassCastException here.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();

            mView.setLayoutParams(params);
        }
    }

    /**
     * Applies a new width and height to the preview view's existing layout params on the main
     * thread.
     */
    class SizeChange implements Runnable {
        int mWidth = 0;
        int mHeight = 0;

        public SizeChange(int width,int height) {
            mWidth = width;
            mHeight = height;
        }
        /**
         * Setting the params again is what triggers the view to lay out with the new size.
         */
        public void run() {
            ViewGroup.LayoutParams params = mView.getLayoutParams();
            params.width = mWidth;
            params.height = mHeight;

            mView.setLayoutParams(params);
        }
    }




    /**
     * Routes audio to a connected Bluetooth headset over SCO.
     */
    class BluetoothChecker
    {
        /**
         * Log tag used by every message in the Bluetooth checker.
         */
        private final String TAG = "STC";
        private Context mContext = null;
        private BluetoothAdapter mBluetoothAdapter = null;
        private AudioManager mAudioManager = null;
        /**
         * True while mCountDown is running, so it is cancelled only when it was started.
         */
        private boolean mIsCountDownOn = false;
        /**
         * True from the moment SCO routing is requested until the first connected state arrives;
         * while true, a disconnected state is ignored.
         */
        private boolean mIsStarting = false;
        /**
         * True once SCO audio reports connected, false after a disconnected report that arrived
         * outside the starting phase.
         */
        private boolean mIsOnHeadsetSco = false;
        /**
         * Guards start and stop so receivers are registered and unregistered at most once per
         * start/stop pair.
         */
        private boolean mIsStarted = false;

        /**
         * Profile proxies come from onServiceConnected and are cleared in onServiceDisconnected.
         */
        private BluetoothA2dp mBluetoothA2dp = null;
        private BluetoothHeadset mBluetoothHeadset = null;
        /**
         * Headset on which voice recognition was started; voice recognition is stopped on it when
         * the headset service disconnects.
         */
        private BluetoothDevice m_ConnectDevise = null;

        /**
         * getDefaultAdapter returns null on devices without Bluetooth; startBluetoothIn checks for
         * that.
         */
        public BluetoothChecker(Context context) {
            mContext = context;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mAudioManager = (AudioManager)mContext.getSystemService(AUDIO_SERVICE);
        }

        /**
         * Start Check
         *
         * @return
         */
        public boolean start() {
            // mIsStarted is set before the attempt and then overwritten with its result, so a
            // failed start leaves it false and a later stop does nothing.
            if(!mIsStarted){
                mIsStarted = true;
                mIsStarted = startBluetooth();
            }
            return mIsStarted;
        }

        /**
         * Stop Check
         *
         */
        public void stop() {
            // Only a successful start is undone, which avoids unregistering a receiver that was
            // never registered.
            if(mIsStarted){
                mIsStarted = false;
                stopBluetooth();
            }
        }

        public boolean isOnHeadsetSco() {
            return mIsOnHeadsetSco;
        }

        /**
         * The initial start also runs the retry countdown; the countdown's own restarts call
         * startBluetoothIn(false) so they do not restart it.
         */
        private boolean startBluetooth() {
            return startBluetoothIn(true);
        }

        private boolean startBluetoothIn(boolean timer) {
            // Returns false without registering anything when there is no adapter or SCO is
            // unavailable outside a call.
            if (mBluetoothAdapter == null || !mAudioManager.isBluetoothScoAvailableOffCall()) {
                return false;
            }
            // One receiver is registered under three separate filters; unregisterReceiver in
            // stopBluetoothIn removes all three registrations at once.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

            // Communication mode is set before SCO is started so audio routes as a voice call.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // When timer is true, the countdown retries SCO every 2000 ms for up to 30000 ms,
            // until a connected state cancels it.
            if(timer) {
                mIsCountDownOn = true;
                mCountDown.start();
            }
            mIsStarting = true;
            return true;
        }

        /**
         * Cancels the countdown first, so no tick can re-register receivers after they are
         * removed.
         */
        private void stopBluetooth() {
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                mCountDown.cancel();
            }
            stopBluetoothIn();
        }

        /**
         * Unregisters, stops SCO and returns the audio mode to normal; each countdown tick calls
         * it before starting again.
         */
        private void stopBluetoothIn() {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

        /**
         * Receives the headset and A2DP proxies requested in the SCO state handler.
         */
        private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    // Only the headset proxy is used for any work; the A2DP proxy is only stored.
                    if (profile == BluetoothProfile.HEADSET) {
                        Log.d(TAG, "mProfileListener:BluetoothProfile.HEADSET");
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                        // Starts voice recognition on the first device in the connected state and
                        // stops looking, so at most one headset is driven.
                        for (BluetoothDevice device : devices) {
                            int state = mBluetoothHeadset.getConnectionState(device);
                            if(BluetoothProfile.STATE_CONNECTED == state) {
                                Log.d(TAG, "mProfileListener:startVoiceRecognition");
                                // On a headset, starting voice recognition also opens the SCO
                                // audio link.
                                mBluetoothHeadset.startVoiceRecognition(device);
                                m_ConnectDevise = device;
                                break;
                            }
                        }
                    } else if (profile == BluetoothProfile.A2DP) {
                        Log.d(TAG, "mProfileListener:BluetoothProfile.A2DP");
                        mBluetoothA2dp = (BluetoothA2dp) proxy;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Stops voice recognition on the remembered device before the proxy reference is
            // dropped, because the proxy is needed for that call.
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    Log.d(TAG, "mProfileListener:BluetoothProfile.HEADSET");
                    // No device is remembered when onServiceConnected found no connected headset,
                    // so nothing is stopped.
                    if(m_ConnectDevise != null) {
                        Log.d(TAG, "mProfileListener:stopVoiceRecognition");
                        mBluetoothHeadset.stopVoiceRecognition(m_ConnectDevise);
                        m_ConnectDevise = null;
                    }
                    mBluetoothHeadset = null;
                } else if (profile == BluetoothProfile.A2DP) {
                    Log.d(TAG, "mProfileListener:BluetoothProfile.A2DP");
                    mBluetoothA2dp = null;
                }
            }
        };

        /**
         * Registered and unregistered by startBluetoothIn and stopBluetoothIn; onReceive runs on
         * the main thread.
         */
        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // When the intent has no action, this call throws NullPointerException; every
                // intent from the three filters carries an action.
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    Log.d(TAG,"mBroadcastReceiver:ACTION_ACL_CONNECTED");
                    // A null device here would throw on the next line.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothClass blutoothClass = device.getBluetoothClass();

                    // Only hands-free and wearable-headset class devices start the SCO retry
                    // countdown; other audio devices are ignored.
                    if (blutoothClass != null) {
                        int deviceClass = blutoothClass.getDeviceClass();
                        // The device is recognized as a speaker is 1032 ( Device.AUDIO_VIDEO_HANDSFREE )
                        // The device is recognized as a headset is 1028 ( Device.AUDIO_VIDEO_WEARABLE_HEADSET )
                        if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)){
                            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            mIsCountDownOn = true;
                            mCountDown.start();
                        }
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // A link loss ends any retry in progress and returns audio to normal mode.
                    Log.d(TAG,"mBroadcastReceiver:ACTION_ACL_DISCONNECTED");
                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    // -1 is the default returned when the extra is absent; it matches neither
                    // branch below.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1);

                    // Every SCO state change asks for the headset proxy, closing the one held. The
                    // profile listener then starts voice recognition on the first connected headset.
                    if(mBluetoothHeadset != null) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    }
                    mBluetoothAdapter.getProfileProxy(mContext,mProfileListener, BluetoothProfile.HEADSET);
                    // A connected state ends the starting phase and cancels any pending retries.
                    if( state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        Log.d(TAG,"mBroadcastReceiver:SCO_AUDIO_STATE_CONNECTED");
                        mIsOnHeadsetSco = true;
                        if(mIsStarting) {
                            mIsStarting = false;
                        }
                        if (mIsCountDownOn) {
                            mIsCountDownOn = false;
                            mCountDown.cancel();
                        }
                    } else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        Log.d(TAG,"mBroadcastReceiver:SCO_AUDIO_STATE_DISCONNECTED");
                        // A disconnect during the starting phase is ignored; later it clears the
                        // flag and stops SCO.
                        if(!mIsStarting) {
                            mIsOnHeadsetSco = false;
                            mAudioManager.stopBluetoothSco();
                        }
                    }
                }
            }
        };

        /**
         * 30000 ms total with a 2000 ms interval, so SCO start is retried up to about fifteen
         * times.
         */
        private CountDownTimer mCountDown = new CountDownTimer(30000, 2000) {
            // Each tick rebuilds the receiver registration without restarting the timer, then asks
            // for SCO again; exceptions are swallowed so one failed tick does not end the retries.
            public void onTick(long millisUntilFinished) {
                try {
                    stopBluetoothIn();
                    startBluetoothIn(false);
                    mAudioManager.startBluetoothSco();
                    Log.d(TAG, "CountDown:startBluetoothSco");
                } catch (Exception e) {
                    // do nothing
                }
            }
            // Reached when 30 seconds pass without a connected SCO state; audio goes back to
            // normal mode.
            public void onFinish() {
                mIsCountDownOn = false;
                try {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception e) {
                    // do nothing
                }
                Log.d(TAG, "CountDown:MODE_NORMAL");
            }
        };
    }

    static {
        // mCameraReady is static, so it is shared by all instances; onCreate resets it as well.
        mCameraReady = false;
    }

    // ***********************************************************************************
    // ===  Public JNI Method
    // ***********************************************************************************

    public static native String getRegistToken(int authApp);

    // ***********************************************************************************
    // ===  Override from NativeActivity
    // ***********************************************************************************
    /**
     * Create Activity process.
     *
     * Initialize STC core, start the background thread, check permissions
     * and create BluetoothChecker class.
     *
     * @param bundle Serialized data of Activity.
     */
    protected void onCreate(Bundle bundle)
    {
        // The superclass call must come first; the window changes below depend on the window the
        // NativeActivity has just set up.
        super.onCreate(bundle);

        // キャンバス無効化 Hidden Canvas
        final Window window = getWindow();
        // Passing null for the surface and the input queue takes both away from the native
        // activity callbacks, so Java views added later draw and receive input normally.
        window.takeSurface(null);
        window.takeInputQueue(null);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reset on every create, because the static flag would otherwise keep the value from a
        // previous instance.
        mCameraReady = false;

        // mStcListener must be set before any status is pushed, because StcStatusPush calls it
        // without a null check.
        mStcListener = this;

        // Regist インタフェース生成 Regist interface
        mReg = new LicenseRegister(getPackageName());

        // Initialize STCCAM
        if(stcInitialize() != 0){
            // A non-zero return marks the core as not initialized; the rest of onCreate still
            // runs.
            mStcStatus = STC_STATUS_NOT_INITIALIZE;
        }

        // Started before checkGrantAndRequest, because startCapture posts to mBackgroundHandler.
        mBackgroundThread = new HandlerThread("BackgroundThread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        // On this first call mView is still null, so even with every permission granted capture
        // starts only later, through addPreview.
        checkGrantAndRequest(true);
        // Created after the permission check; onResume, which runs after onCreate, starts it.
        mBltChecker = new BluetoothChecker(this);
    }

    /**
     * REMOTE is always false here; UVC queries the Renderer, which must already exist or the call
     * throws.
     */
    public boolean isAttachedDevice(int type)
    {
        // Any type other than the two constants returns false.
        if(type == STC_ATTACHED_DEVICE_REMOTE){
            return false;
        }else if(type == STC_ATTACHED_DEVICE_UVC){
            return renderer_.isUVCAttached();
        }else{
            return false;
        }
    }

    public DeviceCheckerBase getCameraDeviceChecker()
    {
        return mDeviceCheck;
    }

    /**
     * Encode type (for example mp4) specification can be performed.
     *
     * However, when DeviceSupportEncodeType.Auto is specified,
     * the optimum encode type is automatically selected internally.
     * ※ The execution result may not be guaranteed by specifying from the external.
     *
     * When DeviceSupportEncodeType.AVC is specified, H.264 is selected.
     *
     *
     * @param encType Encode type.
     */
    protected void setEncodeType(DeviceCheckerBase.DeviceSupportEncodeType encType)
    {
        // Before capture starts the type is only stored; startCaptureCore later applies it through
        // this same method once mCameraImp is set.
        if(mCameraImp == null){
            mEncType = encType;
        }else{
            mCameraImp.setEncodeType(encType);
        }
    }

    /**
     * Ready means both the preview view and the camera control object exist; device readiness is
     * tracked separately in mCameraReady.
     */
    protected boolean isCameraReady()
    {
        if(mView == null || mCameraImp == null){
            return false;
        }
        return true;
    }

    /**
     * Camera device checker setting.
     *
     * @param device Camera checker class.
     * @return Setting result.
     */
    protected  boolean setDeviceChecker(DeviceCheckerBase device)
    {
        // The manual checker is stored even when this returns false, so a later startCaptureCore
        // still uses it.
        DeviceCheckerBase prevDevice = mManualCheck;
        mManualCheck = device;

        // Returns false when addPreview or startCaptureCore has not run yet.
        if(mView == null || mCameraImp == null){
            return false;
        }else{
            // The ready flag stays true only when a UVC device is attached; otherwise it waits for
            // the next onCameraDeviceReady.
            if(isAttachedDevice(STC_ATTACHED_DEVICE_UVC)){
                mCameraReady = true;
            }else{
                mCameraReady = false;
            }
            // Passing null switches back to the automatic checker built by makeDeviceChecker.
            mCameraImp.changeDeviceChecker(device == null ? mDeviceCheck : device);
        }
        return true;
    }

    /**
     * Get device chcker class
     * @return Camera checker class.
     */
    protected DeviceCheckerBase getDeviceChecker()
    {
        // Throws if capture has not started, since mCameraImp is still null then.
        return mCameraImp.getDeviceChecker();
    }

    /**
     * Check camera permission.
     *
     * @return true success / false error
     */
    public boolean checkCameraGrant()
    {
        return mCameraGrant;
    }

    /**
     * Check storage permission.
     *
     * @return true success / false error
     */
    public boolean checkStorageGrant()
    {
        return mStorageGrant;
    }

    /**
     * Start camera capture after permission check.
     *
     * @param rejectPermission It is true when post-processing needs to be executed when the permissions is unacquired.
     */
    private  void startCapture(boolean rejectPermission)
    {
        // Does nothing until the preview view exists and every listed permission has been granted;
        // the rejectPermission argument is not read.
        if(mView != null && mGrantCheck) {
            // A missing camera permission returns here before any device checker is created.
            if(mCameraGrant == false) {
                return;
             }
            // The checker is built on the background looper thread.
            mBackgroundHandler.post( new Runnable() {
                @Override
                public void run() {
                    makeDeviceChecker();
                }
            });
            // Wait until the background thread has created the device checker
            while(mDeviceCheck == null){
                // The calling thread polls every 100 ms until the background thread assigns
                // mDeviceCheck; a checker that already exists skips the wait entirely.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // Runs only after mDeviceCheck is non-null, because startCaptureCore falls back to it
            // when no manual checker is set.
            startCaptureCore();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware camera key so the system camera action is not triggered.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private  void makeDeviceChecker()
    {
        // Creates the checker once; later calls keep the existing instance.
        if(mDeviceCheck == null ){
            mDeviceCheck = new DeviceAutoChecker(this,this);
       }
    }

    private  void startCaptureCore()
    {
        // The manual checker from setDeviceChecker takes precedence over the automatic one.
        DeviceCheckerBase useDevice = mDeviceCheck;
        if(mManualCheck != null) {
            useDevice = mManualCheck;
        }
        // A fresh Renderer is built on every call, using this activity as both its context and its
        // proxy.
        renderer_ = new Renderer(this,this,useDevice);

        try {
            // setRenderer throws IllegalStateException if the view already has a renderer; the
            // catch below then leaves mCameraImp unchanged.
            mView.setRenderer(renderer_);
            mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            mView.requestRender();
            // From here on mCameraImp and renderer_ are the same object, which enables all the
            // camera forwarding methods.
            mCameraImp = renderer_;
            mView.setVisibility(View.VISIBLE);
            // Now that mCameraImp is set, this applies the stored encode type instead of only
            // storing it.
            setEncodeType(mEncType);
            // Replays a preview mode that setPreviewMode received before the Renderer existed,
            // then marks it as applied.
            if(mPreviewModeBak >= 0){
                mCameraImp.setPreviewMode(mPreviewModeBak);
                mPreviewModeBak = -1;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public  void requestRender()
    {
        if(mView != null)
            mView.requestRender();
    }

    private void  visibleView()
    {
        // The 300 ms delay runs on the main thread and follows the hide done in
        // onCameraDeviceReady, so the view is shown again only after a refresh command and a
        // render request.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.setVisibility(View.VISIBLE);
                mCameraImp.onCommand(StcCameraImplement.CameraCmdRefresh,null);
                mView.requestRender();
            }
        }, 300);
    }

    /**
     * Check necessary permission and send request to user if need.
     *
     * @param first true ..first call / false ..not first.
     */
    protected  void checkGrantAndRequest(boolean first)
    {
        // A request dialog is pending; its result will call this again when appropriate.
        if(mGrantRequesting == true){
            return;
        }
        ArrayList<String> request =  new ArrayList<String>();
        // The count is rebuilt from zero on each call, and onRequestPermissionsResult adds to it.
        mGrantNum = 0;
        for( int i = 0; i < mGrants.length; i++ ) {
            // For example, if five of the six permissions are granted, only the missing one goes
            // into the request list and mGrantNum ends at 5.
            int ret = ContextCompat.checkSelfPermission(this, mGrants[i]);
            if(ret != PackageManager.PERMISSION_GRANTED){
                request.add(mGrants[i]);
            }else{
                // Camera and storage grants also set their own flags, which checkCameraGrant and
                // checkStorageGrant report.
                if(mGrants[i].compareTo(Manifest.permission.CAMERA) == 0){
                    mCameraGrant = true;
                }
                if(mGrants[i].compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0){
                    mStorageGrant = true;
                }
                mGrantNum++;
            }
        }
        // All six permissions must be granted, location included, before capture is allowed.
        if(mGrantNum == mGrants.length){
            mGrantCheck = true;
            if(mView != null) {
                mView.setVisibility(View.VISIBLE);
            }
            // mBaseLayoutPrm is non-null only while addPreview is running, and addPreview starts
            // capture itself, so this avoids a second start.
            if(mBaseLayoutPrm == null){
                startCapture(true);
            }
            // Reports 0 to the subclass hook once everything is granted; -1 is reported before
            // asking the user.
            onGrantResponse(0);
        }else if(first == true){
            // Only the first call shows the system dialog; later calls with missing permissions do
            // nothing.
            onGrantResponse(-1);
            // Set before the request so that reentrant calls return at once until
            // onRequestPermissionsResult clears it.
            mGrantRequesting = true;
            int size = request.size();
            String strings[] = new String[size];
            for(int i = 0; i < size; i++){
                strings[i] = request.get(i);
            }
            // All missing permissions are requested together under one request code.
            ActivityCompat.requestPermissions(this, strings ,REQUEST_CAMERA_RESULT);
        }
    }

    int mPrmWidth = 0;
    /**
     * Holds addPreview's layout params only while addPreview runs; it is cleared at the end of
     * addPreview.
     */
    private ViewGroup.LayoutParams mBaseLayoutPrm = null;

    /** Callback when permission check is complete. */
    protected  void onGrantResponse(int Status){}

    @Override
    public void onBackPressed(){
        // Back moves the whole task to the background instead of finishing the activity, so the
        // native session and views stay alive.
        moveTaskToBack( true );
    }

    /**
     * Pause always stops the background tasks; how much more it stops depends on the two flags
     * checked below.
     */
    protected void onPause() {
        super.onPause();

        // These three stops run before the flag checks, so they happen even when lifecycle
        // handling is skipped.
        mMemCheck.stop();
        mBltChecker.stop();
        jpegSendTask_.stop();

        // With mAppLifecycleSkip set, both the preview and the live session keep running across
        // the pause.
        if(mAppLifecycleSkip)
            return;

        // Capture is stopped before the live session.
        if (mView != null && mCameraImp != null)
        {
            previewStop();
        }

        // With mIsDisableAppPause set, the preview stops but the live session continues.
        if (mIsDisableAppPause)
            return;

        // Calls the native liveStop directly; status changes reach the app afterwards through
        // OnStcStatusChange.
        liveStop();
    }

    /**
     * Mirrors onPause: tasks always restart, and the preview restarts unless lifecycle handling is
     * skipped.
     */
    protected void onResume() {
        super.onResume();

        mMemCheck.start();
        mBltChecker.start();

        // The periodic capture-image sender runs only when isAICcloudview_ is false.
        if(!isAICcloudview_) {
            jpegSendTask_.start();
        }

        // Skips preview restart, to match onPause skipping preview stop.
        if(mAppLifecycleSkip)
            return;

        if (mView != null && mCameraImp != null)
        {
            previewStart();
        }
    }

    /**
     * Registers the UVC camera with the Renderer when the activity becomes visible, if capture has
     * already started.
     */
    protected void onStart()
    {
        super.onStart();

        // null before startCaptureCore has run, so the first start registers nothing.
        if(renderer_!=null) {
            renderer_.registUvcCamera();
        }
    }

    /**
     * Unregisters the UVC camera when the activity is no longer visible.
     */
    protected void onStop()
    {
        super.onStop();

        if(renderer_!=null) {
            renderer_.unregistUvcCamera();
        }
    }

    /**
     * Stops the native session and quits all three helper threads before the superclass teardown.
     */
    protected void onDestroy() {
        // Called unconditionally, even if onPause already stopped the session.
        liveStop();
        mStcStatus = STC_STATUS_IDLE;
        // quitSafely lets messages that are already due run before the looper ends; delayed ones
        // are dropped.
        mBackgroundThread.quitSafely();
        mMemCheck.mThread.quitSafely();
        jpegSendTask_.mThread.quitSafely();
        super.onDestroy();
    }

    /** Stop camera preview. */
    protected void previewStop()
    {
        if (mView != null && mCameraImp != null)
        {
            mCameraImp.stopCameraCapture();
        }
    }

    /** Start Camera preview */
    protected void previewStart()
    {
        if (mView != null && mCameraImp != null)
        {
            mCameraImp.startCameraCapture();
        }
    }

    /**
     * Must be called after onCreate, since startCapture needs the background handler and the grant
     * state.
     */
    protected void addPreview(ViewGroup.LayoutParams prm) {

        // Stored so that a permission check running during this call does not start capture a
        // second time.
        mBaseLayoutPrm = prm;
        mView = new GLSurfaceView(this);
        // Requests an OpenGL ES 2.0 context; it must be set before the view gets its renderer in
        // startCaptureCore.
        mView.setEGLContextClientVersion(2);

        // Hidden until permissions are granted or the camera device reports ready.
        mView.setVisibility(View.GONE);

        addContentView(mView, prm);
        // Keeps the GL context across pauses, so the Renderer's GL resources survive onPause and
        // onResume.
        mView.setPreserveEGLContextOnPause(true);
        // Starts capture only when every permission was already granted; otherwise the permission
        // result path starts it later.
        startCapture(false);

        // Cleared at the end, so later permission checks may start capture themselves.
        mBaseLayoutPrm = null;
    }


    // ***********************************************************************************
    // ===  Override from Activity Class.
    // ***********************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Clearing this first lets checkGrantAndRequest run again below.
        mGrantRequesting = false;

        // Each newly granted permission is added to the count left by the last check; for example
        // 4 already granted plus 2 granted now gives 6, which equals mGrants.length.
        for(int i = 0; i < permissions.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if(permissions[i].compareTo(Manifest.permission.CAMERA)==0){
                    mCameraGrant = true;
                }
                // Only granted results add to the count, so any denial keeps it below the total
                // and nothing further happens.
                mGrantNum++;
            }
        }
        // The full recount in checkGrantAndRequest sets the storage flag and starts capture; this
        // loop itself sets only the camera flag.
        if(mGrantNum >= mGrants.length){
            checkGrantAndRequest(false);
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    // ***********************************************************************************
    // ===  Override from StcCameraEventListener Interface
    // ***********************************************************************************

    /**
     * Get device ready status.
     *
     * @return true success / false not ready.
     */
    public boolean isDeviceReady()
    {
        // Becomes true in onCameraDeviceReady; it is cleared by onCreate, by a restart in
        // restartIfNeed, and by setDeviceChecker when no UVC device is attached.
        return mCameraReady;
    }

    /** Event from  camera core. */
    public  void onCameraDeviceReady()
    {
        Log.i("stc", "=== STC:onCameraDeviceReady ...");
        // Reads the stream size the camera object settled on, replacing the values from
        // setCaptureConfig.
        mStcWidth = mCameraImp.getStcWidth();
        mStcHeight = mCameraImp.getStcHeight();

        // Setting the flag unblocks setCaptureConfig, which returns -1 while it is false.
        mCameraReady = true;
        // The view is hidden now and shown again by visibleView after 300 ms, together with a
        // refresh.
        mView.setVisibility(View.GONE);
        visibleView();
    }

    /**
     * Whether the codec must be restarted.
     *
     * @return true while the STC is connected.
     */
    public boolean isRequireCodecRestart()
    {
        // Only the connected state counts; connecting and disconnecting return false.
        return (mStcStatus == STC_STATUS_CONNECTED) ? true : false;
    }

    /**
     * Entry point for the camera side to hand encoded frames to the native core; arguments are
     * passed through unchanged.
     */
    public int setVideoData(byte[] data, int dataOffset, int dataSize, int codec, boolean keyFrame, long timeStamp){
        return SetVideoData(data, dataOffset, dataSize, codec, keyFrame, timeStamp);
    }

    /**
     * The last argument is passed as the native transport parameter.
     */
    public int setVideoDataBuffer(byte[] data, int dataOffset, int dataSize, int codec, int width, int height, boolean keyFrame, long timeStamp, int flag){
        return SetVideoDataBuffer(data, dataOffset, dataSize, codec, width, height, keyFrame, timeStamp, flag);
    }

    /**
     * Returns -1 for an image ImageCapture rejects; otherwise it returns the result of handing the
     * image to the core.
     */
    public int setPhotoData(byte[] data, int dataType)
    {
        // data and dataType go to ImageCapture, which both validates the image and delivers it.
        ImageCapture imgMng = new ImageCapture(data,dataType);
        if(imgMng.isValidImage() == false){
            return -1;
        }
        return imgMng.setImageToCore();
    }

    /**
     * Without a camera object every support check reports false.
     */
    public boolean checkCameraSupport(StcCameraImplement.StcCameraSupportCheckNo kind)
    {
        if(mCameraImp != null){
            return mCameraImp.checkSupport(kind);
        }
        return false;
    }

    /**
     * Each call builds a new FileTransfer for the path and title and returns its registration
     * result.
     */
    public int fileTransferRegist(String sourcePath,String targetTitle)
    {
        return new FileTransfer(sourcePath,targetTitle).registTransferFile();
    }

    /**
     * Prefers HEVC when the automatic checker supports it and falls back to AVC; mDeviceCheck must
     * already exist or this throws.
     */
    public DeviceCheckerBase.DeviceSupportEncodeType getRecommendVideoEncodeType()
    {
        DeviceCheckerBase.DeviceSupportEncodeType type;
        // Only the automatic checker is consulted here, even when a manual checker is in use.
        if(mDeviceCheck.checkSupportEncodeType(DeviceCheckerBase.DeviceSupportEncodeType.HEVC)) {
            type = DeviceCheckerBase.DeviceSupportEncodeType.HEVC;
        }else{
            type = DeviceCheckerBase.DeviceSupportEncodeType.AVC;
        }
        return type;
    }

    /**
     * Returns 0 without a camera object, unlike the other zoom getters, which return -1.
     */
    public int getCameraZoom()
    {
        if(mCameraImp == null){
            return 0;
        }
        return mCameraImp.getCameraZoom();
    }
    /**
     * -1 marks that there is no camera yet.
     */
    public int getCameraMaxZoom()
    {
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.getCameraMaxZoom();
    }

    public int getCameraMinZoom()
    {
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.getCameraMinZoom();
    }
    public int setCameraZoom(int zoom)
    {
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.setCameraZoom(zoom);
    }

    public int getCaptureWidth()
    {
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.getCaptureWidth();
    }

    public int getCaptureHeight()
    {
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.getCaptureHeight();
    }

    /**
     * The view move and the camera-side position are both updated, but the view part is posted and
     * runs later on the main thread.
     */
    public int setPreviewPosition(int x,int y)
    {
        // The view change is posted even when the camera object is missing and -1 is returned.
        if(mHandler != null && mView != null){
            mHandler.post(new PositionChange(x, y));
        }
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.setPreviewPosition(x,y);
    }

    public int setPreviewSize(int width,int height)
    {
        if(mCameraImp == null){
            return -1;
        }
        return mCameraImp.setPreviewSize(width, height);
    }

    /**
     * Rejected with -1 unless the core is idle, so the mode cannot change during a session.
     */
    public int setPreviewMode(int mode)
    {
        if(mStcStatus != STC_STATUS_IDLE ){
            return -1;
        }
        int ret = 0;
        mPreviewMode = mode;
        // Before capture starts, the mode is saved and applied by startCaptureCore; the return is
        // 0 in that case.
        if(mCameraImp == null){
            mPreviewModeBak = mode;
        }else {
            ret = mCameraImp.setPreviewMode(mode);
        }
        return ret;
    }

    /**
     * Returns whatever the camera object decides; true means a restart happened or was requested.
     */
    public boolean restartIfNeed(int restart) throws Exception
    {
        // The camera object is told whether a live session is connected, since a restart then
        // affects the stream.
        boolean ret = mCameraImp.restartIfNeed(mStcStatus == STC_STATUS_CONNECTED ? true: false,restart);
        if(ret == true) {
            appTraceLog(String.format("=== camera need restart. stc_status=%d restart=%d",mStcStatus,restart));
            // After a restart the device is not ready until onCameraDeviceReady fires again.
            mCameraReady = false;
        }
        return ret;
    }

    /**
     * Decode authorization key and save.
     *
     * @param key for Decode.
     * @return Setting result.
     */
    public  int setAuthToken(String key)
    {
        // Delegates to the current license register, which can be replaced through
        // setLicenseRegister.
        return mReg.setStcLicense(key);
    }

    /**
     * Decode authorization key and return value.
     *
     * @param key for Decode.
     * @return Decode key.
     */
    public String convertAuthToken(String key)
    {
        // Returns the converted key from the license register without storing it.
        return mReg.convertKey(key);
    }

    /**
     * Get BMC Delay Mode
     *
     * @return BMC delay mode.
     */
    public int getBMCDelayMode()
    {
        // Requires the camera object; calling this before capture starts throws.
        return mCameraImp.getBMCDelayMode();
    }

    /**
     * Set capture configuration.
     *
     * @param width Capture width.
     * @param height Capture height.
     * @param facing Camera facing.
     * @param freq Capture Framerate.
     * @return Setting result.
     */
    public int setCaptureConfig(int width,int height,int facing,int freq)
    {
        // The size and frame rate are recorded first, so they are kept even when the camera is not
        // ready.
        Log.i("stc", String.format("=== setCaptureConfig width=%d height=%d fr=%d", width,height,freq));
        mStcWidth = width;
        mStcHeight = height;
        // Rates above 1000 are read as thousandths: 30000 becomes 30, while 30 stays 30 and
        // exactly 1000 stays 1000.
        mCaptureFR = freq > 1000 ? freq/1000: freq;
        // Returns -1 before the device is ready; the stored values still take effect at the next
        // configuration.
        if(mCameraReady == false){
            return -1;
        }
        int ret = mCameraImp.setCaptureConfig(width,height,facing, freq);
        // The facing is remembered only on success; OnCameraConfigChange reuses it.
        if(ret == 0){
            mCameraFace = facing;
        }
        // The final result is -2 when restartIfNeed reports no restart or throws, even if the
        // camera call returned 0.
        try {
            if(!restartIfNeed(0)){
                ret = -2;
            }
        } catch (Exception e) {
            ret = -2;
        }
        return ret;
    }

    /**
     * Set camera torch mode.
     *
     * @param on Torch control.
     * true:Torch ON / false:Torch OFF
     */
    public void setTorchMode(boolean on)
    {
        if(mCameraImp != null){
            mCameraImp.setTorchMode(on);
        }
    }

    /**
     * Check whether the camera supports Torch Control.
     *
     * @return true device support  / false not support.
     */
    public boolean  isSupportTorch()
    {
        if(mCameraImp != null){
            return mCameraImp.isSupportTorch();
        }else{
            return false;
        }
    }

    // ***********************************************************************************
    // ===  Override from StcCameraProxy
    // ***********************************************************************************

    /** Notify the change of the shooting photo size.
     *
     * @param width Capture width.
     * @param height Capture height.
     */
    public void OnPhotoSizeChange(int width,int height)
    {
        // Used for the next remote capture in OnCameraCapture; the default is 1920x1080.
        mPhotoWidth = width;
        mPhotoHeight = height;
    }

    /** Notify the capture configuration size changed and  set the new configuration
     * to camera control class.
     *
     * @param width Capture width.
     * @param height Capture height.
     * @param freq Capture Framerate.
     * @param restart Restart request.
     */
    public void OnCameraConfigChange(int width,int height,int freq,int restart)
    {
        appTraceLog(String.format("=== OnCameraConfigChange width=%d height=%d fr=%d restart=%d", width,height,freq,restart));
        // The camera receives the rate as a double in frames per second, for example 30000 becomes
        // 30.0, and the facing last set by setCaptureConfig.
        mCameraImp.setCaptureConfig(width, height, mCameraFace, (double) freq / 1000);
        try {
            mStcWidth = width;
            mStcHeight = height;
            // The stored rate uses the same rule as setCaptureConfig, so 30000 is kept as 30.
            mCaptureFR = freq > 1000 ? freq/1000: freq;
            // Exceptions from the restart are printed and not passed on.
            restartIfNeed(restart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Notify capturing image from remote.
     *
     * @param state 0:Start 1:End
     * @param result Capture result.
     */
    public void OnCameraCapture(int state,int result)
    {
        // The start/end notice is posted to the main thread before the capture is triggered.
        mHandler.post(new SnapshotStatusPush(state, result));
        // Only state 0 triggers a capture; state 1 only produces the end notice.
        if(state == 0){
            // Photo size comes from the last OnPhotoSizeChange and the format is always JPEG.
            mCameraImp.setPhotoConfig(mPhotoWidth,mPhotoHeight,ImageFormat.JPEG);
            mCameraImp.capturePhoto();
        }
    }

    public void OnStcStatusChange(String stcStatus,int result)
    {
        // Status is applied on the main thread, so mStcStatus and the listener calls are updated
        // only there.
        mHandler.post(new StcStatusPush(stcStatus,result));
    }

    /**
     * Progress is delivered on the main thread through TransferProgress.
     */
    public void OnStcFileTransferStateChange(int fileNo,int prog)
    {
        mHandler.post(new TransferProgress(fileNo,prog));
    }

    /**
     * Registration status is delivered through onReciveResponse instead; this notice is ignored.
     */
    public void OnStcRegistStatusChange(String status)
    {
    }

    /**
     * Terminal log lines from the core are dropped.
     */
    public void OnTerminalLogPush(String log)
    {
    }

    /** Forward a camera action command from the STC core to the camera control class. */
    public void OnCameraActionNotify(final int verb,final String values)
    {
        // Commands that arrive before capture has started are dropped.
        if(mCameraImp == null){
            return;
        }

        // Commands run in order on the background looper, away from the main thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraImp.onCommand(verb,values);
            }
        });
    }

    // ***********************************************************************************
    // ===  Override from LicenseRegisterProxy
    // ***********************************************************************************
    public void setLicenseRegister(LicenseRegisterBase reg)
    {
        // Replaces the license register built in onCreate; later registration and decoding calls
        // use this one.
        mReg = reg;
    }


    /**
     * 0 starts an online registration through the license register; any other value builds a local
     * token and reports it at once.
     */
    public void registLicense(int authApp)
    {
        // The register calls back into this proxy, ending in onReciveResponse.
        if(authApp  == 0){
            mReg.registStart(this);
       }else {
            // The fixed identifier strings are passed as placeholders alongside the native auth
            // value for type 2.
            String token = makeLocalToken(getAuthValue(2),
                                "stcid",  "servid", "9999","sessionid");
            // The local path always reports STC_REGIST_STATUS_CLOSED_NET_LICENSE, and the token is
            // null if encryption failed.
            onReciveResponse(STC_REGIST_STATUS_CLOSED_NET_LICENSE, token);
        }
    }

    /**
     * Joins the five fields with tabs and encrypts the result with the package-scoped CryptoData
     * instance.
     */
    private String makeLocalToken(String authType,String stcId,String servId,String port,String sessionId)
    {
        StringBuffer sb = new StringBuffer();

        // For example, the inputs from registLicense give authType\tstcid\tservid\t9999\tsessionid
        // before encryption.
        sb.append(authType).append("\t").append(stcId).append("\t").append(servId).append("\t");
        sb.append(port).append("\t").append(sessionId);

        // Any encryption exception returns null instead of throwing.
        try {
            return CryptoData.getInstance(getPackageName()).encryptString(sb.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Forwards to the static native getRegistToken with the given auth type.
     */
    public String getAuthValue(int auType)
    {
        return getRegistToken(auType);
    }

    /**
     * The result reaches onStcReigistStatus on the main thread; the native registration status is
     * then reset to 0.
     */
    public void  onReciveResponse(int result,String authToken)
    {
        // Posted, so the hook runs after this method and after the status reset below.
        mHandler.post(new LicenseStatusPush(result, authToken));
        setLicenseRegistStatus(0);
    }

    /**
     * Passes the five fields unchanged to the native generator.
     */
    public String makeToken(String p_eth0,String p_stcId,String p_serverId,String p_port,String p_encVideo)
    {
        return generateToken(p_eth0,p_stcId,p_serverId,p_port,p_encVideo);
    }

    public  void registTraceLog(String logMessage)
    {
        traceLog(logMessage);
    }

    /**
     * The interface takes md5 first, while the native function expects the seed first; the
     * arguments are reordered here.
     */
    @Override
    public String makeHash(String md5, String seed, String md5Key) {
        return makeSaltHash(seed, md5, md5Key);
    }

    /*************************************************************************************
     stc core support.
     *************************************************************************************/

    // Callback when unregist is executed.
    public void onReciveDeleteResponse(int result)
    {
        // The result is delivered on the main thread to onStcUnreigistStatus.
        mHandler.post(new UnregistLicenseStatusPush(result));
    }

    /**
     * Both focus helpers need the camera object and throw before capture starts.
     */
    protected void setCameraFocusMode(int mode)
    {
        mCameraImp.setFocusMode(mode);
    }

    protected void doCameraFocus(int pos)
    {
        mCameraImp.doManualFocus(pos);
    }

    @Override
    public void putDeviceLog(String device_log)
    {
        // Device-checker log lines go to the same native trace log as app messages, but without
        // the App: prefix.
        traceLog(device_log);
    }

    /*************************************************************************************
     Internal use.
     *************************************************************************************/
    public void setCommPostMode(boolean comm)
    {
    }

    // Default empty implementations of StcCameraEventListener.
    @Override
    public  void onCameraDeviceError(int error){}
    /**
     * Empty hooks for subclasses; the base activity takes no action on device lock events.
     */
    @Override
    public  void onCameraDeviceLock(){}
    @Override
    public  void onCameraDeviceUnlock(){}
    @Override
    public  void onCaptureImage(Bitmap bitmap){}

    /**
     * Called from StcStatusPush on the main thread after mStcStatus has been updated.
     */
    public  void onStcLiveConnecting(){};
    public  void onStcLiveConnected(){};
    public  void onStcLiveDisconnecting(){};
    public  void onStcLiveDisconnected(int result){};

    public  void onStcSnapshotStart(){};
    public  void onStcSnapshotEnd(int result){};
    public  void onStcFileTransferStateChange(int fileNo,int pval){};

    /**
     * The token argument may be null when local token encryption failed.
     */
    public  void onStcReigistStatus(int status,String res){};
    public  void onStcUnreigistStatus(int status){};


    /**
     * Prefixes each message with App: so app entries can be told apart in the native trace log.
     */
    public void appTraceLog(String msg) {
        String line = String.format("App:%s",msg);
        traceLog(line);
    }

    /**
     * Requires the camera object; the values go straight to the encoder configuration.
     */
    public void setEncoderConfig(int codec, int configId, int value)
    {
        mCameraImp.setEncoderConfig(codec, configId, value);
    }

    public void deleteLicense()
    {
        // The device's ANDROID_ID goes to the license register together with this proxy, which
        // later receives onReciveDeleteResponse.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mReg.deleteLicense(this, androidId);
    }
}
