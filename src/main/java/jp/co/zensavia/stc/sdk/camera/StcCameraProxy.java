/*
 * Callbacks from the camera side to its consumer. They carry raw or encoded video frames, still
 * photos and captured bitmaps, and report device errors, lock, unlock and readiness. They also
 * cover trace logging, codec-restart queries and render requests. The constants give the
 * colour-format and photo-format codes.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.graphics.Bitmap;

public interface StcCameraProxy {
	public static final int StcColorFormatNV21 = 1;
	public static final int StcColorFormatNV12 = 2;
	public static final int StcColorFormatI420 = 3;

	/**
	 * Shares the value 1 with StcColorFormatNV21, so the two codes are told apart only by which
	 * parameter they are passed in.
	 */
	public static final int  StcPhotoDataFormatJPEG = 1;

	public boolean isRequireCodecRestart();

	public void onCameraDeviceError( final int command );
	public void onCaptureImage( final Bitmap jpegOrRgba );
	
    public int setVideoData(final byte[] pData, final int datalen, final int width, final int height, boolean bIncDataFormat, final long timeUs );
    public int setVideoDataBuffer(final byte[] pData, final int dataOffset, final int datalen, final int codec, final int width, final int height, boolean keyFrame, final long timeUs, int format );
    public int setPhotoData( final byte[] data, final int dataType );
    public void appTraceLog( final String message );
    public void onCameraDeviceReady();
    public void onCameraDeviceLock();
    public void onCameraDeviceUnlock();

    public void requestRender();
}
