/*
 * Receives each line of device information the checker logs.
 */
package jp.co.zensavia.stc.sdk.camera;

public interface DeviceLogger {
	abstract void putDeviceLog(String msg);
}
