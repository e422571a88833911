/*
 * Serializable record of what the device can use: H.264/HEVC codec availability, NTSC and PAL
 * frame-rate ranges, audio sample and channel arrays, and camera output resolutions. Custom
 * writeObject/readObject carry the resolutions alongside the default fields.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.util.Size;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

///////////////////////////////////////////////////////////////////////////////
///
///　使用可能端末情報
public class DeviceAvailableInfo implements Serializable {

    public boolean mCodecAvc  = false;  //  MediaCodec H264コーデック
    public boolean mCodecHevc = false;  //  MediaCodec HEVCコーデック

    public float mNtscFrMin = (float)-1.0;   //  Camera2 NTSC時最小フレームレート
    public float mNtscFrMax = (float)-1.0;   //  Camera2 NTSC時最大フレームレート

    public float mPalFrMin  = (float)-1.0;   //  Camera2 PAL時最小フレームレート
    public float mPalFrMax  = (float) -1.0;  //  Camera2 PAL時最大フレームレート

    public int[] mAudioSample = null;
    public int[] mAudioCannel = null;

    public transient Size[] mReso = null;         //  Camera2 出力可能解像度のリスト

    // Size is not serializable, so the resolutions travel as "WxH" strings.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null mReso is written as a null array, so readObject leaves mReso null on the other
        // side.
        String[] reso = null;
        if (mReso != null) {
            reso = new String[mReso.length];
            for (int i = 0; i < mReso.length; i++) {
                reso[i] = mReso[i].toString();
            }
        }
        out.writeObject(reso);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The extra array must be read in the same position it was written, right after the
        // default fields. Each entry such as "1920x1080" is parsed back into a Size.
        String[] reso = (String[]) in.readObject();
        if (reso != null) {
            mReso = new Size[reso.length];
            for (int i = 0; i < reso.length; i++) {
                mReso[i] = Size.parseSize(reso[i]);
            }
        }
    }
}
