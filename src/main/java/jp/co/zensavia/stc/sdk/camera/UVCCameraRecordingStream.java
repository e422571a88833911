package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;
import android.util.Size;

import jp.co.zensavia.stc.sdk.CameraStreamBase;

/**
 * Recording stream in which every CameraStreamBase hook is left empty.
 */
public class UVCCameraRecordingStream extends CameraStreamBase {

	private static final String TAG = "stccam";

	/**
	 * Only the encode type reaches the base class; impl is not stored.
	 */
	public UVCCameraRecordingStream( final UVCCameraImpl impl, final int setup_encode_type) {
		super(setup_encode_type);
	}

	@Override
	public void requestkeyFrame( final boolean force ) {
	}

	@Override
	public void requestAction( final int RequestAction ) {
		return;
	}

	@Override
	protected void onConfigure(Context context, Size previewSize, boolean isVideoSurface,
			int degrees, int sensorOrientation) {
	}

	@Override
	protected void onConfigureMediaCodecEncoder() {
	}
}
