/*
 * Drives one Android camera through the camera2 API, feeding its frames into an OpenGL
 * SurfaceTexture and starting or stopping an encoder on top of that stream. Control runs as a
 * chain of callbacks on a background HandlerThread: open() asks CameraManager for the device,
 * onOpened starts a capture session, onConfigured installs the repeating request, and onActive
 * starts any pending recording, reapplies focus and notifies the ready listener on the main
 * thread. Closing walks the chain backwards: close() stops recording and the session, the
 * session's onClosed closes the device, and the device's onClosed reopens it when mCapturing is
 * still set. Three status enums (device, session, recording) gate these steps. setCaptureConfig
 * calls that arrive mid-transition are parked in the mAfterConfig fields and replayed by
 * retryCaptureConfig from the callbacks once the state settles.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.zensavia.stc.sdk.CameraBase;
import jp.co.zensavia.stc.sdk.CameraImplBase;
import jp.co.zensavia.stc.sdk.DrawerBase;

/**
 * Camera2実装クラス
 *
 * <p>
 *     Camera2実装クラスです。<br>
 * </p>
 *
 */
public class Camera2Impl extends CameraImplement {

    private static final String TAG = "stccam";

    /** <p>画像を表すフォーマットの1つ: Y に引き続く C 成分。QCOM0x7FB00002 形式 </p> */
    public static final int NV12 = 1;
    /** <p>画像を表すフォーマットの1つ: Y に引き続く V 成分。QCOM0x7FA30C06 形式 </p> */
    public static final int NV21 = 2;
    /** <p>画像を表すフォーマットの1つ: Y, V, U の3つの平面で表される。</p> */
    public static final int I420 = 3;

    /** STCデータフォーマット */
    private final int mSTCDataFormat = ImageFormat.YUV_420_888;

    /** カメラステータス */
    enum CameraDeviceStatus {
        /** 停止済 */
        Closed,
        /** 停止中 */
        Closing,
        /** 開始済 */
        Opened,
        /** 開始中 */
        Opening
    }

    /** キャプチャーステータス */
    enum CameraSessionStatus {
        /** 停止済 */
        Stopped,
        /** 停止中 */
        Stopping,
        /** 開始済 */
        Started,
        /** 開始中 */
        Starting
    }

    /**
     * Used as the SurfaceTexture's default buffer size in the constructor, so camera frames
     * written into that texture are 1920x1080 unless the buffer size is changed.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Display-fitted size computed by setCameraRotation and returned by getCameraSize; it stays
     * null until setCameraRotation has run with a session initialized.
     */
    private Size mImageSize;
    private int mPreviewMode;
    /**
     * Set by setCaptureConfig when the chosen camera size or the facing changes, and cleared only
     * by open(); callers read it through needRestartCamera.
     */
    private boolean mRestartCamera;
    /**
     * Pending-recording flag, set by open(recording) and by RecStart when no camera or stream
     * exists yet; the session's onActive consumes it by calling RecStart and clearing it.
     */
    private boolean mRestartCodec;
    private boolean mRestartSession;
    private int mSensorOrientation;
    private Activity mActivity;
    /**
     * Zoom in hundredths (100 = 1x), turned into a crop region by getZoomCrop when a session
     * starts and by setCameraZoom.
     */
    private int mZoom;
    /**
     * True when the device's natural orientation is portrait, as derived in the constructor;
     * setCameraRotation shifts its rotation table by one step for such devices.
     */
    private boolean mIsPortraitDevice;
    /**
     * Background thread whose Looper receives the device and session callbacks, the capture
     * results and the delayed encoder start; mBackgroundHandler posts to it.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Texture the camera draws into, created once in the constructor from mTextureID; every
     * startCaptureSession wraps it in a fresh Surface.
     */
    private SurfaceTexture mSurfaceTexture;
    int imgFormat = 0;

    // CameraDeviceインスタンス.
    private CameraDevice mCamera = null;
    // CaptureSession用Builder
    private CaptureRequest.Builder mPreviewBuilder = null;
    // CameraCaptureSessionインスタンス
    private CameraCaptureSession mPreviewSession = null;
    // カメラのオープン状態
    private boolean mInitialized = false;
    // CameraDeviceのステータス
    @SuppressWarnings("deprecation")
    private CameraDeviceStatus mCameraStatus = CameraDeviceStatus.Closed;
    // CaptureSessionのステータス
    private CameraSessionStatus mRecStatus = CameraSessionStatus.Stopped;
    // 描画用CaptureSessionのステータス
    private CameraSessionStatus mSessionStatus = CameraSessionStatus.Stopped;
    // キャプチャー制御
    private boolean mCapturing = false;
    // カメラの向き
    private int mCameraFacing = 0;
    // フラッシュ
    private boolean mFlashEnable = false;
    // エンコード待ちフラッグ
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mEncWait = false;
    // オートフォーカス用リスナー
    private CameraCaptureSession.CaptureCallback mAFListener = null;

    // キャプチャーコールバック用Handler
    Handler mCapHandler = new Handler(Looper.getMainLooper());
    /**
     * Notified on the main thread, through mCapHandler, each time a session becomes active.
     */
    private ReadyListener mReadyListener = null;

    /**
     * CONTROL_AF_MODE value sent by updatePreview. setFocusMode replaces it with a device-provided
     * value or with -1, and -1 makes doManualFocus return at once.
     */
    private int mFocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

    /**
     * Requested focus type, 0 for auto and 1 for manual; setFocusMode stores it and onActive
     * reapplies it after every session start.
     */
    private int mStcFocus = 0;
    private Surface mSurface = null;
    /**
     * Counts completed captures after a manual focus trigger; -1 means the trigger has already
     * been reset to idle and counting has stopped.
     */
    private int mFocusTry = 0;
    private final int mFocusTryMax = 5;

    // デバイス情報
    private DeviceCheckerBase.CameraDeviceInfo mDevInfo = null;
    // camera rotation
    // 背面カメラ用の変換行列
    private float [] mOutMatrix = new float[] {
            +1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, +1f, 0f,
            0f, 1f, 0f, 1f,
    };
    // 前面カメラ用の変換行列
    private float [] mInMatorix = new float[] {
            -1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, +1f, 0f,
            1f, 1f, 0f, 1f,
    };

    // キャプチャーSurface用リスナー。
    private SurfaceTexture.OnFrameAvailableListener mFrameListener = null;


    /**
     * When run, does what the device's onClosed does: it forces the Closed state, lets a parked
     * configuration replay first, and otherwise reopens the camera if capture is still wanted.
     */
    private Runnable mCloseTimeout = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            traceLog(String.format("===== camera2:close timeout.. mCapturing=%b", mCapturing));
            mCameraStatus = CameraDeviceStatus.Closed;
            mCamera = null;
            // 撮影パラメータ指定/取得
            int ret = retryCaptureConfig();
            if( ret == 1) return;
            // リスタートが必要
            if( mCapturing ) {
                // Passing mRecording means the reopened camera restarts the encoder from onActive
                // if recording was on.
                open(mRecording);
            }
        }
    };

    // CameraDeviceコールバック用
    private CameraDevice.StateCallback mCameraDeviceCallback = new CameraDevice.StateCallback() {
        // Runs on mBackgroundHandler once openCamera succeeds. The device and its characteristics
        // are stored before startCaptureSession, because getZoomCrop inside it reads
        // mCharacteristics; a failed characteristics query is only printed, and the session is
        // still started.
        @SuppressWarnings("deprecation")
        // 開始
        @Override
        public void onOpened(CameraDevice camera) {
            traceLog("===== camera2:opened.");
            mCamera = camera;
            mCameraStatus = CameraDeviceStatus.Opened;
            CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
            try {
                mCharacteristics = manager.getCameraCharacteristics(mCamera.getId());
                mConfigurationMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // シーケンス開始
            startCaptureSession();
        }
        // 停止
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            traceLog(String.format("===== camera2:closed. mCapturing=%b", mCapturing));
            // Closed is set before retryCaptureConfig, since a configuration parked during a close
            // waits for Closed together with a Stopped session.
            mCameraStatus = CameraDeviceStatus.Closed;
            mCamera = null;
            // 撮影パラメータ指定/取得
            int ret = retryCaptureConfig();
            // After a replayed configuration the callback returns here without reopening, even
            // when mCapturing is set.
            if( ret == 1) return;
            // リスタートが必要
            if( mCapturing ) {
                // mCapturing is still true when the close came from reopen() or onDisconnected; a
                // plain close() cleared it, so the camera then stays closed.
                open(mRecording);
            }
        }
        // 切断
        @SuppressWarnings("deprecation")@Override
        public void onDisconnected(CameraDevice camera) {
            // mCapturing is saved around close(), which clears it, so after the session and device
            // onClosed callbacks finish, the camera is reopened following a disconnect that
            // happened while capturing.
            traceLog("===== camera2:disconnected. ");
            boolean capturing = mCapturing;
            close();
            mCapturing = capturing;
        }
        // エラー
        @SuppressWarnings("deprecation")
        @Override
        public void onError(CameraDevice camera, int error) {
            // On a device error the camera is closed directly and the state is forced to Closed. A
            // parked configuration is replayed, but no reopen is attempted here.
            traceLog(String.format("===== camera2:error(%d).", error));
            camera.close();
            mCameraStatus = CameraDeviceStatus.Closed;
            mCamera = null;
            // 撮影パラメータ指定/取得
            int ret = retryCaptureConfig();
            if( ret == 1) return;
        }
    };

    // CaptureSession用コールバック
    CameraCaptureSession.StateCallback mCameraCaptureSessionCallback = new CameraCaptureSession.StateCallback() {
        // セッション開始
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The session is stored before updatePreview, which sends the first repeating request
            // on it; the Started status comes later, from onActive.
            traceLog("===== camera2:session cofigure.");
            mPreviewSession = session;
            updatePreview();
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // A configuration failure only shows a toast; no status field is changed and no
            // listener is called.
            Toast.makeText(mActivity, "onConfigureFailed", Toast.LENGTH_LONG).show();
        }
        // アクティベート
        @Override
        public void onActive(CameraCaptureSession session) {
            super.onActive(session);
            traceLog(String.format("===== camera2:session active. mRestartCodec=%b mRecording=%b",
                    mRestartCodec, mRecording));
            // retryCaptureConfig waits for Started when a configuration was parked outside a
            // close, so the status must be set before the replay below.
            mSessionStatus = CameraSessionStatus.Started;
            if( mRestartCodec ) {
                RecStart();
                mRestartCodec = false;
            }
            // Reapplies the stored focus type to the new builder; setFocusMode returns early
            // unless the device status is Opened, which onOpened has set.
            setFocusMode(mStcFocus);
            // 撮影パラメータ指定/取得
            int ret = retryCaptureConfig();
            // A replayed configuration ends the callback here, so neither the second recording
            // start nor the ready notification happens for this activation.
            if( ret == 1) return;
            // リスタートが必要: RecStart skips a recording that is already starting.
            if( mRecording ) RecStart();
            // The listener and mProxy are called on the main looper, not on the camera background
            // thread.
            if( mReadyListener != null ) mCapHandler.post(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              mReadyListener.onDeviceReady();
                                                              mProxy.onCameraDeviceReady();
                                                          }
                                                      });
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
            // Follows the close() issued by stopCaptureSession; Stopped is recorded before the
            // replay check, which needs a Stopped session for configurations parked during a
            // close.
            mSessionStatus = CameraSessionStatus.Stopped;
            traceLog("===== camera2:session closed.");
            int ret = retryCaptureConfig();
            if( ret == 1) return;
            // Closing means this was the first half of close(), so the device is closed now and
            // its onClosed continues the sequence.
            if( mCameraStatus == CameraDeviceStatus.Closing ) {
                mCamera.close();
            } else if( mCameraStatus == CameraDeviceStatus.Opening ) {
                // Opening means open() arrived during a close. The still-open device is marked
                // Opened and given a new session instead of being closed.
                traceLog("==== camera restart...");
                mCameraStatus = CameraDeviceStatus.Opened;
                startCaptureSession();
            }
        }
    };

    /**
     * コンストラクタ
     * @param activity  Activity
     * @param textureID  TextureID
     * @param proxy  StcCameraProxyインスタンス
     * @param encodeType  スーパークラス及びストリームクラスへ渡す値
     * @param checker DeviceCheckerBaseインスタンス
     * @param eglcontext 描画共有用EGLContext
     */
    public Camera2Impl(Activity activity, int textureID, StcCameraProxy proxy, int encodeType, DeviceCheckerBase checker, EGLContext eglcontext) {
        // The camera is not opened here. Only the texture, the background thread, the stream
        // object and the matrices are prepared, and open() must be called afterwards.
        super(2, encodeType, checker, false);
        mActivity = activity;
        mTextureID = textureID;
        mProxy = proxy;
        // REC DEFAULT
        mCameraSize = mSTCSize;
        // CAMERA BACK DEFAULT
        mCameraFacing = 0;
        // ズーム設定
        mZoom = getCameraMinZoom();
        boolean isPhone = false;
        // 端末の回転
        int display_rotation = mActivity.getResources().getConfiguration().orientation;
        // Combines the current configuration with the display rotation to find the natural
        // orientation. Portrait at rotation 0 or 180, or landscape at 90 or 270, means the natural
        // orientation is portrait; a tablet held landscape at ROTATION_0 gives false.
        if (display_rotation == Configuration.ORIENTATION_PORTRAIT) {
            isPhone = true;
        }
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (isPhone) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                mIsPortraitDevice = true;
            }
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                mIsPortraitDevice = true;
            }
        }
        // バックスレッド生成
        // Creates a new thread for handling camera events
        mBackgroundThread = new HandlerThread("BackgroundThread");

        // Starts the background thread and its Looper
        mBackgroundThread.start();

        // Creates a Handler to run in the new thread
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        // ストリームクラス生成
        mRecordingStream = new Camera2RecordingStream(this, encodeType);
        // Holds the Surfaces passed to createCaptureSession; startCaptureSession appends to it and
        // stopCaptureSession clears it.
        outputSurfaces = new ArrayList<>(1);
        // オートフォーカス用リスナー
        mAFListener = new CameraCaptureSession.CaptureCallback() {
            // Passed with most repeating requests; both overrides only call the superclass, so
            // results arrive but are not inspected.
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
            }
        };
        // 行列初期化
        Matrix.setIdentityM(mMatrix, 0);
        // mMatrix holds two 4x4 matrices, at offsets 0 and 16, and both start as identity.
        Matrix.setIdentityM(mMatrix, 16);
        Matrix.setIdentityM(mMvpMatrix, 0);
        // テクスチャ作成
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        // Fixes this texture's camera output buffer at the 1920x1080 maximum.
        mSurfaceTexture.setDefaultBufferSize(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
        // 描画共有用
        mEGLContext = eglcontext;
    }

    @Override
    public void doEncode(int texId) {
        // Counts frames and records the texture id only while the stream is recording; otherwise
        // the call has no effect.
        if( mStreamState != STREAM_STATE_RECORDING ) return;
        mTextureID = texId;
        mFrameCnt++;
    }

    /**
     * Returns true when an open is underway or deferred, and false when the device is already
     * Opened or Opening or no supported device exists. During Closing the request becomes Opening,
     * so the session's onClosed reuses the still-open device instead of closing it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean open(boolean recording) {
        // ステータスチェック
        traceLog(String.format("===== camera2:open:mCameraStatus=%s", mCameraStatus.toString()));
        if( mCameraStatus != CameraDeviceStatus.Closed ) {
            if( mCameraStatus == CameraDeviceStatus.Closing) {
                traceLog(String.format("===== camera2:delay open: mCameraStatus=%s", mCameraStatus.toString()));
                mCameraStatus = CameraDeviceStatus.Opening;
                mCapturing = true;
                return true;
            }
            return false;
        }
        traceLog("===== camera2:opening ....");
        mCameraStatus = CameraDeviceStatus.Opening;
        mCapturing = true;
        mRestartSession = false;
        mRestartCamera = false;
        // Whether to record is remembered here because recording can start only once the session
        // reaches onActive.
        mRestartCodec = recording;

        Size cameraSize = mSTCSize;
        // The lookup uses the requested output size and frame rate. The camera itself runs at the
        // matching entry of mSizeList, kept in mCameraSize, which can differ from the output size.
        mDevInfo = mDevCheck.getSupportCameraDevice(2, mCameraFacing,
                mSTCSize.getWidth(), mSTCSize.getHeight(), mSTCFramerate);
        if( mDevInfo == null ) {
            traceLog(String.format("===== camera2:support device not found."));
        } else {
            try {
                int index = mDevInfo.getSupportSizePosition(cameraSize.getWidth(), cameraSize.getHeight());
                mCameraSize = mDevInfo.mSizeList.get(index);
                CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
                // Asynchronous: the call returns at once and reports through mCameraDeviceCallback
                // on the background thread, and the status stays Opening until onOpened.
                manager.openCamera(mDevInfo.mCameraId, mCameraDeviceCallback, mBackgroundHandler);
                return true;
            } catch (CameraAccessException | SecurityException e) {
                e.printStackTrace();
            }
        }
        // Both failure paths, no device or an exception from openCamera, reset the status so that
        // a later open() is accepted.
        mCameraStatus = CameraDeviceStatus.Closed;
        return false;
    }

    // open();が呼ばれる前にセッティングしているときに呼ばれる。
    @SuppressWarnings("deprecation")
    @Override
    public boolean reopen(boolean recording) {
        // When the device is not Closed, the call closes it and leaves mCapturing set; the
        // device's onClosed then calls open with the current mRecording, so the new settings take
        // effect on a fresh device.
        traceLog(String.format("===== camera2:reopen!(status=%s)",mCameraStatus.toString()));
        // 未オープン
        if( mCameraStatus == CameraDeviceStatus.Closed ) {
            return open(recording);
        } else {
            close();
            mCapturing = true;
            return true;
        }
    }

    /**
     * Returns at once when already Closed or Closing, so repeated calls do nothing. Otherwise it
     * only starts the sequence, and the device itself is closed later by the session's onClosed
     * callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void close() {
        // すでに閉じている
        if( mCameraStatus == CameraDeviceStatus.Closed ||
                mCameraStatus == CameraDeviceStatus.Closing ) return;
        // ステータスチェック
        traceLog("===== camera2:closing ....");
        mCameraStatus = CameraDeviceStatus.Closing;
        // A false mCapturing tells the device's onClosed not to reopen.
        mCapturing = false;
        // フレームリスナ解除
        mSurfaceTexture.setOnFrameAvailableListener(null);
        // エンコーダ停止
        if( mRecStatus == CameraSessionStatus.Started ) {
            doRecordStop();
        }
        // セッション停止
        if( mSessionStatus != CameraSessionStatus.Stopped ) {
            stopCaptureSession();
        }
    }

    /**
     * Sends AF_MODE_AUTO with AF_TRIGGER_START as the repeating request, so the trigger goes out
     * with every frame. The capture listener counts completed captures and, once the count passes
     * mFocusTryMax, replaces the request with TRIGGER_IDLE and sets mFocusTry to -1. Counting
     * happens only while mFocusMode equals AF_MODE_AUTO.
     */
    @Override
    public void doManualFocus(final int mode) {
        // mFocusMode is -1 when the device info has no manual focus mode. The builder is null
        // before the first session and after stopCaptureSession.
        if( mFocusMode < 0 ) return;
        if( mPreviewBuilder == null ) return;
        traceLog(String.format("===== camera2:doManualFocus:mode=%d ....", mode));
        mFocusTry = 0;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            CameraCaptureSession.CaptureCallback listener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    if( mFocusTry < 0 ) return;
                    if( mFocusMode != CaptureRequest.CONTROL_AF_MODE_AUTO ) return;
                    mFocusTry++;
                    // Example: mFocusTry goes from 1 to 5 with no action; the sixth completed
                    // capture makes it 6 > 5 and resets the trigger.
                    if( mFocusTry > mFocusTryMax ) {
                        try {
                            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                        mFocusTry = -1;
                    }
                }
            };
            // IllegalStateException covers a session that has already been closed.
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), listener, mBackgroundHandler);
        } catch (IllegalStateException e) {
            traceLog(String.format("===== camera2:doManualFocus exception:%s", e.getMessage()));
            e.printStackTrace();
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:doManualFocus exception:%s", e.getMessage()));
            e.printStackTrace();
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

    /**
     * ByteBufferのアドレス取得
     * @param buffer ByteBufferインスタンス
     * @return アドレス
     */
    private static long getByteBufferAddress(ByteBuffer buffer) {
        // Reads the native start address of a direct buffer through reflection on Buffer's private
        // effectiveDirectAddress field. If the field is absent or inaccessible, the stack trace is
        // printed and 0 is returned.
        long address = 0L;
        try {
            Field address_field = Buffer.class.getDeclaredField("effectiveDirectAddress");
            address_field.setAccessible(true);
            address = address_field.getLong(buffer);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * ピクセルフォーマット取得
     * @param image ImageReaderから取得したImageインスタンス
     * @return ピクセルフォーマット
     */
    public static int getPixelFormat(Image image){
        // A chroma pixel stride of 1 means U and V are separate planes (I420). A larger stride
        // means both buffers point into one interleaved area, so comparing their start addresses
        // gives the byte order: U first gives NV12, V first NV21.
        if(image.getPlanes()[1].getPixelStride() == 1) {
            return I420;
        } else {
            ByteBuffer bu = image.getPlanes()[1].getBuffer();
            ByteBuffer bv = image.getPlanes()[2].getBuffer();
            long bu_a = getByteBufferAddress(bu);
            long bv_a = getByteBufferAddress(bv);
            return getPixelFormatNV(bu_a, bv_a);
        }
    }

    // 状態保存
    @SuppressWarnings("deprecation")
    List outputSurfaces = null;
    /**
     * Holds a setCaptureConfig call parked during a transition; a null mAfterConfigSize means
     * nothing is pending, and mAfterConfigClosed records whether to replay after a full close
     * (Closed/Stopped) or after an open (Opened/Started).
     */
    private Size mAfterConfigSize = null;
    private int mAfterConfigFace = -1;
    private double mAfterConfigFR = -1;
    private boolean mAfterConfigClosed = false;

    /**
     * Synchronized with stopCaptureSession, RecStart and RecStop, and returns without effect
     * before onOpened has stored mCamera. The builder is kept across calls unless
     * stopCaptureSession has nulled it, so torch, zoom and target are added onto an existing
     * request when there is one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public synchronized void startCaptureSession() {
        traceLog("=== startCaptureSession!");
        if( mCamera == null ) return;
        // サーフェイスクリアー
        if( mSurface != null ) mSurface.release();
        // A new Surface is made on each call after the old one is released; stopCaptureSession
        // removes the old one from the builder beforehand.
        mSurface = new Surface(mSurfaceTexture);
        try {
            // TEMPLATE_RECORD gives a request set up for video recording with a steady frame rate.
            if( mPreviewBuilder == null ) mPreviewBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // トーチモード
            if( mFlashEnable && mCameraFacing == 0 ) {
                // Torch is used only for facing value 0; other facings keep whatever flash mode
                // the builder already has.
                mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH);
            }
            // ズーム
            mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, getZoomCrop(mZoom));
            // ターゲットサーフェイス追加
            mPreviewBuilder.addTarget(mSurface);
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:startCaptureSession exception:%s", e.getMessage()));
            e.printStackTrace();
            return;
        }
        // セッション開始
        try {
            // outputSurfacesは設定でそのまま保持されるので非同期操作は厳禁!!
            outputSurfaces.add(mSurface);
            // The session arrives asynchronously in onConfigured. If this call throws,
            // mInitialized stays false, so RecStart and setCameraZoom keep refusing to work.
            mCamera.createCaptureSession(outputSurfaces, mCameraCaptureSessionCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:startCaptureSession exception:%s", e.getMessage()));
            e.printStackTrace();
            return;
        } catch (Exception e) {
            traceLog(String.format("===== camera2:startCaptureSession exception:%s", e.getMessage()));
            e.printStackTrace();
            return;
        }
        // カメラの回転値設定
        setCameraRotation();
        // カメラセッション作成完了
        mInitialized = true;
    }

    // 記録停止要求
    @SuppressWarnings("deprecation")
    @Override
    public synchronized void RecStop() {
        // Returns when the stream is idle. Otherwise mRecording is cleared, so a later session
        // activation does not restart recording, and the encoder is stopped and released.
        if( mStreamState == STREAM_STATE_IDLE ) return;
        traceLog("=== RecStop!");
        mRecording = false;
        doRecordStop();
    }

    @SuppressWarnings("deprecation")
    private void doRecordStop() {
        // Also reached from close() and stopCaptureSession when recording had reached Started.
        stopEncoder();
        releaseEncoder();
        mRecStatus = CameraSessionStatus.Stopped;
    }

    @Override
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        mFrameListener = listener;
        mSurfaceTexture.setOnFrameAvailableListener(listener);
    }

    @Override
    public boolean isStarted() {
        return (mStreamState == STREAM_STATE_RECORDING ? true : false);
    }

    // 記録開始要求
    @SuppressWarnings("deprecation")
    @Override
    public synchronized void RecStart() {
        // Has three outcomes. With no camera or stream yet, the request is remembered in
        // mRestartCodec for onActive. With a camera but no initialized session, it returns without
        // starting. Otherwise it sets mRecording and starts the encoder only from Stopped, so a
        // repeated call while Starting or Started changes nothing.
        traceLog(String.format("=== RecStart! w=%d h=%d", mSTCSize.getWidth(), mSTCSize.getHeight()));
        if( mCamera == null || mRecordingStream == null ) {
            mRestartCodec = true;
            return;
        }
        mRestartCodec = false;
        if( !mInitialized ) {
            traceLog(String.format("-- camera stream not ready..."));
            return;
        }
        mRecording = true;
        if( mRecStatus == CameraSessionStatus.Stopped ) {
            mRecStatus = CameraSessionStatus.Starting;
            doRecording();
        }
    }

    @SuppressWarnings("deprecation")
    private void doRecording() {
        mRestartCodec = false;
        // Prepares the encoder at the requested output size, bitrate and frame rate, then starts
        // it 200 ms later on the background thread.
        traceLog(String.format("===== camera2:doRecording size=%s", mSTCSize.toString()));
        prepareEncoder(mSTCSize.getWidth(), mSTCSize.getHeight(), encBitRate, mSTCFramerate);
        long nsecs = System.nanoTime();
        // Offset from monotonic to wall-clock milliseconds: adding it to a nanoTime-based time in
        // ms gives wall-clock ms. Example: currentTimeMillis 9,000 and nanoTime 4,000,000,000 ns
        // (4,000 ms) give 5,000.
        mDeffTime = System.currentTimeMillis() - nsecs / 1000 / 1000;
        // エンコード開始
        mBackgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A RecStop within these 200 ms has set Stopped; the released encoder is not started.
                if( mRecStatus != CameraSessionStatus.Starting ) return;
                startEncoder();
                mRecStatus = CameraSessionStatus.Started;
            }
        }, 200);
    }

    private long getTimeStamp() {
        return System.currentTimeMillis();
    }

    // セッションストップ
    @SuppressWarnings("deprecation")
    @Override
    public synchronized void stopCaptureSession() {
        // Stops recording if it has started, then tears the session down so that the next
        // startCaptureSession builds a new builder, surface list and session. The status becomes
        // Stopping here and Stopped only when the session's onClosed fires.
        traceLog("=== stopCaptureSession!");
        if( mRecStatus == CameraSessionStatus.Started ) {
            doRecordStop();
        }
        // ターゲットサーフェイスのみ削除
        outputSurfaces.clear();
        // If there is a repeating request going on stop it.
        mSessionStatus = CameraSessionStatus.Stopping;
        if( mPreviewSession != null ) {
            try {
                // The target is removed before stopping so the builder never holds a released
                // Surface. The finally block closes the session and clears session and builder even
                // when stopping throws.
                mPreviewBuilder.removeTarget(mSurface);
                mPreviewSession.stopRepeating();
            } catch (IllegalStateException e) {
                traceLog(String.format("===== camera2:stopCaptureSession exception:%s", e.getMessage()));
                e.printStackTrace();
            } catch (CameraAccessException e) {
                traceLog(String.format("===== camera2:stopCaptureSession exception:%s", e.getMessage()));
                e.printStackTrace();
            } finally {
                mPreviewSession.close();
                mPreviewSession = null;
                mPreviewBuilder = null;
            }
        }
        // カメラセッション作成状態
        mInitialized = false;
    }

    @Override
    public void setReadyListener(ReadyListener listner) {
        mReadyListener = listner;
    }

    /**
     * Called from onConfigured and setCaptureConfig. It sets the AE target FPS range from the
     * device info's entry for mSTCFramerate, rounding both bounds (29.97 to 30.0 becomes 30 to
     * 30), then reissues the repeating request with the current AF mode.
     */
    @SuppressWarnings("deprecation")
    private void updatePreview() {
        // フレームレートを設定
        int gpos = mDevInfo.getSupportFrameRatePosition(mSTCFramerate);
        // A negative position means the rate is not listed, and the builder's FPS range is then
        // left as it was.
        if( gpos >= 0 ) {
            DeviceCheckerBase.FrameRates fpsmin = mDevInfo.mFPSList.get(gpos);
            traceLog(String.format("===== Camera2: CONTROL_AE_TARGET_FPS_RANGE=%d - %d",(int)fpsmin.min(),(int)fpsmin.max()));
            if( mPreviewBuilder != null ) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>((int)Math.round(fpsmin.min()), (int)Math.round(fpsmin.max())));
            }
        }
        try {
            // The builder is null between stopCaptureSession and the next startCaptureSession.
            if( mPreviewBuilder == null ) return;
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, mFocusMode);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mAFListener, mBackgroundHandler);

        } catch (IllegalStateException | IllegalArgumentException e) {
            traceLog(String.format("===== camera2:updatePreview exception:%s", e.getMessage()));
            e.printStackTrace();
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:updatePreview exception:%s", e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Latches the newest camera frame only while a session is initialized, and on every call
     * returns the texture-coordinate matrix for the current facing.
     */
    @Override
    public float[] updateTexture() {
        if( !mInitialized ) ;
        else mSurfaceTexture.updateTexImage();
        // The matrices are column-major 4x4. mOutMatrix maps (s, t) to (s, 1 - t), a vertical
        // flip, and mInMatorix maps (s, t) to (1 - s, 1 - t); for example t = 0.25 becomes 0.75.
        if (mCameraFacing == 0) return mOutMatrix;
        return mInMatorix;
    }

    // カメラの回転値設定
    @SuppressWarnings("deprecation")
    @Override
    public void setCameraRotation() {
        // Does nothing until a session is initialized. It scales the camera size so its height
        // fills the display's short side, swapping width and height in portrait. Example: camera
        // 1280x720 on a 2400x1080 landscape display gives scale 1.5 and 1920x1080; on a 1080x2400
        // portrait display the same scale gives 1080x1920.
        if( !mInitialized ) return;
        Point disp_size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(disp_size);
        if( disp_size.x > disp_size.y ) {
            double scale = (double)disp_size.y / mCameraSize.getHeight();
            mImageSize = new Size((int)(mCameraSize.getWidth() * scale), (int)(mCameraSize.getHeight() * scale));
        } else {
            double scale = (double)disp_size.x / mCameraSize.getHeight();
            mImageSize = new Size((int)(mCameraSize.getHeight() * scale), (int)(mCameraSize.getWidth() * scale));
        }
        // ROTATION
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        // The camera rotation equals the display rotation on natural-landscape devices and is one
        // step lower on natural-portrait ones, with 0 wrapping to 270; for example a portrait
        // device at ROTATION_90 gives ROTATION_0.
        switch (rotation) {
            case Surface.ROTATION_0 :
                mCameraRotation = (mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_270 : CameraImplBase.CameraRotation.ROTATION_0);
                break;
            case Surface.ROTATION_90:
                mCameraRotation = (mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_0 : CameraImplBase.CameraRotation.ROTATION_90);
                break;
            case Surface.ROTATION_180:
                mCameraRotation = (mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_90 : CameraImplBase.CameraRotation.ROTATION_180);
                break;
            case Surface.ROTATION_270:
                mCameraRotation = (mIsPortraitDevice ? CameraImplBase.CameraRotation.ROTATION_180 : CameraImplBase.CameraRotation.ROTATION_270);
                break;
        }
    }

    @Override
    public void updateCameraRotation() {
        // Pushes the value computed by setCameraRotation to the drawer when one exists.
        if( mDrawer != null ) mDrawer.setRotation(mCameraRotation);
    }

    @Override
    public CameraImplBase.CameraRotation getCameraRotation() {
        return mCameraRotation;
    }

    /**
     * Null until setCameraRotation has computed it.
     */
    public Size getCameraSize() {
        return mImageSize;
    }

    @Override
    public boolean getInitialized() {
        return mInitialized;
    }

    @Override
    public int getCameraZoom() {
        return mZoom;
    }

    private CameraCharacteristics mCharacteristics;
    private Rect mCropRegion;
    private StreamConfigurationMap mConfigurationMap = null;

    // カメラの最小ズーム倍率
    @Override
    public int getCameraMinZoom() {
        // 100 means 1x on the hundredths scale shared with getCameraMaxZoom and setCameraZoom.
        return 100;
    }

    @Override
    public int getCameraMaxZoom() {
        // Returns hundredths of the sensor's maximum digital zoom, rounded: 4.0 gives 400 and
        // 3.996 gives 400. It returns 0 before onOpened has loaded the characteristics, which
        // makes every setCameraZoom call fail its range check.
        if( mCharacteristics == null) return 0;
        float ratio = mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return (int) ((ratio * 100.0) +0.5);
    }

    /**
     * Builds a centred crop whose half-size is the active array size divided by twice the zoom
     * factor. Example: a 4000x3000 array at zoom 200 gives dx = 1000, dy = 750 and centre (2000,
     * 1500), so the result is (1000, 750, 3000, 2250), half the width and height. Zoom 100 gives
     * the full array.
     */
    private Rect getZoomCrop(int zoom) {
        Rect m = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Point p = new Point(m.width()/2, m.height()/2);
        float dx = m.width() / (zoom / 100f * 2), dy = m.height() / (zoom / 100f * 2);
        int cutW = (int)dx, cutH = (int)dy;
        return new Rect(p.x - cutW, p.y - cutH, p.x + cutW, p.y + cutH);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int setCameraZoom(int zoom) {
        // Returns 0 on success and -1 when no session exists, the zoom lies outside min..max, the
        // device is not Opened, or the request fails. mZoom changes only after the new request is
        // accepted.
        if( !mInitialized ) return -1;
        if( !(getCameraMinZoom() <= zoom && zoom <= getCameraMaxZoom()) ) {
            return -1;
        }
        if( mCameraStatus != CameraDeviceStatus.Opened ) return -1;
        traceLog(String.format("===== camera2:setCameraZoom zoom=%d", zoom));
        mCropRegion = getZoomCrop(zoom);
        try {
            mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mAFListener, mBackgroundHandler);
            mZoom = zoom;
            return 0;
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:setCameraZoom exception:%s", e.getMessage()));
            e.printStackTrace();
            return -1;
        } catch (NullPointerException e) {
            traceLog(String.format("===== camera2:setCameraZoom exception:%s", e.getMessage()));
            e.printStackTrace();
            return -1;
        } catch (IllegalStateException | IllegalArgumentException e) {
            traceLog(String.format("===== camera2:setCameraZoom exception:%s", e.getMessage()));
            e.printStackTrace();
            return -1;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void requestAction(CameraBase.EncodeAction action) {
        // Restart and Stop both tear the session down, and Start begins recording; before a device
        // is open the call is ignored.
        if( mCamera == null ) return;
        traceLog(String.format("--- Camera requestAction action=%s",action.toString()));
        if( action == CameraBase.EncodeAction.Restart ) {
            stopCaptureSession();
        } else if( action == CameraBase.EncodeAction.Start ) {
            RecStart();
        } else if( action == CameraBase.EncodeAction.Stop ) {
            stopCaptureSession();
        }
    }

    /**
     * 対応サイズ判別
     * @param sizes 対応サイズ一覧
     * @param s Size
     * @return true:対応/false:未対応
     */
    private static boolean isSupportedSize(Size[]sizes, Size s) {
        // Needs an exact width and height match; an empty array gives false.
        boolean result = false;
        for(Size pre:sizes) {
            if( pre.getWidth() == s.getWidth() && pre.getHeight() == s.getHeight() ) return true;
        }
        return result;
    }

    /**
     * 候補サイズと目標のサイズから最も近いサイズを取得
     * @param sizes 候補サイズ一覧
     * @param size Size
     * @return Size(候補サイズ内)
     */
    private static Size chooseOptimalSize(Size[] sizes, Size size) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        // Prefers the smallest size covering the target in both dimensions, and otherwise the
        // largest smaller one. Example with 1280x720, 1920x1080 and 3840x2160: target 1600x900
        // gives 1920x1080, and target 4000x3000 gives 3840x2160. The final sizes[0] is reached
        // only for an empty array, where it throws ArrayIndexOutOfBoundsException.
        List<Size> other = new ArrayList<>();
        for (Size option : sizes) {
            if (option.getWidth() >= size.getWidth() && option.getHeight() >= size.getHeight()) {
                bigEnough.add(option);
            } else {
                other.add(option);
            }
        }
        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (other.size() > 0){
            return Collections.max(other, new CompareSizesByArea());
        }
        return sizes[0];
    }

    /**
     * キャプチャーサイズ取得
     * @return 横幅
     */
    @Override
    public int getCaptureWidth() {
        // mCameraSize is the supported camera size chosen from the device list; it can differ from
        // the requested output size in mSTCSize, which getStcWidth and getStcHeight return.
        return mCameraSize.getWidth();
    }

    /**
     * キャプチャーサイズ取得
     * @return 縦幅
     */
    @Override
    public int getCaptureHeight() {
        return mCameraSize.getHeight();
    }

    /**
     * カメラ出力サイズ取得
     * @return 横幅
     */
    @Override
    public int getStcWidth() {
        return mSTCSize.getWidth();
    }

    /**
     * カメラ出力サイズ
     * @return 縦幅
     */
    @Override
    public int getStcHeight() {
        return mSTCSize.getHeight();
    }

    @Override
    public int[] getAvailableCamera() {
        // Counts lenses by facing: index 0 is front, 1 back and 2 external, so two back cameras
        // and one front give {1, 2, 0}. On an exception the counts gathered so far are returned.
        int [] size = {0,0,0};
        CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String [] ids = manager.getCameraIdList();
            for(String id:ids) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                int type = c.get(CameraCharacteristics.LENS_FACING);
                switch(type) {
                    case CameraCharacteristics.LENS_FACING_FRONT: size[0]++; break;
                    case CameraCharacteristics.LENS_FACING_BACK: size[1]++; break;
                    case CameraCharacteristics.LENS_FACING_EXTERNAL:size[2]++; break;
                }
            }
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:getAvailableCamera exception:%s", e.getMessage()));
            e.printStackTrace();
        } catch (AssertionError e) {
            traceLog(String.format("===== camera2:getAvailableCamera exception:%s", e.getMessage()));
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns 0 when nothing is parked or the awaited state has not arrived, and 1 after replaying
     * the parked setCaptureConfig. The pending value is cleared only on replay, so each callback
     * retries until one sees the right state, and callers return early on 1.
     */
    private int retryCaptureConfig() {
        // 撮影パラメータ指定/取得
        if( mAfterConfigSize == null ) return 0;
        int ret = 0;
        if( mAfterConfigClosed) {
            if( mCameraStatus == CameraDeviceStatus.Closed && mSessionStatus == CameraSessionStatus.Stopped ) {
                traceLog(String.format("===== camera2:retry[closed]:setCaptureConfig: size=%s cam=%d fr=%f",mAfterConfigSize.toString(),mAfterConfigFace,mAfterConfigFR));
                setCaptureConfig(mAfterConfigSize.getWidth(), mAfterConfigSize.getHeight(), mAfterConfigFace, mAfterConfigFR);
                ret = 1;
            }
        } else {
            if( mCameraStatus == CameraDeviceStatus.Opened && mSessionStatus == CameraSessionStatus.Started ) {
                traceLog(String.format("===== camera2:retry[opened]:setCaptureConfig: size=%s cam=%d fr=%f",mAfterConfigSize.toString(),mAfterConfigFace,mAfterConfigFR));
                setCaptureConfig(mAfterConfigSize.getWidth(), mAfterConfigSize.getHeight(), mAfterConfigFace, mAfterConfigFR);
                ret = 1;
            }
        }
        if( ret == 1) mAfterConfigSize = null;
        return ret;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int setCaptureConfig(int w, int h, int face_type, double fr) {
        // Returns 0 when the settings are applied or parked, and -1 when no supported device or
        // size matches or the facing is not a LENS_FACING value. A change needing a new camera
        // (size or facing) only sets mRestartCamera; otherwise a live session gets the new frame
        // rate through updatePreview.
        traceLog(String.format("===== camera2:setConfig. w=%d h=%d cam=%d fr=%f cam_status=%s session_status=%s",
                w, h, face_type, fr, mCameraStatus.toString(), mSessionStatus.toString()));
        // 処理中は保留
        if( mCameraStatus == CameraDeviceStatus.Closing ||
                mCameraStatus == CameraDeviceStatus.Opening ||
                mSessionStatus == CameraSessionStatus.Starting ||
                mSessionStatus == CameraSessionStatus.Stopping ) {
            // Records which settled state the replay waits for: with a close in progress it waits
            // for Closed/Stopped, otherwise for Opened/Started. mCapturing is set so that a
            // finishing close reopens the camera.
            mAfterConfigClosed = (mCameraStatus == CameraDeviceStatus.Closing || mSessionStatus == CameraSessionStatus.Stopping ) ? true: false;
            mCapturing = true;
            // 変更がある場合
            if( w != mSTCSize.getWidth() || h != mSTCSize.getHeight() || mCameraFacing != face_type || mSTCFramerate != fr ) {
                // Only a real change is parked; identical values leave any earlier parked change
                // in place.
                traceLog("===== camera2:config after camera setting...");
                mAfterConfigSize = new Size(w, h);
                mAfterConfigFace = face_type;
                mAfterConfigFR = fr;
            }
            return 0;
        }
        mAfterConfigSize = null;
        // サポートしているデバイスとサイズを取得
        DeviceCheckerBase.CameraDeviceInfo info = mDevCheck.getSupportCameraDevice(mCameraAPI, face_type, w, h, fr);
        // A null device info and a size missing from its list both give a negative position and
        // -1, before any field is changed.
        int pos = (info == null) ? -1 : info.getSupportSizePosition(w, h);
        if( pos < 0 ) return -1;
        Size cameraSize = info.mSizeList.get(pos);
        // 指定カメラ
        if( face_type != CameraCharacteristics.LENS_FACING_BACK &&
                face_type != CameraCharacteristics.LENS_FACING_FRONT &&
                face_type != CameraCharacteristics.LENS_FACING_EXTERNAL )
            return -1;
        // カメラ用サイズ
        if( mCameraSize.getWidth() != cameraSize.getWidth() || mCameraSize.getHeight() != cameraSize.getHeight() ) {
            // Compares the previous camera size with the newly chosen one; moving from 1280x720 to
            // 1920x1080 flags a restart, while a new output size that maps to the same camera size
            // does not.
            mRestartCamera = true;
        }
        mCameraSize = cameraSize;
        // 画質用サイズ
        mSTCSize = new Size(w, h);
        mSTCFramerate = fr;
        // カメラの向き(重要)
        if( mCameraFacing != face_type ) {
            mRestartCamera = true;
        }
        mCameraFacing = face_type;
        // Frame-rate updates reach the running session only when no restart is flagged, and
        // mRestartCamera stays set from earlier calls until open() clears it.
        if( !mRestartCamera ) {
            if( mPreviewSession != null ) {
                // フレームレートを含め再セットアップ
                updatePreview();
            }
        }
        return 0;
    }

    @Override
    public int capturePhoto() {
        // Returns -1 without capturing anything.
        return -1;
    }

    /**
     * TODO 未使用
     * @param format 未使用
     * @return 固定:0
     */
    @Override
    public int setPhotoConfig(int w, int h, int format) {
        return 0;
    }
    /**
     * JPEG取得サイズ(縦横ともに最大)
     * @param format 画像フォーマット
     * @return setPhotoConfigの結果
     */
    @Override
    public int setPhotoHighRezoConfig(int format) {
        // Picks the largest output size by area for the format, which needs mConfigurationMap from
        // onOpened.
        Size largest = Collections.max(Arrays.asList(mConfigurationMap.getOutputSizes(format)), new CompareSizesByArea());
        return setPhotoConfig(largest.getWidth(), largest.getHeight(), format);
    }

    /**
     * 面積によるサイズ比較
     */
    static class CompareSizesByArea implements Comparator<Size> {
        /**
         * Compares areas as longs and returns -1, 0 or 1; for example 1920x1080 (2,073,600)
         * against 1280x720 (921,600) gives 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * ジェネラルリサイズ
     * @param byteImage    byte[] element
     * @param reqSize    reqest size
     * @return byte[] element
     */
    private byte[] scalePhoto(byte[] byteImage, Size reqSize) {
        // Decodes the image, scales it without filtering, then re-encodes it as JPEG from quality
        // 99 downward, one step at a time, until the output is at most 4 MiB (4,194,304 bytes),
        // resetting the stream before each retry.
        Bitmap bmp = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
        // ビットマップの更新
        Bitmap modi = Bitmap.createScaledBitmap(bmp, reqSize.getWidth(), reqSize.getHeight(), false);
        int top_step = 99;
        int q = 1024 * 1024 * 4;	// max 4M byte
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        // The loop has no lower bound: if even quality 0 exceeds the limit, the next compress gets
        // quality -1, which Bitmap.compress rejects with IllegalArgumentException.
        for( int step = top_step; ; step-- ) {
            modi.compress(Bitmap.CompressFormat.JPEG, step, byteArray);
            if (byteArray.size() <= q) break;
            byteArray.reset();
        }
        return byteArray.toByteArray();
    }

    /**
     * ジェネラルリサイズ(Matrix)
     * @param byteImage    byte[] element
     * @param reqSize    reqest size
     * @return byte[] element
     */
    private byte[] scalePhotoByMatrix(byte[] byteImage, Size reqSize) {
        // Scales each axis on its own, so the aspect ratio follows reqSize; 4000x3000 to 2000x1000
        // gives factors 0.5 and 0.333. It filters and encodes at quality 100 with no size limit.
        Bitmap bmp = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
        int meic_w_p = bmp.getWidth();  // Width
        int meic_h_p = bmp.getHeight();  // Height
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // 縮小比率の設定
        float scale_w = ((float) reqSize.getWidth()) / meic_w_p;
        float scale_h = ((float) reqSize.getHeight()) / meic_h_p;
        matrix.postScale(scale_w, scale_h);
        // ビットマップの更新
        Bitmap modi = Bitmap.createBitmap(bmp, 0, 0, meic_w_p, meic_h_p, matrix, true);
        ByteArrayOutputStream modi_byteArray = new ByteArrayOutputStream();
        modi.compress(Bitmap.CompressFormat.JPEG, 100, modi_byteArray);
        return modi_byteArray.toByteArray();
    }

    @Override
    public double getCaptureFramerate() {
        return mSTCFramerate;
    }


    /**
     * Accepts the values, ignores them and returns 0.
     */
    public int setPreviewSize(int x, int y) {
        return 0;
    }

    public int setPreviewPosition(int x, int y) {
        return 0;
    }

    @Override
    public int setPreviewMode(int mode) {
        mPreviewMode = mode;
        return 0;
    }

    public double getPreviewFramerate() {
        return 0;
    }

    public int setPreviewFramerate(double fr) {
        return 0;
    }
    /**
     * トーチモード設定
     * @param enable true:ON/false:OFF
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setTorchMode(boolean enable) {
        // The flag is stored even without a builder, so startCaptureSession applies it to the next
        // session. Torch is used only for facing value 0, and any other facing sets
        // FLASH_MODE_OFF.
        mFlashEnable = enable;
        if( mPreviewBuilder == null ) return;
        if( mFlashEnable && mCameraFacing == 0 ) {
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH);
        } else {
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
        }
        try {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mAFListener, mBackgroundHandler);
        } catch (IllegalStateException | IllegalArgumentException e) {
            traceLog(String.format("===== camera2:setTorchMode exception:%s", e.getMessage()));
            e.printStackTrace();
        } catch (CameraAccessException e) {
            traceLog(String.format("===== camera2:setTorchMode exception:%s", e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupportTorch() {
        boolean ret = false;
        do {
            if( mCharacteristics == null ) break; // カメラID生成前
            // Boolean.TRUE.equals treats a missing value as no torch.
            ret = Boolean.TRUE.equals(mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        } while(false);
        return ret;
    }

    @Override
    public void setFocusMode(int focus_type) {
        // Only 0 (auto) and 1 (manual) are accepted, and only with a builder and an Opened device;
        // otherwise the request is dropped and mStcFocus keeps its old value.
        if( focus_type != 0 && focus_type != 1 ) return;
        if( mPreviewBuilder == null ) return;
        if( mCameraStatus != CameraDeviceStatus.Opened ) return;
        mStcFocus = focus_type;

        // The auto path first sends AF off with an idle trigger, which stops any START trigger
        // that doManualFocus left repeating. It then sets the device's auto mode, parsed from its
        // string; an empty string sets mFocusMode to -1 and leaves AF off.
        if( mStcFocus == 0 ) {
            // オートフォーカスを停止
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            try {
                if( mPreviewSession != null ) {
                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                traceLog(String.format("===== camera2:setFocusMode exception:%s", e.getMessage()));
                e.printStackTrace();
            } catch (CameraAccessException e) {
                traceLog(String.format("===== camera2:setFocusMode exception:%s", e.getMessage()));
                e.printStackTrace();
            }
            if( mDevInfo.mFocusAuto.isEmpty() ) {
                mFocusMode = -1;
                return;
            }
            // オートフォーカスを開始
            mFocusMode = Integer.parseInt(mDevInfo.mFocusAuto);
            try {
                if( mPreviewSession != null ) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, mFocusMode);

                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                traceLog(String.format("===== camera2:setFocusMode exception:%s", e.getMessage()));
                e.printStackTrace();
            } catch (CameraAccessException e) {
                traceLog(String.format("===== camera2:setFocusMode exception:%s", e.getMessage()));
                e.printStackTrace();
            }
        } else if( mStcFocus == 1 ) {
            // マニュアルフォーカスを設定
            if( mDevInfo.mFocusMan.isEmpty() ) {
                mFocusMode = -1;
                return;
            }
            // On the manual path, mFocusMode takes the device's manual mode before doManualFocus
            // runs, and that method's capture counting runs only if this value equals
            // AF_MODE_AUTO.
            mFocusMode = Integer.parseInt(mDevInfo.mFocusMan);
            doManualFocus(0);
        }
    }

    @Override
    public void onCommand(int module_id, String action) {
        // For the bitrate command, action is the target bitrate as decimal text. Control codes
        // are: 3 stops, 1 restarts recording, 4 and 5 request key frames with false and true, and
        // other codes are ignored. A non-numeric action throws NumberFormatException from
        // parseInt.
        if( module_id == StcCameraImplement.CameraCmdBR ) {
            setTargetBitrate(Integer.parseInt(action));
        } else if( module_id == StcCameraImplement.CameraCmdControl ) {
            Log.d("stc", String.format("===== camera2:onCommand. cmd=%d value=%s",module_id,action));
            int mode = Integer.parseInt(action);
            switch (mode) {
                case 3:
                    RecStop();
                    break;
                case 1:
                    // 記録再開始
                    RecStop();
                    // RecStop leaves the status Stopped, so this RecStart goes through doRecording
                    // with a freshly prepared encoder.
                    RecStart();
                    break;
                case 4:
                    // KeyFrame発生
                    requestkeyFrame(false);
                    break;
                case 5:
                    // Key Frame発生
                    requestkeyFrame(true);
                    break;
            }
        }
    }
    /**
     * Works like doManualFocus but without the capture counter, so the START trigger stays in the
     * repeating request until another call replaces it.
     */
    public void restartAutoFocus() {
        if( mPreviewBuilder == null ) return;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mAFListener, mBackgroundHandler);
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DrawerBase makeDrawer() {
        // Returns a new drawer on each call.
        return new GLDrawer2D();
    }

    /** 内部利用のピクセルフォーマット取得 */
    private static int getPixelFormatNV(long aBufferAddress, long bBufferAddress) {
        // Example: U at address 1000 and V at 1001 gives NV12; equal addresses, as when both
        // lookups returned 0, give NV21.
        return (aBufferAddress < bBufferAddress) ? NV12 : NV21;
    }
}
