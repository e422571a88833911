/*
 * Recording stream that Camera1Impl creates with its encode type. Only the output type reaches
 * CameraStreamBase, and the configure, encoder-setup, key-frame and action overrides are empty, so
 * calls to them change nothing on this camera path.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;
import android.util.Size;

import jp.co.zensavia.stc.sdk.CameraStreamBase;

public class Camera1RecordingStream extends CameraStreamBase
{
    private static final String TAG = "stccam_camera";

    public Camera1RecordingStream(Camera1Impl manager, final int outputType) {
        super(outputType);
    }

    @Override
    protected void onConfigure(final Context context, final Size previewSize, final boolean isVideoSurface, final int degrees, final int sensorOrientation) {
        // no effect
    }

    @Override
    protected void onConfigureMediaCodecEncoder() {
        // no effect
    }

    @Override
    public void requestkeyFrame(boolean instant) {
        // no effect
    }

    @Override
    public void requestAction(int action) {
        // no effect
    }

}
