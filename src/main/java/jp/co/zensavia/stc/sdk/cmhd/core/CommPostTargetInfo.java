/*
 * Mutable holder filled from a command's "data" object. A "start" action fills every field, while
 * "getconnectinfo" sets only name, address, port and frame type and leaves the rest at zero.
 */
package jp.co.zensavia.stc.sdk.cmhd.core;

/**
 * ViewerのConnect_Infoを格納するデータクラス
 */
public class CommPostTargetInfo {
	public String mViewName = "";
	public String mViewAddr = "";
	public int mViewPort = 0;

	public int mAudioFrequency = 0;
	public int mAudioStereo = 0;
	public int mAudioBand = 0;
	public int mEncript = 0;
	public int mAutoRecord = 0;
	public int mMixAudio = 0;
	public int mChannel = 0;

	public int mCodec = 0;
	public int mFrameType = 0;
}
