/*
 * Java front for a native agent library, loaded when the class initialises. Device info (5 fields)
 * and status (12 fields) are kept as objects whose values are read by 1-based index and pushed one
 * by one to the native side. onReceiveCmd parses JSON commands and forwards each recognised action
 * to the CommPostRequestReceiver held by the static mBase. Heartbeat start and stop requests go
 * into a queue that one AsyncTask at a time drains in order, calling startAgent or stopAgent.
 */
package jp.co.zensavia.stc.sdk.cmhd.core;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommPostBase {
	static {System.loadLibrary("stcagentd");}

	/**
	 * Static so that the static onReceiveCmd can reach an instance. Nothing in this class assigns
	 * it, so a subclass must set it before a command arrives.
	 */
	protected static CommPostBase mBase = null;

	protected CamDeviceInfo mDevInfo = new CamDeviceInfo();

	public class CamDeviceInfo {
		public String mCamName = "";
		public String mProductId = "";
		public String mReso = "";
		public String mStandard = "";
		public String mVersion = "";
		/**
		 * setDeviceInfoData sends indexes 1 to ITEM_COUNT, so this must equal the highest case in
		 * getValue.
		 */
		static final int ITEM_COUNT = 5;

		/**
		 * Maps a 1-based index to a field, for example 2 to mProductId. Any other index gives "".
		 */
		public String getValue(int index) {
			switch(index) {
			case 1:	return mCamName;
			case 2:	return mProductId;
			case 3:	return mReso;
			case 4:	return mStandard;
			case 5:	return mVersion;
			default:
				return "";
			}
		}
	}
	protected CamDeviceStatus mDevStatus = new CamDeviceStatus();

	public class CamDeviceStatus {
		public String mPreviewStatus = "stopped";
		public String mEncoderStatus = "ready";
		public int mBitrate = 0;
		public float mFramerate = 0;
		public int mAudioLevel = 0;
		/**
		 * A one-element array, and only element 0 is reported.
		 */
		public String []mLineStatus = new String[1];
		public String mLiveStatus = "disconnected";
		public String mEncodeType = "hevc";
		public int mOledMode = 1;
		public float mBatteryPS = 0;
		public int mBatteryCharge = 0;
		public float mBatteryTemp = 0;

		public CamDeviceStatus() {
			mLineStatus[0] = "stop";
		}

		/**
		 * Numbers are formatted with mLocaleRule: mBitrate 4000 gives "4000", and mFramerate 30
		 * gives "30.000000" because %f prints six decimals.
		 */
		public String getValue(int index) {
			switch(index) {
			case 1:	return mPreviewStatus;
			case 2:	return mEncoderStatus;
			case 3:	return String.format(mLocaleRule,"%d", mBitrate);
			case 4:	return String.format(mLocaleRule,"%f", mFramerate);
			case 5:	return String.format(mLocaleRule,"%d", mAudioLevel);
			case 6:	return mLineStatus[0];
			case 7:	return mLiveStatus;
			case 8:	return mEncodeType;
			case 9:	return String.format(mLocaleRule,"%d", mOledMode);
			case 10: return String.format(mLocaleRule,"%f", mBatteryPS);
			case 11: return String.format(mLocaleRule,"%d", mBatteryCharge);
			case 12: return String.format(mLocaleRule,"%f", mBatteryTemp);
			default:
				return "";
			}
		}

		/**
		 * Must equal the highest case in getValue, because setDeviceStatus(CamDeviceStatus) sends
		 * indexes 1 through this count.
		 */
		static final int ITEM_COUNT = 12;
		/**
		 * Uses the default locale and %.2f, so the text can differ from the strings getValue
		 * pushes to the native side.
		 */
		public String toString() {
			return String.format(
					"CamDeviceStatus:mPreviewStatus=%s mEncoderStatus=%s mBitrate=%d mFramerate=%.2f mAudioLevel=%d mLineStatus=%s mLiveStatus=%s mEncodeType=%s mOledMode=%d mBatteryPS=%f mBatteryCharge=%d mBatteryTemp=%f",
					mPreviewStatus, mEncoderStatus, mBitrate, mFramerate, mAudioLevel, mLineStatus[0], mLiveStatus, mEncodeType, mOledMode,
					mBatteryPS, mBatteryCharge, mBatteryTemp);
		}
	}

	/**
	 * onReceiveCmd calls this without a null check, so it must be set before commands arrive.
	 */
	protected CommPostRequestReceiver mReceiver = null;

	public void setRequestReceiver(CommPostRequestReceiver l) {
		mReceiver = l;
	}

	public CamDeviceInfo getDviceInfoData() {
		return mDevInfo;
	}

	/**
	 * Keeps the passed object itself, so later edits to its fields reach the native side only when
	 * this is called again.
	 */
	public void setDeviceInfoData(CamDeviceInfo info) {
		mDevInfo = info;
		for( int i = 1; i <= CamDeviceInfo.ITEM_COUNT; ++i ) {
			setDeviceInfo(i, mDevInfo.getValue(i));
		}
	}

	private HartbeatTaskMgr mMgr = new HartbeatTaskMgr();

	public void startHartbeat() {
		// With an empty product id, no start command is queued.
		if( mDevInfo.mProductId.isEmpty() == false ) {
			traceLog("start hartbeat(set mgr)");
			mMgr.start();
		}
	}

	public void stopHartbeat() {
		traceLog("stop hartbeat(set mgr)");
		mMgr.stop();
	}

	/**
	 * True only when no commands are pending and the last command run was a stop, or none has run
	 * yet.
	 */
	public boolean isHartbeatStopped() {
		return mMgr.isHartbeatStopped();
	}

	private int ALARM_INTERVAL = 15;
	/**
	 * Pause passes ALARM_INTERVAL (15) and resume passes 0 to the same native setter.
	 */
	public void pauseHartbeat() {
		setHartbeatInterval(ALARM_INTERVAL);
	}

	public void resumeHartbeat() {
		setHartbeatInterval(0);
	}

	public CamDeviceStatus getDviceStatus() {
		return mDevStatus;
	}

	public void setDeviceStatus(CamDeviceStatus info) {
		mDevStatus = info;
		for( int i = 1; i <= CamDeviceStatus.ITEM_COUNT; ++i ) {
			setDeviceStatus(i, mDevStatus.getValue(i));
		}
	}

	private static final Locale mLocaleRule = new Locale("en","US");
	/**
	 * One shared object is reused and overwritten by every "start" action. By contrast,
	 * "getconnectinfo" builds a new one each time.
	 */
	private static CommPostTargetInfo mTarget = null;

	/**
	 * Commands with no "action" key or an unknown action are ignored. A missing key inside "data"
	 * throws JSONException, which is printed and ends the command at that point. Under "start",
	 * the slave level has then already been forwarded but onLiveStartRequest is never called.
	 * Other exceptions, such as a null mBase or receiver, are not caught here.
	 */
	private static void onReceiveCmd( final String cmdjson ) {
		try {
			JSONObject rootJson = new JSONObject(cmdjson);
			JSONObject content = null;
			Log.d("CommPost", cmdjson);

			if( rootJson.has("action") == false ) return;

			if( rootJson.getString("action").compareTo("start") == 0 ) {
				content = rootJson.getJSONObject("data");

				mBase.mReceiver.onReceiveSlaveLevel(content.getInt("slave_level"));
				if( mTarget == null ) mTarget = new CommPostTargetInfo(); 

				mTarget.mViewName = content.getString("target");
				mTarget.mViewAddr = content.getString("addr");
				mTarget.mViewPort = content.getInt("port");

				mTarget.mAudioFrequency = content.getInt("audio_frequency");
				mTarget.mAudioStereo = content.getInt("audio_stereo");
				mTarget.mAudioBand = content.getInt("audio_band");
				mTarget.mEncript = content.getInt("encryption");
				mTarget.mAutoRecord = content.getInt("automatic_recording");
				mTarget.mMixAudio = content.getInt("mixing_local_audio");
				mTarget.mChannel = content.getInt("channel");

				mTarget.mCodec = content.getInt("codec");
				mTarget.mFrameType = content.getInt("frame_frequency");

				// targetNameが無い場合addrをnameとする。
				if( mTarget.mViewName.isEmpty() ) {
					mTarget.mViewName = mTarget.mViewAddr;
				}
				mBase.mReceiver.onLiveStartRequest(mTarget);
			}
			else if( rootJson.getString("action").compareTo("stop") == 0 ) {
				mBase.mReceiver.onLiveStopRequest();
			}
			else if( rootJson.getString("action").compareTo("gettransmitterinfo") == 0 ) {
				content = rootJson.getJSONObject("data");
				mBase.mReceiver.onReceiveSlaveLevel(content.getInt("slave_level"));
			}
			else if( rootJson.getString("action").compareTo("getconnectinfo") == 0 ) {
				content = rootJson.getJSONObject("data");
				CommPostTargetInfo pt = new CommPostTargetInfo();

				pt.mViewName = content.getString("target");
				pt.mViewAddr = content.getString("addr");
				pt.mViewPort = content.getInt("port");
				pt.mFrameType = content.getInt("frame_frequency");

				if( pt.mViewName.isEmpty() ) {
					pt.mViewName = pt.mViewAddr;
				}
				mBase.mReceiver.onGetConnectInfo(pt);
			}
			else if( rootJson.getString("action").compareTo("wakeup") == 0 ) {
				mBase.mReceiver.wakeup();
			}
			else if( rootJson.getString("action").compareTo("gpssend") == 0 ) {
				// Only the status "error" is forwarded; other statuses are ignored.
				if( rootJson.getString("status").compareTo("error") == 0 ) {
					mBase.mReceiver.onGPSSendError();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The static block has already loaded the library, so the native init can run here.
	 */
	protected CommPostBase( ) {
		init();
	}

	private native int init();
	public native void setLogDir(String s);
	public native void setPermissionEnable(int i);

	public native int setServerAddr(
			int	server_type,	// /** < サーバータイプ */
			String	ip_address, // /** < IPアドレス */
			int	port, 			// /** < ポート番号 */
			String	tls_ver, 	// /** < TLSバージョン */
			int	timeout);		// /** < タイムアウト設定 */

	public native int startAgent();
	public native int stopAgent();

	public native int setDeviceInfo( int pos_id, String value );
	public native int setDeviceStatus( int pos_id, String value );
	public native int setGPSData( String gpsdata );
	public native int getCamSlaveInfo();
	/**
	 * Implemented in Java rather than natively, and returns "" for every pos_id.
	 */
	public String getDeviceInfo(int pos_id) {
		return "";
	}

	public native void unlockGPSWait();
	public native void unlockSockWait();
	public native void resetTargetTimestamp();
	public native void setAvailableInfoStart();
	public native void setAvailableInfoFlush();
	public native void setAvailableCodec( int code );
	public native void setAvailableAudioChannel( int channel );
	public native void setAvailableAudioSample( int sample );
	public native void setAvailableReso( int width, int height );
	public native void setAvailableFramerate( int stage, float framerate, float factor );
	public native void doManualConnect();
	public native void doManualDisconnect();
	public native void sendTerminalLog(String log);
	public native String makeStcId(String ver, String macaddr);
	public native String makeSaltHash(String password, String salt, String hash);
	public native void traceLog( final String msg );

	public native int setHartbeatInterval(int interval);

	/**
	 * Serialises heartbeat start and stop requests so that startAgent and stopAgent run in call
	 * order on a background thread, never from the caller's thread.
	 */
	class HartbeatTaskMgr {
		ArrayList<Cmd> mCmdList = new ArrayList<Cmd>();

		// mCmd: 1 = start, 2 = stop
		private class Cmd {
			int mCmd = 0;
			Cmd(int cmd) { mCmd = cmd; }
		}
		class StartCmd extends Cmd {
			StartCmd() { super(1); } 
		}
		class StopCmd extends Cmd {
			StopCmd() { super(2); }
		}

		CmdTask mTask = null;

		synchronized void stop() {
			Log.d("CommPost", "=== stopHartbeat command set.");
			// Queuing and the launch check happen under mLock, the same lock the worker uses to
			// take commands and onPostExecute uses to clear mTask.
			synchronized (mLock) {
				mCmdList.add(new StopCmd());
				goTask();
			}
		}

		synchronized void start() {
			Log.d("CommPost", "=== startHartbeat command set.");
			synchronized (mLock) {
				mCmdList.add(new StartCmd());
				goTask();
			}
		}

		synchronized boolean isHartbeatStopped() {
			synchronized (mLock) {
				return( mCmdList.size() == 0 ? mbRuning == false : false );
			}
		}

		Object mLock = new Object();
		boolean mbRuning = false;

		/**
		 * Callers hold mLock. A worker is launched only when none exists, because a running
		 * worker's loop picks up newly queued commands.
		 */
		void goTask() {
			if( mTask == null ) {
				mTask = new CmdTask();
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		class CmdTask extends AsyncTask<Integer, Integer, Integer> {
			@Override
			protected Integer doInBackground(
					Integer... params) {
				traceLog("hartbeat mgr:backend proc ...");

				Cmd cmd = null;
				synchronized (mLock) {
					if( mCmdList.size() == 0 ) {
						return new Integer(0);
					}
					cmd = mCmdList.get(0);
					mCmdList.remove(0);
				}
				// Drains the queue in FIFO order. For example, start, stop, start queued together
				// run startAgent, stopAgent, startAgent, each finishing before the next begins.
				while(cmd != null) {
					if( cmd.mCmd == 1 ) {
						traceLog("hartbeat mgr:hartbeat starting ...");
						// Each start resets the target timestamp before the agent starts.
						resetTargetTimestamp();
						startAgent();
						traceLog("hartbeat mgr:hartbeat started.");
						mbRuning = true;
					}
					else if( cmd.mCmd == 2 ) {
						traceLog("hartbeat mgr:hartbeat stopping ...");
						stopAgent();
						traceLog("hartbeat mgr:hartbeat stopped.");
						mbRuning = false;
					}

					synchronized (mLock) {
						if( mCmdList.size() > 0 ) {
							cmd = mCmdList.get(0);
							mCmdList.remove(0);
						}
						else cmd = null;
					}
				}
				traceLog( "hartbeat mgr:backend proc exit.");
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// A command can be queued after the loop's last empty check but while mTask is
				// still set, so goTask would not launch a worker. This recheck launches a new one
				// in that case.
				synchronized (mLock) {
					mTask = null;
					if( mCmdList.size() > 0 ) {
						goTask();
					}
				}
			}
		}
	}
}
