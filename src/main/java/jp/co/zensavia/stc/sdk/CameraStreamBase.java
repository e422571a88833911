/*
 * Base for camera encoder streams: it keeps a lock-guarded stream state, owns the encoder proxy,
 * and turns numeric text commands into bitrate changes, state-dependent action requests or
 * key-frame requests that subclasses carry out. Commands enter through doCommand, which dispatches
 * to OnLiveBRChange or OnActionRequest. A bitrate reaches the live MediaCodec only while the state
 * is recording; otherwise it is just stored. Subclasses configure the encoder and move the state
 * through setStreamState.
 */
package jp.co.zensavia.stc.sdk;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;

public abstract class CameraStreamBase {

    private static final String TAG = "stccam_camera";
    protected static final int STREAM_STATE_IDLE = 0;
    protected static final int STREAM_STATE_CONFIGURED = 1;
    protected static final int STREAM_STATE_RECORDING = 2;
    /**
     * Guards mStreamState so threads issuing commands and threads running the encoder read and
     * write it consistently.
     */
    protected final Object mStateLock = new Object();
	
	//共通フラグ/変数
    private boolean  mMuxerStarted;
    protected MediaCodec    mEncoder;

    private int mEncBitRate;

    private int  TargetBitrate;
    protected int  mStreamState = STREAM_STATE_IDLE;

    private CameraEncoderProxy mProxy = null;

    private long mDeffTime =0;

    private int setTBRorg;

    byte[] VideoData = null;
    ByteBuffer[] encoderOutputBuffers = null;

    protected abstract void onConfigureMediaCodecEncoder();

    protected abstract void onConfigure(Context context, Size previewSize, boolean isVideoSurface, int degrees, int sensorOrientation);

    public  abstract void requestAction(int state);

    public abstract void requestkeyFrame(boolean force);

    /**
     * The proxy receives this before any subclass constructor body has run, so subclass fields are
     * still at their defaults at this point.
     */
    public CameraStreamBase(int ENCODE_TYPE){
        mProxy = new CameraEncoderProxy(this);
        this.setEncodeType(ENCODE_TYPE);
    }

    public void setEncodeType(int ENCODE_TYPE){
        this.mProxy.SetVideoEncodeMode(ENCODE_TYPE);
    }

    public CameraEncoderProxy getEncodeProxy(){
        return this.mProxy;
    }

    /**
     * Type 1 carries a bitrate and type 2 an action id; other types are ignored, and a non-numeric
     * param throws NumberFormatException.
     */
    public void doCommand(int type, String param){
        if(type == 1){
            OnLiveBRChange(Integer.parseInt(param));
        }else if(type == 2){
            OnActionRequest(Integer.parseInt(param));
        }
    }

    protected int getStreamState() {
        int rval = STREAM_STATE_IDLE;
        synchronized (mStateLock) {
            rval = this.mStreamState;
        }
        return rval;
    }

    /**
     * Only negative values are rejected; any non-negative int is stored, including values outside
     * the three defined states.
     */
    protected void setStreamState( int aState) {
        synchronized (mStateLock) {
            if (aState < 0) {
                throw new IllegalStateException("try to set an invalid state");
            } else {
                this.mStreamState = aState;
            }
        }
    }

    //ビットレート設定（録画中はエンコーダーにも反映）
    public void setTargetBitrate(int bitrate){
        // The argument is in units of 1024 bits per second, so 500 becomes 512000.
        mEncBitRate = bitrate * 1024;
        TargetBitrate = bitrate * 1024;
        this.setTBRorg = bitrate;

        // While not recording, the value is only stored; while recording, a running encoder
        // receives it at once through setParameters.
        if(getStreamState() == STREAM_STATE_RECORDING) {
            Log.i(TAG, "MediaRecorder setTargetBitrate:" + TargetBitrate);
            preTBRsetTime = System.currentTimeMillis();
            if (mEncoder != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, TargetBitrate);
                mEncoder.setParameters(params);
            }
        }
    }

    public void OnLiveBRChange(int bitrate){
        setTargetBitrate(bitrate);
    }

    private long preTBRsetTime;

    /**
     * Actions 1 and 2 are forwarded only when the stream is not idle, and 3 is always forwarded.
     * Actions 4 and 5 request a key frame without and with force, and unknown ids do nothing.
     */
    public void OnActionRequest(int actionID){
        int id =0;
        switch(actionID){
            case 1:
                if(getStreamState() == STREAM_STATE_IDLE){
                    id = 0;
                }else{
                    id = 1;
                }
                break;
            case 2:
                if(getStreamState() == STREAM_STATE_IDLE){
                    id = 0;
                }else{
                    id = 2;
                }
                break;
            case 3:
                id = 3;
                break;
            case 4:
                this.requestkeyFrame(false);
                break;
            case 5:
                this.requestkeyFrame(true);
                break;
        }

        // id stays 0 for key-frame requests, requests rejected while idle and unknown ids, so
        // requestAction is skipped for them.
        if(id > 0) {
            this.requestAction(id);
        }

    }
}
