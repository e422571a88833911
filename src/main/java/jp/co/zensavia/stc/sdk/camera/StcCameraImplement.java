/*
 * Contract for a camera back end. Its methods cover starting and stopping capture and configuring
 * capture, preview and photo size, rate and mode. It also covers torch, focus and zoom control,
 * encoder type and settings, reading back the active sizes and frame rates, and swapping the
 * DeviceCheckerBase used for support checks. The constant fields in an interface are implicitly
 * final, so the three command codes cannot be reassigned.
 */
package jp.co.zensavia.stc.sdk.camera;

public interface StcCameraImplement {
	public static int CameraCmdBR = 1;
	public static int CameraCmdControl = 2;
	public static int CameraCmdRefresh = 3;

	/**
	 * Features are queried one at a time by passing one of these to checkSupport.
	 */
	enum StcCameraSupportCheckNo {
		enableNTSC,
		enablePAL,
		enableAutoFocus,
		enableManualFocus,
		enableOutCamera,
		enableInCamera,
		enableRemoteCamera,
		enableUsbCamera,
	};
	public void onCommand(final int cmd, final String data);

	public int[] getAvailableCamera();
	
	public void startCameraCapture();
	public boolean checkSupport( final StcCameraSupportCheckNo no );
	public void stopCameraCapture();
	public int setCaptureConfig( int inWidth, int inHeigth, int inFacing, double inFramerate );

	public int setPreviewPosition( int inTopMargin, int inLeftMargin );
	public int setPreviewSize( int inWidth, int inHeight );
	public int setPreviewMode( int inMode );
	public int setPreviewFramerate( double inFramerate );

	public int setPhotoConfig( int inWidth, int inHeight, int inDataFormat );

	public void setTorchMode( boolean inSw );
	public boolean isSupportTorch();
	public void setFocusMode( int inMode );
	public int setCameraZoom( int inZoom );

	public int getCameraZoom();
	public int getCameraMaxZoom();
	public int getCameraMinZoom();

	public void doManualFocus( int inStatus );
	public int capturePhoto();
	public int setPhotoHighRezoConfig( int inMode );
	public int getBMCDelayMode();

	public void setEncodeType( DeviceCheckerBase.DeviceSupportEncodeType type );
	public void setEncoderConfig( int level,int configId, int value );

	public int getCaptureHeight();
	public int getCaptureWidth();
	public double getCaptureFramerate();
	public int getStcWidth();
	public int getStcHeight();
	public double getPreviewFramerate();

	public boolean restartIfNeed(boolean encodeAsync, int request);
	
	public void changeDeviceChecker(DeviceCheckerBase dev);
	public DeviceCheckerBase getDeviceChecker();
}
