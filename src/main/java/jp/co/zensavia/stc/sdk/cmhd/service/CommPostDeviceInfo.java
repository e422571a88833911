/*
 * Interface through which the device reports the video codecs, resolutions and frame rates it can
 * use, each as an array.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.util.Size;

///////////////////////////////////////////////////////////////////////////////
///
///　端末情報インターフェース
public interface CommPostDeviceInfo {

    public String[] getSupportVideoEncode();    //  使用可能コーデック一覧
    public Size[] getSupportVideoSize();        //  使用可能解像度一覧
    public Float[] getSupportFrameRate();       //  使用フレームレート一覧
}
