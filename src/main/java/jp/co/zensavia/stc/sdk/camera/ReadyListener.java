/*
 * Callbacks a listener receives when the camera device is locked, unlocked or ready.
 */
package jp.co.zensavia.stc.sdk.camera;

public interface ReadyListener {
	void onCameraDeviceLock();
	void onCameraDeviceUnlock();
	void onDeviceReady();
}
