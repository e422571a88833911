/*
 * Gives CameraStreamBase a recording stream whose configuration, key-frame and action hooks all do
 * nothing; the parent camera passed to the constructor is not stored, and only encodeType reaches
 * the base class.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;
import android.util.Size;

import jp.co.zensavia.stc.sdk.CameraStreamBase;

public class CanonCameraRecordingStream extends CameraStreamBase {
    private static final String TAG = "stccam";

    public CanonCameraRecordingStream(CanonCameraImpl parent, int encodeType){
        super(encodeType);
    }

    @Override
    protected void onConfigure(Context context, Size previewSize ,boolean isVideoSurface, int degrees, int sensorOrientation) {

    }

    @Override
    protected void onConfigureMediaCodecEncoder() {
    }

    @Override
    public void requestkeyFrame(boolean force){

    }

    @Override
    public void requestAction(int act) {
    }


}
