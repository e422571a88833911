/*
 * Base for camera encoders: output size, frame rate and bitrate defaults, plus one hook for start,
 * stop, restart or key-frame requests.
 */
package jp.co.zensavia.stc.sdk;

import android.util.Size;

public abstract class CameraBase {

    public enum EncodeAction {
        Start, Stop, Restart, KeyFrame
    }

    protected Size mCameraSize;
    protected Size mSTCSize = new Size(1920, 1080);
    protected double mSTCFramerate = 30.0;
    protected int mEncodingBitRate = 2*1048576;

    public abstract void requestAction(EncodeAction action);

}
