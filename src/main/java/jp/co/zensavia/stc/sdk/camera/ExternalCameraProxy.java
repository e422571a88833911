/*
 * Callbacks an external camera source uses to report status changes through ExternalCameraStatus,
 * raw frame buffers tagged with a stream id, and integer error codes.
 */
package jp.co.zensavia.stc.sdk.camera;

public interface ExternalCameraProxy {

    public enum ExternalCameraStatus {
        unknown,       	// 初期
        starting,       // 起動中
        started,        // 起動完了
        stopping,       // 停止中
        stopped,        // 停止完了
        running,        // 動作中
        wifichanged,    // wifi 再接続通知
        success,        // success
        wifidisconnect, // 切断(wifi)
    }

    public void onStatusChange(ExternalCameraStatus status );

    public void onFrameData(byte[] buffer, int streamId );

    public void onError(int errCode );

}
