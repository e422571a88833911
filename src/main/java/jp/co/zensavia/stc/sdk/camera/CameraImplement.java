/*
 * Defines the abstract camera backend that callers drive through open, reopen and close,
 * capture-session start and stop, per-frame texture updates, photo capture and a set of
 * configuration setters, with subclasses supplying each operation. Encode type and zoom-fit flag
 * go to CameraImplBase, while the API selector, device checker, recording flag and proxy stay here
 * as protected state that subclasses share. Only the frame-available listener setter and doEncode
 * have bodies, both empty; every other operation is abstract.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.graphics.SurfaceTexture;

import jp.co.zensavia.stc.sdk.CameraImplBase;

public abstract class CameraImplement extends CameraImplBase {

    /**
     * Starts at 1 but the constructor always overwrites it with the caller's value.
     */
    protected int mCameraAPI = 1;
    protected DeviceCheckerBase mDevCheck = null;
    protected boolean mRecording = false;
    /**
     * May stay null; traceLog checks it before each use, so subclasses can log before a proxy is
     * set.
     */
    protected StcCameraProxy mProxy = null;

    /**
     * Only the encode type and zoom-fit flag go to the base class; the API selector and device checker
     * are kept here.
     */
    public CameraImplement(int iCameraAPI, int iEncodeType, DeviceCheckerBase devCheck,
                           boolean bZoomFitMode) {
        super(iEncodeType, bZoomFitMode);
        mCameraAPI = iCameraAPI;
        mDevCheck = devCheck;
    }

    /**
     * Does nothing while no proxy is set, so trace messages sent before then are dropped rather
     * than failing.
     */
    protected void traceLog(String str) {
        if (mProxy != null) {
            mProxy.appTraceLog(str);
        }
    }

    public abstract void setReadyListener(ReadyListener listener);

    /**
     * No-op default; subclasses that deliver frames through a SurfaceTexture override it, and
     * others ignore the listener.
     */
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) { }

    public abstract boolean open(boolean bStartCodec);

    public abstract boolean reopen(boolean bStartCodec);

    public abstract boolean getInitialized();

    public abstract void close();

    public abstract boolean isStarted();

    public abstract void startCaptureSession();

    public abstract void stopCaptureSession();

    public abstract float[] updateTexture();

    public abstract void onCommand(final int command, final String parameter);

    public abstract int[] getAvailableCamera();

    public abstract boolean needRestartSession();

    public abstract boolean needRestartCamera();

    public abstract int capturePhoto();

    public abstract int getStcWidth();

    public abstract int getStcHeight();

    public abstract int getCaptureWidth();

    public abstract int getCaptureHeight();

    public abstract double getCaptureFramerate();

    public abstract CameraRotation getCameraRotation();

    public abstract int getCameraMinZoom();

    public abstract int getCameraMaxZoom();

    public abstract int getCameraZoom();

    public abstract boolean isSupportTorch();

    /**
     * Empty default, so calling it on a subclass that does no encoding has no effect.
     */
    public void doEncode(int textureId) { }

    public abstract int setCaptureConfig(int width, int height, int facing, double fps);

    public abstract int setPhotoConfig(int width, int height, int format);

    public abstract int setPreviewMode(int iPreviewMode);

    public abstract int setPhotoHighRezoConfig(int iHighRezo);

    public abstract void doManualFocus(int iFocusDistance);

    public abstract void setFocusMode(int iFocusMode);

    public abstract int setCameraZoom(int level);

    public abstract void setTorchMode(boolean enabled);

    public abstract void setCameraRotation();

}
