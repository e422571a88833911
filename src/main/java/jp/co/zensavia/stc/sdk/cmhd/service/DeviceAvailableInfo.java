package jp.co.zensavia.stc.sdk.cmhd.service;

import android.util.Size;

import java.io.Serializable;

///////////////////////////////////////////////////////////////////////////////
///
///　使用可能端末情報
public class DeviceAvailableInfo implements Serializable {

    public boolean mCodecAvc  = false;  //  MediaCodec H264コーデック
    public boolean mCodecHevc = false;  //  MediaCodec HEVCコーデック

    /**
     * The frame rate fields keep -1.0 until they are set, so -1.0 marks a range that was never
     * filled in.
     */
    public float mNtscFrMin = (float)-1.0;   //  Camera2 NTSC時最小フレームレート
    public float mNtscFrMax = (float)-1.0;   //  Camera2 NTSC時最大フレームレート

    public float mPalFrMin  = (float)-1.0;   //  Camera2 PAL時最小フレームレート
    public float mPalFrMax  = (float) -1.0;  //  Camera2 PAL時最大フレームレート

    /**
     * The sample rate, channel and resolution lists stay null until filled, so check them before
     * use.
     */
    public int[] mAudioSample = null;
    public int[] mAudioCannel = null;

    public Size[] mReso = null;         //  Camera2 出力可能解像度のリスト
}
