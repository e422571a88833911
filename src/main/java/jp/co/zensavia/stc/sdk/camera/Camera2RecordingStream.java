/*
 * Recording stream built with a Camera2Impl and an output type. It passes only the output type to
 * CameraStreamBase, and its configure, encoder-setup, key-frame and action hooks are empty
 * overrides, so calls to them change nothing.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;
import android.util.Size;

import jp.co.zensavia.stc.sdk.CameraStreamBase;

public class Camera2RecordingStream extends CameraStreamBase
{
    private static final String TAG = "stccam_camera2";

    public Camera2RecordingStream(Camera2Impl manager, final int outputType) {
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
