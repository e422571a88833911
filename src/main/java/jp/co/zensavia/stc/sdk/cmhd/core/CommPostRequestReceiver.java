package jp.co.zensavia.stc.sdk.cmhd.core;

/**
 * Callbacks onReceiveCmd makes, one per recognised JSON action: live start, live stop, slave
 * level, connect info, wakeup and GPS send error.
 */
public interface CommPostRequestReceiver {
	public void onLiveStartRequest( CommPostTargetInfo pt );
	public void onLiveStopRequest();
	public void onReceiveSlaveLevel(int slave_level);
	public void onGetConnectInfo(CommPostTargetInfo pt);
	public void wakeup();
	public void onGPSSendError();
};
