/*
 * Bridge to the native stccam library, loaded at class initialization; encoded video buffers,
 * encode mode and trace text go to native code through it.
 */
package jp.co.zensavia.stc.sdk;

/**
 * CameraEncoder<BR>
 */
public class CameraEncoderProxy {
    public native int SetVideoDataBuffer(byte[] _data, int _data_size, int _width, int _height, int _stride, boolean _active, long _time_stamp, int _strm_id);
    public native int SetVideoEncodeMode(int _mode);
    public native void TraceLog(String _msg);

    private CameraStreamBase mStream = null;

    static {
        System.loadLibrary("stccam");
    }

    public CameraEncoderProxy(CameraStreamBase _strm) {
        this.mStream = _strm;
    }

}
