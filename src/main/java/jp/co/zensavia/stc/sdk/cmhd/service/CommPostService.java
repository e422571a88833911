/*
 * Runs an Android background service that keeps a camera device's settings and live status up to
 * date in the shared CommPostClient. It relays live start, stop and connect-info requests to the
 * app as broadcasts, and it turns location fixes into GPGGA/GPRMC sentences for the client.
 * onStartCommand starts a one-second timer that calls updateDeviceState, which loads the settings
 * file, samples power, network and battery state, and, while a product key is set, asks the ZRMS
 * client for server addresses or applies the closed-network addresses from the settings. Requests
 * that arrive while no app is bound are queued in mIntentCache and replayed on bind. Screen-off
 * arms an exact wake-up alarm and pauses the heartbeat, and screen-on cancels the alarm and
 * resumes it.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.zensavia.stc.sdk.cmhd.core.CommPostBase;
import jp.co.zensavia.stc.sdk.cmhd.core.CommPostBase.CamDeviceInfo;
import jp.co.zensavia.stc.sdk.cmhd.core.CommPostBase.CamDeviceStatus;
import jp.co.zensavia.stc.sdk.cmhd.core.CommPostRequestReceiver;
import jp.co.zensavia.stc.sdk.cmhd.core.CommPostTargetInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ZRMS results through onZRMSResponse and client requests through the
 * CommPostRequestReceiver callbacks. The one live instance is published in mThis from onCreate
 * until onDestroy, so other code can reach it through getInstance.
 */
public class CommPostService extends Service implements ZRMSClientListener, CommPostRequestReceiver {

    /**
     * Location request intervals in milliseconds, chosen in startReceivingLocationUpdates: 30 s at
     * balanced power when not live and the screen is off or the app is inactive, 10 s when the
     * screen is on and the app is active, and 5 s at high accuracy while live.
     */
    final static int LOCATION_SLEEP_MIN_TIME = 30*1000;
    final static int LOCATION_MIN_TIME = 10*1000;
    final static int LOCATION_LIVE_MIN_TIME = 5*1000;
    /**
     * When true, wakeup returns at once and never turns the screen on.
     */
    public boolean isAICcloudview_ = false;

    private static final int DELAY = 1000;
    /**
     * Static, so one debounce timestamp is shared by every caller of isClickEvent; it starts at 0,
     * so the first call always passes.
     */
    private static long mOldTime = 0;
    public boolean isClickEvent() {
        return isClickEvent(DELAY);
    }
    /**
     * Accepts a call only when at least delay ms have passed since the last accepted one, and only
     * accepted calls move mOldTime. Example with delay 1000: accepted at 10,000 ms, a call at
     * 10,600 returns false and leaves mOldTime at 10,000, and a call at 11,000 returns true.
     */
    public boolean isClickEvent(long delay) {
        long nowTime = System.currentTimeMillis();
        if (nowTime - mOldTime < delay) {
            return false;
        }
        mOldTime = nowTime;
        return true;
    }

    VolumeReceiver mVolReceive = null;
    boolean mClientStarted = false;
    /**
     * Periodic updateDeviceState timer. It is replaced in onStartCommand and set to null wherever
     * it is cancelled, so every use first checks it for null.
     */
    Timer timer = new Timer();

    ZRMSClient mZRMS = null;
    /**
     * Broadcast to AlarmReceiver fired by the exact alarms. The same PendingIntent object is used
     * to arm the alarm and to cancel it in alarmStop.
     */
    private PendingIntent mSender = null;
    /**
     * Created on the thread that constructs the service, so mAlarmRestart and the ZRMS retry run
     * on that thread's looper, not on the background thread.
     */
    private Handler mHandler = new Handler();
    private String mViewAddr = "";
    private int mViewPort = 0;

    /**
     * Snapshots of power, interaction, Wi-Fi and network state, refreshed on each
     * updateDeviceState call.
     */
    private boolean mSaveMode = false;
    private boolean mDozeMode = false;
    private boolean mInteract = false;
    private boolean mWifiState = false;
    private boolean mNetState = false;

    /**
     * Markers for requests sent to the app. mStarting is 1 after a start request and 2 once the
     * app reports connecting. mStopping is 1 after a stop request and 2 once the app reports
     * disconnecting. mUpdateInfo is 1 while a connect-info request is pending. A nonzero value
     * makes isIntentRunning report busy.
     */
    private int mStarting = 0;
    private int mStopping = 0;
    private int mUpdateInfo = 0;

    /**
     * Server addresses currently handed to the client. They stay empty until a ZRMS response or
     * the closed-network settings fill them, and onZRMSResponse compares against them to detect a
     * change.
     */
    private CommPostInfo mPrimaryPost = new CommPostInfo();
    private CommPostInfo mSecondaryPost = new CommPostInfo();
    /**
     * Counts updateDeviceState ticks since the last ZRMS request. Zero forces a new request. While
     * either address is empty, a multiple of mZRMSTryEmptyInt triggers another one.
     */
    private int mZRMSTry = 0;
    private int mZRMSTryEmptyInt = 10;
    private int mZRMSTryInt = 60;
    private String mConfFilePath = "";

    WifiManager mWifi;
    ConnectivityManager mNet;

    /**
     * In-memory JSON copy of the settings file. Setters change only this object.
     */
    private AppSetting mSetting = new AppSetting(); // 設定コピー
    /**
     * Slave level, 1 by default and replaced by onReceiveSlaveLevel. At level 2,
     * onLiveStartRequest ignores starts unless the live status is disconnected.
     */
    private SlaveCamInfo mSlaveCam = new SlaveCamInfo(); // スレーブカメラとして動作させる

    /**
     * Fused location client. It stays null until initLocationListener succeeds with a location
     * permission, and until then starting and stopping updates do nothing.
     */
    private FusedLocationProviderClient mLocationManager;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Set only after both the fused updates and the NMEA listener are registered. Start and stop
     * check it so that neither runs twice.
     */
    public boolean mGpsRegstered = false;
    public ArrayList<String> GpsInfoList;
    public int nTotalGpsCount = 0;

    /**
     * Written into the satellite count field of GGA and the validity and mode fields of RMC.
     */
    private int mSatellites = 0;
    private boolean mGPSFix = false;
    public static int LoationCount = 0;   // GPS送信用
    /**
     * Set true after a fix has been turned into sentences, and false when the provider is
     * disabled.
     */
    public static boolean mValid = false;
    /**
     * Elapsed-realtime stamp of the latest location callback, taken before the accuracy filter, so
     * rejected fixes also update it.
     */
    private long mLastLocationMillis = 0;

    /**
     * Commands waiting for an app to bind, guarded by mCacheLock. popCacheCmd keeps Start and Stop
     * from piling up against each other and keeps at most one GetConnectInfo.
     */
    private ArrayList<Intent> mIntentCache = new ArrayList<>();
    private Object mCacheLock = new Object();

    /**
     * Receivers registered in onCreate and unregistered in onDestroy.
     */
    private DozeStateReceiver mDozeReceiver = new DozeStateReceiver();
    private ScreenReceiver mScreenOffReceiver = new ScreenReceiver();
    private ScreenReceiver mScreenOnReceiver = new ScreenReceiver();
    private NetworkReceiver mNetworkReceiver = null;
    private PowerConnectionReceiver mPowerReceiver = null;
    /**
     * Intent extra for onStartCommand: the value REQUEST_PROCESS reloads settings and returns
     * before the notification and the timer are set up.
     */
    public static final String REQUEST_TYPE = "requestType";
    public static final int REQUEST_PROCESS = 1;
    /**
     * Set to 1 when a GetConnectInfo command is broadcast to a bound app.
     */
    private int mTargetSendStatus = 0;
    /**
     * True once the settings file has loaded. onStartCommand clears it to force a reload.
     */
    private boolean mInitStorage = false;
    /**
     * Last fix written to the trace log. Later fixes are logged only when they are 500 m or more
     * away from it.
     */
    private Location mPreLocation = null;
    /**
     * Target of the last live start, resent by mLiveRestart.
     */
    private CommPostTargetInfo mLastLiveTarget = null;

    private RestartView mRestartView = null;
    /**
     * Not registered with the platform directly. The fused callback hands each result to its
     * onLocationChanged.
     */
    private LocationListener mLocationListener = new LocationListener(LocationManager.GPS_PROVIDER);
    private NmeaListener mNmeaListener = new NmeaListener();
    private boolean mIsApActive = false;

    /**
     * US English locale for number formatting, so decimals use '.' whatever the device locale is.
     */
    static private final Locale mLocaleRule = new Locale("en", "US");

    /**
     * Posted 5 s after a request is sent to the app. If the app has not answered by then, it
     * clears the pending start, stop and info markers so isIntentRunning stops reporting busy.
     */
    private Runnable mIntentWait = new Runnable() {
        @Override
        public void run() {
            Log.d("Service", String.format("=== IntentCall Timeout:start=%d stop=%d info=%d",
                    mStarting, mStopping, mUpdateInfo));
            if(isLiveStarting()) {
                mStarting = 0;
            }
            if(isLiveStopping()) {
                mStopping = 0;
            }
            if(mUpdateInfo > 0) {
                mUpdateInfo = 0;
            }
        }
    };

    /**
     * Replaced by each setNotifyStatus call on API 26 and later.
     */
    Notification mNotification = new Notification();

    /**
     * While an app is bound, it reschedules itself every 2 s instead of acting. Once unbound, it
     * clears the start and stop markers and replays the last live target, which then goes through
     * the unbound path of targetActivityStart.
     */
    private Runnable mLiveRestart = new Runnable() {
        @Override
        public void run() {
            if(mAppBind) {
                mBackgroundHandler.removeCallbacks(mLiveRestart);
                mBackgroundHandler.postDelayed(mLiveRestart, 2000);
                return;
            }
            if(mLastLiveTarget != null) {
                mStarting = 0;
                mStopping = 0;
                onLiveStartRequest(mLastLiveTarget);
            }
        }
    };

    /**
     * The binder hands callers this service instance. The background thread runs mIntentWait and
     * mLiveRestart and is quit in onDestroy.
     */
    private final IBinder mBinder = new CommPostServiceBinder();
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * True between onBind or onRebind and onUnbind or forceUnbind. It decides whether
     * targetActivityStart broadcasts a command or queues it.
     */
    private boolean mAppBind = false;
    int mAudioLevel = 0;
    public void postLog(String msg) {
        mClient.traceLog(String.format("Service:%s", msg));
    }

    /**
     * mAlarm is true while an exact alarm is armed. mAlarmInt is in seconds, so 480 puts the alarm
     * 480,000 ms ahead.
     */
    boolean mAlarm = false;
    int mAlarmInt = 480; // アラーム間隔(秒)
    PowerManager.WakeLock mWakelock = null;
    /**
     * Posted by alarmRestart. It re-arms the exact alarm mAlarmInt seconds ahead and pauses the
     * heartbeat again if the screen is still off.
     */
    private Runnable mAlarmRestart = new Runnable() {
        @Override
        public void run() {
            postLog(String.format("Alarm Restart...:interval=%d(sec) isSleeping=%b", mAlarmInt, isSleeping()));
            if(isSleeping()) {
                mClient.pauseHartbeat();
            }
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (mAlarmInt * 1000), mSender);
        }
    };

    /**
     * True only when a secure keyguard is set and the device is currently locked.
     */
    public boolean isDeviceLocked() {
        KeyguardManager kgm = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        if(kgm.isKeyguardSecure() && kgm.isDeviceLocked())
            return true;
        return false;
    }

    static private CommPostService mThis = null;
	/**
	 * Null before onCreate and after onDestroy.
	 */
	public static CommPostService getInstance() {
		return mThis;
	}

    CommPostClient mClient;

    public CommPostClient getClient() {
        return mClient;
    }

    public String getViewAddress() {
        return mViewAddr;
    }

    public int getClientMode() {
        // A closed-network flag of 1 forces mode 2. Otherwise the mode comes from the ZRMS client.
        // Live requests act only in mode 2.
        if(mSetting.getClosedNetFlg() == 1) {
            return 2;
        }
        return mZRMS.getCommHeadMode();
    }
    /**
     * Sends the device capabilities between setAvailableInfoStart and setAvailableInfoFlush. Codec
     * 2 is AVC and 1 is HEVC, the same numbers onLiveStartRequest maps to encode types. Standard 1
     * is NTSC and 2 is PAL, and each frame-rate range is sent only when its minimum is above 0.
     * Null arrays are skipped.
     */
    public void setDeviceAvailableInfo(DeviceAvailableInfo info) {
        mClient.setAvailableInfoStart();

        // コーデック
        if(info.mCodecAvc) {
            mClient.setAvailableCodec(2);
        }
        if(info.mCodecHevc) {
            mClient.setAvailableCodec(1);
        }

        // ＮＴＳＣフレームレート
        if(info.mNtscFrMin > 0.0f) {
            mClient.setAvailableFramerate(1, info.mNtscFrMin, info.mNtscFrMax);
        }
        // ＰＡＬフレームレート
        if(info.mPalFrMin > 0.0f) {
            mClient.setAvailableFramerate(2, info.mPalFrMin, info.mPalFrMax);
        }

        // オーディオサンプリング周波数
        if(info.mAudioSample != null) {
            for(int i = 0; i < info.mAudioSample.length; i++) {
                mClient.setAvailableAudioSample(info.mAudioSample[i]);
            }
        }

        // オーディオチャンネル
        if(info.mAudioCannel != null) {
            for(int i = 0; i < info.mAudioCannel.length; i++) {
                mClient.setAvailableAudioChannel(info.mAudioCannel[i]);
            }
        }

        // ライブ配信解像度
        if(info.mReso != null) {
            for(int i = 0; i < info.mReso.length; i++) {
                mClient.setAvailableReso(info.mReso[i].getWidth(), info.mReso[i].getHeight());
            }
        }

        mClient.setAvailableInfoFlush();
    }


    protected class SlaveCamInfo {
        public int mSlaveLevel = 1;
    }


    public int getSlaveLevel() {
        return mSlaveCam.mSlaveLevel;
    }

    /**
     * Sets the live status to connected first, so isStcLiving is already true when
     * restartReceivingLocation picks the 5 s high-accuracy request.
     */
    public void doManualConnect() {
        CamDeviceStatus status = mClient.getDviceStatus();
        status.mLiveStatus = "connected";
        mClient.setDeviceStatus(status);

        restartReceivingLocation();

        mClient.doManualConnect();
    }
    public void doManualDisconnect() {
        mClient.doManualDisconnect();
    }

    public int getViewPort() {
        return mViewPort;
    }
    /**
     * Empty constructor: all setup happens in onCreate.
     */
    public CommPostService() {
    }

    public String getState() {
        return "";
    }

    /**
     * The fastest interval is half the requested one. For example, 5000 ms gives 2500 ms.
     */
    private void createLocationRequest(long t, int p) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(t);    //サンプリング
        mLocationRequest.setFastestInterval(t/2);    //サンプリング
        mLocationRequest.setPriority(p);
    }

    private void createLocationCallback() {
        // Forwards only the last location of each batch to mLocationListener.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                    mLocationListener.onLocationChanged(locationResult.getLastLocation());
            }
        };
    }

    /**
     * Reads mLocationRequest, so it must run after createLocationRequest.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Formats minutes with four decimals and pads them to two integer digits. For example, 5.5
     * gives "5.5000", where the dot sits at index 1, so it becomes "05.5000". 12.25 stays
     * "12.2500". Next to the %02d or %03d degrees this yields ddmm.mmmm.
     */
    private String getMM(double mm) {
        String szMM = String.format(mLocaleRule, "%.4f", mm);
        if (szMM.indexOf(".") <= 1) {
            szMM = "0" + szMM;
        }
        return szMM;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The background thread and its handler are made first, because the timeout and
        // live-restart runnables are posted to it.
        mBackgroundThread = new HandlerThread("BackgroundServiceThread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        mThis = this;

        // Registers this service as the client's request receiver, so live and connect-info
        // requests come back into the callbacks below.
        mClient = CommPostClient.getInstance(this);
        mClient.setRequestReceiver(this);

    	mZRMS = new ZRMSClient(this);

        mWifi = (WifiManager)getApplication().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        mNet = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        // The log directory and permission flag are set only when external storage write
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            mClient.setLogDir(Environment.getExternalStorageDirectory().getPath() + LOG_FOLDER_PATH);
            mClient.setPermissionEnable(1);
        }

        postLog("=== CommPostService Create...");

        IntentFilter doze_filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        registerReceiver(mDozeReceiver, doze_filter);
        postLog("Resgist:Doze Receiver.");

        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one reusable broadcast PendingIntent for
        // every alarm.
        mSender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter net_filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mNetworkReceiver = new NetworkReceiver(this);
        registerReceiver(mNetworkReceiver, net_filter);
        postLog("Resgist:Network Receiver.");

        // Two ScreenReceiver instances, one per filter. Both also receive USER_PRESENT, which
        // ScreenReceiver ignores.
        IntentFilter screen_off_filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen_off_filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenOffReceiver, screen_off_filter);
        postLog("Resgist:Screen Off Change Receiver.");
        IntentFilter screen_on_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen_on_filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenOnReceiver, screen_on_filter);
        postLog("Resgist:Screen On Change Receiver.");

        // Power and battery broadcasts go to PowerConnectionReceiver. This filter also includes
        // SCREEN_ON.
        IntentFilter power_connect_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        power_connect_filter.addAction(Intent.ACTION_POWER_CONNECTED);
        power_connect_filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        power_connect_filter.addAction(Intent.ACTION_BATTERY_LOW);
        power_connect_filter.addAction(Intent.ACTION_BATTERY_OKAY);
        power_connect_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mPowerReceiver = new PowerConnectionReceiver();
        registerReceiver(mPowerReceiver, power_connect_filter);

        IntentFilter volume_filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        mVolReceive = new VolumeReceiver();
        registerReceiver(mVolReceive, volume_filter);

        // Only the settings client and callback are made here. The fused client waits for
        // initLocationListener.
        mSettingsClient = LocationServices.getSettingsClient(this);
        createLocationCallback();

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. wakeup and
        // onLiveStartRequest depend on this lock being non-null.
        if(mWakelock == null) {
            PowerManager pm = (PowerManager) CommPostService.this.getSystemService(Context.POWER_SERVICE);
            mWakelock = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.FULL_WAKE_LOCK,
                    "disableLock");
        }
        // If the service starts with the screen already off, the alarm is armed at once, because
        // no SCREEN_OFF broadcast will follow.
        if(isSleeping()) {
            alarmStart(mAlarmInt);
        }
    }

    /**
     * Does its work at most once per successful load. Without storage permission, or when the file
     * fails to load, it tries again on every updateDeviceState tick. After loading it copies the
     * name, resolution, standard and app version into the client's device info, then applies the
     * settings through setAppSetting.
     */
    private void initStorage() {
        if(mInitStorage) {
            // 初期化済み。
            return;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            mClient.setLogDir(Environment.getExternalStorageDirectory().getPath() + LOG_FOLDER_PATH);
            mClient.setPermissionEnable(1);
            if(mSetting.loadSetting()) {
                mInitStorage = true;
                PackageManager pm = getPackageManager();
                String info = "";
                try {
                    // versionNameを取得する
                    PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                     // Stays "" when the package info lookup fails.
                     info = pi.versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                }
                CamDeviceInfo dinfo = mClient.getDviceInfoData();
                dinfo.mCamName = mSetting.getCamName();
                // For a standalone license, the product key is copied and the try counter and both
                // addresses are set to non-empty placeholders, which stops updateDeviceState from
                // sending a ZRMS request for an untouched counter.
                if(ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
                    dinfo.mProductId = mSetting.getProductKey();
                    mZRMSTry = 1;
                    mPrimaryPost.mAddr = "1";
                    mPrimaryPost.mPort = 1;
                    mSecondaryPost.mAddr = "1";
                    mSecondaryPost.mPort = 1;
                    postLog("=== CommPostService Stopping ...(Standalone license)");
                }

                dinfo.mReso = mSetting.getCamReso();
                dinfo.mStandard = mSetting.getCamStandard();
                dinfo.mVersion = info;
                mClient.setDeviceInfoData(dinfo);
                // Applies the settings through setAppSetting, which restarts the server setup if
                // the loaded product key differs from a non-empty key the client already holds.
                setAppSetting(mSetting.getCamName(),
                        mSetting.getProductKey(),
                        mSetting.getCamReso(),
                        mSetting.getCamStandard(),
                        info);

                int closed = mSetting.getClosedNetFlg();
                // In closed-network mode, the stored addresses are applied at once instead of
                // waiting for ZRMS.
                if(closed == 1) {
                    AppSetting.CommPostAddrInfo addr = mSetting.getCommPostAddr();
                    setCommPostAddr(addr.mAddr1, addr.mPort1, addr.mAddr2, addr.mPort2, addr.mRestPort1, addr.mRestPort2);
                }
            }
        }
    } // initStorage()

    /**
     * Stops and restarts updates so a new interval and priority take effect. Standalone licenses
     * never touch location.
     */
    private void restartReceivingLocation() {
        if(!ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            stopReceivingLocationUpdates();
            startReceivingLocationUpdates();
        }
    }
    /**
     * Does nothing while the fused client is null or updates are already registered, and gives up
     * with a trace log when Play services is unavailable. Updates are delivered on the looper of
     * the calling thread. Raw NMEA messages are registered with the platform LocationManager at
     * the same time. Any exception leaves mGpsRegstered false, so a later call tries again.
     */
    private void startReceivingLocationUpdates() {
        if (mLocationManager != null) {

            if (mGpsRegstered) {
                return;
            }
            int iCode =GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (iCode != ConnectionResult.SUCCESS) {
                String errmsg = String.format("Location start failure. (err=%d)", iCode);
                mClient.traceLog(errmsg);
                return;
            }
            int nPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            int nInterval = LOCATION_SLEEP_MIN_TIME;
            if(isStcLiving()) {
                nPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                nInterval = LOCATION_LIVE_MIN_TIME;
            }
            else {
                if(!isSleeping() && mIsApActive) {
                    nInterval = LOCATION_MIN_TIME;
                }
            }
            try {
                createLocationRequest(nInterval, nPriority);
                buildLocationSettingsRequest();
                mLocationManager.requestLocationUpdates(
                        mLocationRequest,
                        mLocationCallback,
                        Looper.myLooper());
                ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).addNmeaListener(mNmeaListener);

                mGpsRegstered = true;
            } catch (Exception ex) {
                String errmsg = "Location start failure. " + ex.getMessage();
                mClient.traceLog(errmsg);
                mGpsRegstered = false;
            }
        }
    }

    /**
     * Removes both the fused updates and the NMEA listener. On failure, mGpsRegstered stays true.
     */
    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            if (!mGpsRegstered) {
                return;
            }
            try {
                mLocationManager.removeLocationUpdates(mLocationCallback);
                ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeNmeaListener(mNmeaListener);
                mGpsRegstered = false;
            } catch (Exception e) {
                Log.e("Location", "fail to remove location listners, ignore", e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Service", String.format("onStartCommand"));
        postLog("=== CommPostService Starting ...");
        // Forces a fresh read of the settings file on every start command.
        mInitStorage = false;
        initStorage();
        if(intent != null) {
            // インテントがある場合のみフラグのチェックを行う
            int type = intent.getIntExtra(REQUEST_TYPE, 0);
            if (type == REQUEST_PROCESS) {
                return super.onStartCommand(intent, flags, startId);
            }
        }

        // The notification shown at start depends on the license type.
        if(ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            setNotifyStatus(startId, getString(R.string.svc_state_none_std));
        }
        else {
            setNotifyStatus(startId, getString(R.string.svc_state_init));
        }

        updateDeviceState();
        mStartId = startId;

		// 状態の定期更新を開始
        try {
            // A cancelled Timer cannot be scheduled again, so the old one is cancelled and a new
            // one is made for each start command. It first runs immediately, then every 1000 ms.
            if(timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Service", String.format("=== Timer:updateDeviceState"));
                    updateDeviceState();
                }
            }, 0, 1000);
        }
        catch(IllegalStateException e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, a case handled above.
        return START_STICKY;
    }

    int mStartId;
    /**
     * Works only on API 26 and later. It makes a silent "default" channel and calls
     * startForeground with the given id, so the foreground notification text changes with each
     * status. Below API 26 it does nothing.
     */
    public void setNotifyStatus(int id, String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String title = getString(R.string.app_title);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel =
                    new NotificationChannel("default", getString(R.string.app_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                mNotification = new Notification.Builder(this, notificationChannel.getId())
                        .setSmallIcon(R.drawable.svc_icon)
                        .setTicker(title)
                        .setAutoCancel(true)
                        .setContentTitle(msg)
                        .build();
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(id, mNotification);
            }
        }
    }

    @Override
    public void onDestroy() {

        postLog("=== CommPostService Destory...");

        // Stops the alarm and location before the heartbeat, then the timer, then the receivers
        // registered in onCreate, and finally the background thread.
        alarmStop();
        stopReceivingLocationUpdates();
        mClient.traceLog("Destroy:stop hartbeat.");
        mClient.stopHartbeat();

        setNotifyStatus(mStartId, getString(R.string.svc_state_none));

        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        unregisterReceiver(mDozeReceiver);
        postLog("UnResgist:Doze Receiver.");
        unregisterReceiver(mScreenOffReceiver);
        postLog("UnResgist:Screen Off Change Receiver.");
        unregisterReceiver(mScreenOnReceiver);
        postLog("UnResgist:Screen On Change Receiver.");
        if(mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            postLog("UnResgist:Network Receiver.");
        }

        if(mPowerReceiver != null) {
            unregisterReceiver(mPowerReceiver);
        }
        if(mVolReceive != null) {
            unregisterReceiver(mVolReceive);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        mBackgroundThread.quitSafely();
        mThis = null;
        super.onDestroy();
    }

    /**
     * Being active can shorten the off-screen, non-live location interval from 30 s to 10 s, so
     * updates are restarted.
     */
    public void setAppActivate(boolean bIsActive) {
        mIsApActive = bIsActive;
        restartReceivingLocation();
    }

    public boolean isIgnoreDoze() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * If the app is already exempt from battery optimizations, the settings list opens. Otherwise
     * the request dialog for this package is shown. With an activity the result comes back under
     * request code 1.
     */
    public void changeDozeMode(Activity activity) {
        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
        }
        if(activity != null) {
            activity.startActivityForResult(intent, 1);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * On screen off, location is restarted because isSleeping now picks a longer interval, and the
     * alarm is armed. On screen on, the alarm is stopped, which also resumes the heartbeat.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                postLog("Screen Off...");
                Log.i("stc", "=== Service:Screen off");

                stopReceivingLocationUpdates();
                startReceivingLocationUpdates();

                alarmStart(mAlarmInt);
            }
            if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                postLog("Screen On...");
                Log.i("stc", "=== Service:Screen on");
                alarmStop();
            }
        }
    }


    /**
     * Refreshes the device state snapshot, then logs whether doze or battery saver is active.
     */
    public class DozeStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateDeviceState();

            // ドーズと省電力モードで TRUE
            if(mDozeMode || mSaveMode) {
                postLog("Doze in...");
            }
            else {
                postLog("Doze exit...");
            }
        }
    }

    public void setAppMode(int mode) {
        CamDeviceStatus status = mClient.getDviceStatus();
        status.mOledMode = mode;

        mClient.setDeviceStatus(status);
    }

    /**
     * True when the client's live status is exactly "connected".
     */
    boolean isStcLiving() {
        CamDeviceStatus status = mClient.getDviceStatus();
        return (status.mLiveStatus.compareTo("connected") == 0);
    }
    /**
     * Starts location updates, which does nothing if already registered, before resuming the
     * client heartbeat.
     */
    public void resumeHartbeat() {
        startReceivingLocationUpdates();
        mClient.resumeHartbeat();
    }

    // status 0:未接続 1:接続中 2:接続済み 3:切断中
    public void setAppLiveStaus(int status, int bitrate, float framerate) {
        // Status codes 0 to 3 map to disconnected, connecting, connected and disconnecting. Any
        // other code leaves the status text as it was but still updates bitrate and frame rate.
        CamDeviceStatus state = mClient.getDviceStatus();
        String oldLiveStatus = state.mLiveStatus;
        switch(status) {
            case 0:
                state.mLiveStatus = "disconnected";
                break;
            case 1:
                state.mLiveStatus = "connecting";
                break;
            case 2:
                state.mLiveStatus = "connected";
                break;
            case 3:
                state.mLiveStatus = "disconnecting";
                break;
        }
        state.mBitrate = bitrate;
        state.mFramerate = framerate;
        mClient.setDeviceStatus(state);
        // Location is restarted only on a change into connected or disconnected, the two states
        // that switch between the live and idle request settings.
        if(oldLiveStatus.compareTo(state.mLiveStatus) != 0) {
            // ライブモード変化。GPS配信を変更する
            if(state.mLiveStatus.compareTo("connected") == 0
            || state.mLiveStatus.compareTo("disconnected") == 0) {
                restartReceivingLocation();
            }
        }
        // Moves the request markers. Example start: onLiveStartRequest sets mStarting to 1, status
        // 1 moves it to 2, and status 2 clears it and the timeout. Example stop: mStopping is 1,
        // status 3 moves it to 2 and clears the timeout, and mStopping then stays 2 until status
        // 0, a bind or an unbind.
        if(status == 0) {
           if(mStopping > 0) {
               mStopping = 0;
               clearIntentTimeout();
            }
            if(mStarting > 0) {
                mStarting = 0;
                clearIntentTimeout();
            }
        }
        else if(status == 1) {
            if(mStarting == 1) {
                // 1の時のみ変更する。
                mStarting = 2;
            }
        }
        else if(status == 2) {
            if(mStarting > 0) {
                mStarting = 0;
                clearIntentTimeout();
            }
        }
        else if(status == 3) {
            if(mStopping == 1) {
                // 1の時のみ変更する。
                mStopping = 2;
                // 終了確認ができた場合のみ初期化
                clearIntentTimeout();
            }
        }
    }

    /**
     * When preview stops during a connected live, the screen is woken. It also refreshes the music
     * volume and the first line's network status.
     */
    public void setAppDeviceStaus(boolean isPreview) {
        CamDeviceStatus state = mClient.getDviceStatus();

        if(!isPreview) {
            if(state.mLiveStatus.compareTo("connected") == 0) {
                // 強制をプレビューモードへ変化の場合画面つける
                wakeup();
            }
        }
        mAudioLevel = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        NetworkInfo ni = mNet.getActiveNetworkInfo();
        boolean bNetState = false;
        if ((ni != null) && (ni.isConnected())) {
            bNetState = true;
        }
        state.mPreviewStatus = isPreview ? "started" : "stopped";
        state.mAudioLevel = mAudioLevel;
        state.mLineStatus[0] = bNetState ? "active" : "stop";
        mClient.setDeviceStatus(state);
    }

    @Override
    public void onZRMSResponse(int status) {
        // Status 0 is a successful response, -4 means an invalid product key, and any other value
        // leads to a retry.
        switch(status) {
            case 0:
                CommPostInfo prim = mZRMS.getPrimaryAddr();
                CommPostInfo sub = mZRMS.getSecondaryAddr();
                // Acts only when either address changed. It cancels the periodic timer, hands the
                // addresses to the client, starts the heartbeat in mode 2 and sets up location.
                if(!mPrimaryPost.compare(prim)
                || !mSecondaryPost.compare(sub)) {
                    mPrimaryPost = prim;
                    mSecondaryPost = sub;
                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    mClient.setServerAddr(mZRMS.getCommHeadMode(),
                            prim.mAddr, prim.mPort, sub.mAddr, sub.mPort);

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        mClient.setLogDir(Environment.getExternalStorageDirectory().getPath() + LOG_FOLDER_PATH);
                        mClient.setPermissionEnable(1);
                    }
                    if (getClientMode() == 2) {
                        Log.i("stc", "=== Hartbeat Start ...");
                        mClient.traceLog("ZRMS:receive reposne:start hartbeat.");
                        mClient.startHartbeat();
                        setNotifyStatus(mStartId, getString(R.string.svc_state_start));
                    }
                    initLocationListener();
                }
                break;
            case -4: // 不正なプロダクトキー
                mClient.traceLog(String.format("ZRMS:Invalid Product key.(%s)",
                        mClient.getDviceInfoData().mProductId));
                mClient.stopHartbeat();
                setNotifyStatus(mStartId, getString(R.string.svc_state_stop));
                break;
            default:
                // Any other status clears the try counter after 1 s and updates at once, so a new
                // ZRMS request follows. Example: -1 only retries, while -5 also stops the
                // heartbeat and shows the stopped notification.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mZRMSTry = 0;
                        updateDeviceState();
                    }
                }, 1000);
                if(status <= -3) {
                    mClient.traceLog(String.format("ZRMS:response error.(%d)", status));
                    mClient.stopHartbeat();
                    setNotifyStatus(mStartId, getString(R.string.svc_state_stop));
                }
                break;
        }
    }

    /**
     * Needs coarse or fine location permission. The fused client is created only once. Without
     * permission it is set to null, which makes starting and stopping updates do nothing.
     */
    private void initLocationListener() {
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            if (mLocationManager == null) {
                try {
                    //GPSManagerを取得
                    GpsInfoList = new ArrayList<String>(240);
                    LoationCount = 0;
                    mLocationManager = LocationServices.getFusedLocationProviderClient(this);
                    startReceivingLocationUpdates();
                } catch(Exception e) {
                    e.printStackTrace();
                    mLocationManager = null;
                }
            }
        } else {
            mLocationManager = null;
        }
    }

    /**
     * Returned from onBind so a bound app can call this service directly.
     */
    public class CommPostServiceBinder extends Binder {
        public CommPostService getService() {
            return CommPostService.this;
        }
    }

    Class mIntentClass;

    public void setIntentClass(Class cls) {
        mIntentClass = cls;
    }

    /**
     * True while any start, stop or connect-info request is waiting for the app.
     */
    public boolean isIntentRunning() {
        if(mUpdateInfo > 0) {
            return true;
        }
        if(isLiveStarting() || isLiveStopping()) {
            return true;
        }
        return false;
    }

    /**
     * Cancels a queued opposite before a new command is added. A new Start removes the first
     * queued Stop, a new Stop removes the first queued Start, and a new GetConnectInfo removes an
     * older GetConnectInfo. Example: cache [Start] plus a new Stop becomes [] here, then [Stop]
     * once the caller adds it.
     */
    private void popCacheCmd(Intent intent) {
        String cmd = intent.getStringExtra("Command");
        if(cmd.compareTo("Start") == 0) {
            synchronized (mCacheLock) {
                for (int i = 0; i < mIntentCache.size(); i++) {
                    String cachedCmd = mIntentCache.get(i).getStringExtra("Command");
                    if (cachedCmd.compareTo("Stop") == 0) {
                        mIntentCache.remove(i);
                        break;
                    }
                }
            }
        }
        else if(cmd.compareTo("Stop") == 0) {
            synchronized (mCacheLock) {
                for (int i = 0; i < mIntentCache.size(); i++) {
                    String cachedCmd = mIntentCache.get(i).getStringExtra("Command");
                    if (cachedCmd.compareTo("Start") == 0) {
                        mIntentCache.remove(i);
                        break;
                    }
                }
            }
        }
        else if(cmd.compareTo("GetConnectInfo") == 0) {
            synchronized (mCacheLock) {
                for (int i = 0; i < mIntentCache.size(); i++) {
                    String cachedCmd = mIntentCache.get(i).getStringExtra("Command");
                    if (cachedCmd.compareTo("GetConnectInfo") == 0) {
                        mIntentCache.remove(i);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Delivers a command to the app. With no app bound, a Start also launches the main activity by
     * class name, and every command is queued for onBind. A bound app gets GetConnectInfo only
     * while the live status is disconnected, and that command is also queued for
     * requestTargetInfo. The broadcast is limited to this app's own package.
     */
    private void targetActivityStart(Intent intent) {
        if(!mAppBind) {
            if(intent.getStringExtra("Command").compareTo("Start") == 0) {
                try {
                    Intent newIntent = new Intent(this, Class.forName("jp.co.zensavia.stc.ml.MainActivity"));
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(newIntent);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("stc", String.format("=== targetActivityStart cache...;cmd=%s", intent.getStringExtra("Command")));
            synchronized (mCacheLock) {
                popCacheCmd(intent);
                mIntentCache.add(intent);
            }
            // A queued command ends any pending connect-info wait, because no app can answer it
            // yet.
            if(mUpdateInfo > 0) {
                mUpdateInfo = 0;
                clearIntentTimeout();
            }
            return;
        }

        if(intent.getStringExtra("Command").compareTo("GetConnectInfo") == 0) {
            CamDeviceStatus status = mClient.getDviceStatus();
            Log.i("stc", String.format("=== targetActivityStart GetConnectInfo;%s", status.toString()));
            if(status.mLiveStatus.compareTo("disconnected") != 0) {
                return;
            }
            synchronized (mCacheLock) {
                popCacheCmd(intent);
                mIntentCache.add(intent);
            }
            if(mUpdateInfo > 0) {
                mUpdateInfo = 0;
                clearIntentTimeout();
            }
            mTargetSendStatus = 1;
        }
        try {
            Log.i("stc", String.format("=== targetActivityStart send;cmd=%s", intent.getStringExtra("Command")));
            intent.setAction("jp.co.zensavia.stc.ml.zaoandroid.STC_BROADCAST");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            }
        catch(Exception e) {
            Log.w("stc", String.format("=== targetActivityStart exception;cmd=%s exception=%s", intent.getStringExtra("Command"), e.getMessage()));
        }
    }

    /**
     * Restarts the 5 s wait, so only the latest request's deadline applies.
     */
    private void setIntentTimeout() {
        mBackgroundHandler.removeCallbacks(mIntentWait);
        mBackgroundHandler.postDelayed(mIntentWait, 5000);
    }
    private void clearIntentTimeout() {
        mBackgroundHandler.removeCallbacks(mIntentWait);
    }

    /**
     * Coalesces repeated calls into one replay 1 s after the last one. Standalone licenses never
     * replay.
     */
    public void restartLive() {
        if(ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            return;
        }
        mBackgroundHandler.removeCallbacks(mLiveRestart);
        mBackgroundHandler.postDelayed(mLiveRestart, 1000);
    }
    @Override
    public void onLiveStartRequest(CommPostTargetInfo target) {
        Log.i("stc", String.format("=== Service:onLiveStartRequest isIntentRunning=%b getClientMode=%d getSlaveLevel=%d mWakelock=%b",
                isIntentRunning(),
                getClientMode(),
                getSlaveLevel(),
                mWakelock != null));
        // Live starts need mode 2 and the wake lock made in onCreate.
        if(getClientMode() != 2) {
            Log.i("stc", String.format("=== Service:onLiveStartRequest getClientMode"));
            return;
        }

        if(mWakelock == null) {
            Log.i("stc", String.format("=== Service:onLiveStartRequest mWakelock"));
            return;
        }

        postLog(String.format("Receive LiveStart Request: current status=%s", mClient.getDviceStatus().toString()));
        // A level-2 slave ignores a start unless the live is disconnected. Other levels accept a
        // start in any state.
        if(mClient.getDviceStatus().mLiveStatus.compareTo("disconnected") != 0) {
            if(getSlaveLevel() == 2) {
                Log.i("stc", String.format("=== Service:onLiveStartRequest disconnected"));
                return; // 未接続以外は無視
            }
        }
        // Records the target for mLiveRestart, marks the start as pending with a 5 s deadline, and
        // wakes the screen before sending.
        mLastLiveTarget = target;
        mStarting = 1;
        setIntentTimeout();

        wakeup();

        Intent intent = new Intent();
        intent.putExtra("Command", "Start");
        intent.putExtra("Name", target.mViewName);
        intent.putExtra("Address", target.mViewAddr);
        intent.putExtra("Port", target.mViewPort);
        intent.putExtra("Reset", false);
        intent.putExtra("Auto", true);
        intent.putExtra("AudioFrequency", target.mAudioFrequency);
        intent.putExtra("AudioStereo", target.mAudioStereo);
        intent.putExtra("AudioBand", target.mAudioBand);
        intent.putExtra("AutoRecord", target.mAutoRecord);
        intent.putExtra("Channel", target.mChannel);
        intent.putExtra("Encript", target.mEncript);
        intent.putExtra("MixAudio", target.mMixAudio);
        intent.putExtra("Codec", target.mCodec);
        intent.putExtra("FrameType", target.mFrameType);
        CamDeviceStatus status = mClient.getDviceStatus();
        // Codec 2 is "avc", 1 is "hevc", and anything else is "auto".
        status.mEncodeType =
        (target.mCodec == 2) ? "avc" :
                (target.mCodec == 1) ? "hevc" :
                        "auto";
        mClient.setDeviceStatus(status);
        Log.i("stc", String.format("=== Service:onLiveStartRequesttargetActivityStart "));
        targetActivityStart(intent);
    }
    @Override
    public void onLiveStopRequest() {
        if(getClientMode() != 2) {
            return;
        }
        postLog(String.format("Receive LiveStop Request: current status=%s", mClient.getDviceStatus().toString()));
        // A stop is ignored unless the live is connected. No timeout is set for it.
        if(mClient.getDviceStatus().mLiveStatus.compareTo("connected") != 0) {
            return; // 接続済み以外は無視
        }
        mStopping = 1;
        Intent intent = new Intent();
        intent.putExtra("Command", "Stop");
        targetActivityStart(intent);
    }

    @Override
    public void onGetConnectInfo(CommPostTargetInfo target) {
        // Ignored while a start or stop is pending, or outside mode 2.
        if(isLiveStarting() || isLiveStopping()) {
            return;
        }
        if(getClientMode() != 2) {
            return;
        }
        mUpdateInfo = 1;
        setIntentTimeout();
        CamDeviceInfo info = mClient.getDviceInfoData();
        // Frame type 1 selects PAL and any other value selects NTSC. The result is stored in the
        // device info before the command goes out.
        if(target.mFrameType == 1) {
            info.mStandard = "PAL";
        }
        else {
            info.mStandard = "NTSC";
        }
        Log.i("STC", String.format("=== onGetConnectInfo:mStandard=%s", info.mStandard));
        mClient.setDeviceInfoData(info);

        Intent intent = new Intent();
        intent.putExtra("Command", "GetConnectInfo");
        intent.putExtra("Name", target.mViewName);
        intent.putExtra("Address", target.mViewAddr);
        intent.putExtra("Port", target.mViewPort);
        intent.putExtra("Reset", false);
        intent.putExtra("Auto", true);
        intent.putExtra("AudioFrequency", target.mAudioFrequency);
        intent.putExtra("AudioStereo", target.mAudioStereo);
        intent.putExtra("AudioBand", target.mAudioBand);
        intent.putExtra("AutoRecord", target.mAutoRecord);
        intent.putExtra("Channel", target.mChannel);
        intent.putExtra("Encript", target.mEncript);
        intent.putExtra("MixAudio", target.mMixAudio);
        intent.putExtra("Codec", target.mCodec);
        intent.putExtra("FrameType", target.mFrameType);
        CamDeviceStatus status = mClient.getDviceStatus();
        status.mEncodeType =
        (target.mCodec == 2) ? "avc" :
                (target.mCodec == 1) ? "hevc" :
                        "auto";
        mClient.setDeviceStatus(status);
        targetActivityStart(intent);
    }

    @Override
    public void onGPSSendError() {
        // Location updates stay off until something restarts them.
        stopReceivingLocationUpdates();
    }

    @Override
    public void onReceiveSlaveLevel(int level) {
        mSlaveCam.mSlaveLevel = level;
    }

    /**
     * Clears the pending connect-info marker and its timeout.
     */
    public void resetUpdateIntent() {
        mUpdateInfo = 0;
        clearIntentTimeout();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("stc", "=== CommPost Service: bind.");
        postLog("=== CommPost Service: bind.");
        // Binding clears the start and stop markers, so queued commands replayed below are not
        // blocked.
        mAppBind = true;
        mStarting = 0;
        mStopping = 0;
        clearIntentTimeout();
        if(ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            setNotifyStatus(mStartId, getString(R.string.svc_state_start_std));
        }
        // Binding can change the location interval, so updates are restarted.
        restartReceivingLocation();
        synchronized (mCacheLock) {
            Intent info = null;
            // Every cached command is sent again. Afterwards only the last GetConnectInfo stays
            // cached, so requestTargetInfo can resend it later.
            // targetActivityStart moves a GetConnectInfo to the end of mIntentCache, so the
            // commands are taken from a copy.
            ArrayList<Intent> cache = new ArrayList<>(mIntentCache);
            for (int i = 0; i < cache.size(); i++) {
                targetActivityStart(cache.get(i));
                if(cache.get(i).getStringExtra("Command").compareTo("GetConnectInfo") == 0) {
                    info = cache.get(i);
                }
            }
            mIntentCache.clear();
            if (info != null) {
                mIntentCache.add(info);
            }
        }
        mClient.resetTargetTimestamp();
        return mBinder;
    }

    /**
     * Resends every queued GetConnectInfo and drops queued Start and Stop commands unsent, then
     * keeps only the last GetConnectInfo.
     */
    public void requestTargetInfo() {
        Log.i("stc", "=== CommPost Service: requestTargetInfo.");
        synchronized (mCacheLock) {
            Intent info = null;
            ArrayList<Intent> cache = new ArrayList<>(mIntentCache);
            for (int i = 0; i < cache.size(); i++) {
                if(cache.get(i).getStringExtra("Command").compareTo("GetConnectInfo") == 0) {
                    targetActivityStart(cache.get(i));
                    info = cache.get(i);
                }
            }
            mIntentCache.clear();
            if (info != null) {
                mIntentCache.add(info);
            }
        }
    }
    /**
     * Does the same replay as onBind, but without restarting location and without returning a
     * binder.
     */
    @Override
    public void onRebind(Intent intent) {
        Log.d("stc", "=== CommPost Service: rebind.");
        mAppBind = true;
        mStarting = 0;
        mStopping = 0;
        clearIntentTimeout();
        if(ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            setNotifyStatus(mStartId, getString(R.string.svc_state_start_std));
        }
        synchronized (mCacheLock) {
            Intent info = null;
            // targetActivityStart moves a GetConnectInfo to the end of mIntentCache, so the
            // commands are taken from a copy.
            ArrayList<Intent> cache = new ArrayList<>(mIntentCache);
            for (int i = 0; i < cache.size(); i++) {
                targetActivityStart(cache.get(i));
                if(cache.get(i).getStringExtra("Command").compareTo("GetConnectInfo") == 0) {
                    info = cache.get(i);
                }
            }
            mIntentCache.clear();
            if (info != null) {
                mIntentCache.add(info);
            }
        }
        mClient.resetTargetTimestamp();
    }

    /**
     * Clears the bound state without stopping the live or restarting location, so later commands
     * are queued.
     */
    public void forceUnbind() {
        postLog("=== CommPost Service: force unbind.");
        mAppBind = false;
        mStarting = 0;
        mStopping = 0;
        clearIntentTimeout();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("stc", "=== CommPost Service: unbind.");
        postLog("=== CommPost Service: unbind.");
        // After unbind, new commands are queued and the start and stop markers are cleared.
        mAppBind = false;
        mStarting = 0;
        mStopping = 0;
        clearIntentTimeout();
        if(ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            setNotifyStatus(mStartId, getString(R.string.svc_state_none_std));
        }
        else {
            // Without a bound app, a live that is not already disconnecting or disconnected is
            // stopped.
            CamDeviceStatus status = mClient.getDviceStatus();
            if(status != null
                    && status.mLiveStatus.compareTo("disconnecting") != 0
                    && status.mLiveStatus.compareTo("disconnected") != 0) {
                // ユニバインド状態ではライブは停止する。
                doManualDisconnect();
            }
        }

        restartReceivingLocation();
        // Returning true makes the system call onRebind, not onBind, when an app binds again.
        return true;
    }

    public int updateCamInfo() {
        return -1;
    }

    public void setAppSetting(String cam, String product, String reso, String std, String ver) {
        boolean bCamChange = false;
        CamDeviceInfo info = mClient.getDviceInfoData();
        // A restart is needed when the client held a non-empty product key and the new one
        // differs, including a new empty key. Example: "A" to "B" restarts, while "" to "B" only
        // stores the new key.
        if (!info.mProductId.isEmpty() &&
                info.mProductId.compareTo(product) != 0) {
            bCamChange = true;
        } else if(!info.mProductId.isEmpty() && product.isEmpty()) {
            mClient.traceLog(String.format("AppSeting update:stop hartbeat."));
            // プロダクトキーが入力されている状態から未入力へ遷移
            // ハートビートを停止する。
            mClient.stopHartbeat();
            setNotifyStatus(mStartId, getString(R.string.svc_state_stop));
        }
        info.mCamName = cam;
        info.mProductId = product;
        info.mReso = reso;
        info.mStandard = std;
        info.mVersion = ver;
        mClient.setDeviceInfoData(info);
        // カメラ変更。SDK・サービス再起動
        if (bCamChange) {
            Log.i("stc", "=== Agent Restart ...");
            mClient.traceLog(String.format("AppSeting update:stop hartbeat."));
            mClient.stopHartbeat();
            setNotifyStatus(mStartId, getString(R.string.svc_state_stop));

            // Resetting the counter and both addresses makes the next updateDeviceState send a new
            // ZRMS request or apply the closed-network addresses again.
            mZRMSTry = 0;
            mPrimaryPost = new CommPostInfo();
            mSecondaryPost = new CommPostInfo();
        }
        // Runs a state update at once, so a restart does not wait for the next tick.
        updateDeviceState();
    }

    public void setClosedNetFlg(int closed) {
        mSetting.setClosedNetFlg(closed);
    }

    /**
     * Stores the addresses in the settings object, then in closed-network mode makes them current.
     * Each side falls back to the other when its address is empty. Example: addr1 "" with addr2
     * set makes both primary and secondary use addr2, port2 and restPort2.
     */
    public void setCommPostAddr(String addr1, int port1, String addr2, int port2, int restPort1, int restPort2) {
        mSetting.setCommPostAddr(addr1, port1, addr2, port2, restPort1, restPort2);
        if(mSetting.getClosedNetFlg() == 0) {
            return;
        }
        mPrimaryPost = new CommPostInfo();
        mSecondaryPost = new CommPostInfo();
        if (addr1.isEmpty()) {
            mPrimaryPost.mAddr = addr2;
            mPrimaryPost.mPort = port2;
            mPrimaryPost.mRestApiPort = restPort2;
        } else {
            mPrimaryPost.mAddr = addr1;
            mPrimaryPost.mPort = port1;
            mPrimaryPost.mRestApiPort = restPort1;
        }
        if (addr2.isEmpty()) {
            mSecondaryPost.mAddr = addr1;
            mSecondaryPost.mPort = port1;
            mSecondaryPost.mRestApiPort = restPort1;
        } else {
            mSecondaryPost.mAddr = addr2;
            mSecondaryPost.mPort = port2;
            mSecondaryPost.mRestApiPort = restPort2;
        }
        // Closed-network addresses always use client mode 2.
        mClient.setServerAddr(2,
                mPrimaryPost.mAddr, mPrimaryPost.mPort,
                mSecondaryPost.mAddr, mSecondaryPost.mPort);
        mZRMS.setCommPostAddr(mClient.getDviceInfoData().mProductId,
                mPrimaryPost.mAddr, mPrimaryPost.mPort,
                mSecondaryPost.mAddr, mSecondaryPost.mPort,
                mPrimaryPost.mRestApiPort, mSecondaryPost.mRestApiPort);
        initLocationListener();
        mClient.traceLog(String.format("ClosedNet:update commpost address."));
        // The heartbeat is stopped, then started again only when the flag is 1 and at least one
        // stored entry is complete.
        mClient.stopHartbeat();
        AppSetting.CommPostAddrInfo info = mSetting.getCommPostAddr();

        if(mSetting.getClosedNetFlg() == 1
        && info.hasValidData()) {
            mClient.traceLog("ClosedNet:start hartbeat.");
            mClient.startHartbeat();
        }
    }
    /**
     * With the product id cleared, updateDeviceState no longer sends ZRMS requests.
     */
    public void stopHartbeat() {
        CamDeviceInfo info = mClient.getDviceInfoData();
        info.mProductId = "";
        mClient.setDeviceInfoData(info);
        mClient.traceLog(String.format("force stop hartbeat."));
        mClient.stopHartbeat();
    }

    /**
     * Settings stored as one JSON object. Every getter returns "" for a missing key, a failed
     * read, or before anything is loaded.
     */
    class AppSetting {
        JSONObject mSetting = null;
        private String getSettingString(String key) {
            String value = "";
            if (mSetting != null && mSetting.has(key)) {
                try {
                    value = mSetting.getString(key);
                } catch (JSONException ex) {
                }
            }
            return value;
        }

        public String getProductKey() {
            return getSettingString("productKey");
        }

        /**
         * Returns 0 on success and -1 when the JSON put fails.
         */
        public int setSettingString(String key, String value) {
            int ret = -1;
            try {
                // Until the settings file loads, values are kept in a new object.
                if (mSetting == null) {
                    mSetting = new JSONObject();
                }
                mSetting.put(key, value);
                ret = 0;
            }
            catch (JSONException e) {
            }
            return ret;
        }

        public String getCamName() {
            return getSettingString("cam_name");
        }

        public String getCamReso() {
            return getSettingString("video_reso");
        }

        public String getCamStandard() {
            return getSettingString("video_standard");
        }

        /**
         * One or two server entries, each an address, a port and a REST API port, stored as JSON
         * under "CommPostAddr".
         */
        class CommPostAddrInfo {
            public String mAddr1 = "";
            public int mPort1 = 0;
            public String mAddr2 = "";
            public int mPort2 = 0;
            public int mRestPort1 = 0;
            public int mRestPort2 = 0;

            public CommPostAddrInfo() {
            }

            public CommPostAddrInfo(String addr1, int port1, String addr2, int port2, int restPort1, int restPort2) {
                mAddr1 = addr1;
                mPort1 = port1;
                mAddr2 = addr2;
                mPort2 = port2;
                mRestPort1 = restPort1;
                mRestPort2 = restPort2;
            }

            /**
             * True when at least one entry has a non-empty address and both ports above 0.
             */
            boolean hasValidData() {
                if((!mAddr1.isEmpty() && mPort1 > 0 && mRestPort1 > 0)
                    || (!mAddr2.isEmpty() && mPort2 > 0 && mRestPort2 > 0)) {
                    return true;
                }
                return false;
            }

            @Override
            public String toString() {
                // Uses the same keys that getCommPostAddr reads.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("Addr1", mAddr1);
                    obj.put("Addr2", mAddr2);
                    obj.put("Port1", mPort1);
                    obj.put("Port2", mPort2);
                    obj.put("RestPort1", mRestPort1);
                    obj.put("RestPort2", mRestPort2);
                } catch (JSONException ex) {
                    return "{}";
                }
                return obj.toString();
            }
        }

        /**
         * Reads each key only if present, so a partial object keeps the defaults for the rest. A
         * missing setting reads as "", which fails to parse and returns all defaults.
         */
        public CommPostAddrInfo getCommPostAddr() {
            CommPostAddrInfo info = new CommPostAddrInfo();
            String addr = getSettingString("CommPostAddr");
            try {
                JSONObject obj = new JSONObject(addr);
                if (obj.has("Addr1")) {
                    info.mAddr1 = obj.getString("Addr1");
                }
                if (obj.has("Addr2")) {
                    info.mAddr2 = obj.getString("Addr2");
                }
                if (obj.has("Port1")) {
                    info.mPort1 = obj.getInt("Port1");
                }
                if (obj.has("Port2")) {
                    info.mPort2 = obj.getInt("Port2");
                }
                if (obj.has("RestPort1")) {
                    info.mRestPort1 = obj.getInt("RestPort1");
                }
                if (obj.has("RestPort2")) {
                    info.mRestPort2 = obj.getInt("RestPort2");
                }
            } catch (JSONException ex) {
                // 読み込み失敗時は未設定として扱う
                return new CommPostAddrInfo();
            }
            return info;
        }

        public void setCommPostAddr(String addr1, int port1, String addr2, int port2, int restPort1, int restPort2) {
            CommPostAddrInfo info = new CommPostAddrInfo(addr1, port1, addr2, port2, restPort1, restPort2);
            setCommPostAddr(info);
        }

        public void setCommPostAddr(CommPostAddrInfo info) {
            String value = info.toString();
            setSettingString("CommPostAddr", value);
        }

        public void setClosedNetFlg(int val) {
            // The flag is stored as a decimal string.
            String value = String.format(mLocaleRule, "%d", val);
            setSettingString("ClosedNetwork", value);
        }

        /**
         * An empty value reads as 0. A non-numeric value makes Integer.parseInt throw
         * NumberFormatException to the caller.
         */
        public int getClosedNetFlg() {
            String value = getSettingString("ClosedNetwork");
            if (!value.isEmpty()) {
                return Integer.parseInt(value);
            }
            return 0;
        }

        /**
         * Clears the old settings first, so a failed load leaves none behind. The file under
         * external storage is read as UTF-8 JSON, and any I/O or parse error returns false.
         */
        public boolean loadSetting() {
            mSetting = null;
            mConfFilePath = Environment.getExternalStorageDirectory().getPath() + CONF_FILE_PATH;
            try {
                InputStream in = new FileInputStream(mConfFilePath);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();
                String data = new String(buffer, "UTF-8");
                mSetting = new JSONObject(data);
                return true;
            } catch (IOException ex) {
                return false;
            } catch (JSONException ex) {
                return false;
            }
        }
    }

    public boolean isLiveStarting() {
        return mStarting > 0;
    }
    public boolean isLiveStopping() {
        return mStopping > 0;
    }
    /**
     * Ignores every action except the volume change and reports the music stream volume.
     */
    public void updateAudioVolume(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null || !intentAction.equals("android.media.VOLUME_CHANGED_ACTION")) return;
        mAudioLevel = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        CamDeviceStatus status = mClient.getDviceStatus();
        status.mAudioLevel = mAudioLevel;
        mClient.setDeviceStatus(status);
    }

    public void updateNetworkState(Context context, Intent intent) {
        NetworkInfo ni = mNet.getActiveNetworkInfo();
        boolean bNetState = false;
        if((ni != null) && (ni.isConnected())) {
            bNetState = true;
        }
        CamDeviceStatus status = mClient.getDviceStatus();
        status.mLineStatus[0] = bNetState ? "active" : "stop";
        mClient.setDeviceStatus(status);
        mClient.traceLog(String.format("=== network status changed:net_state=%b sleep=%b", bNetState, isSleeping()));
        // When the network comes up, location starts if the screen is off and the heartbeat
        // resumes if it is on, then the socket and GPS waits are released.
        if(bNetState) {
            if(isSleeping()) {
                // GPS受信
                startReceivingLocationUpdates();
            }
            else {
                // ハートビート受信
                resumeHartbeat();
            }
            unlockSockWait();

        }
    }

    public void updateDeviceState() {
        // Runs once a second from the timer until something cancels it. It loads settings if
        // needed, samples power, Wi-Fi, network and battery, then decides whether to fetch server
        // addresses.
        initStorage(); // 設定ファイルの読み込み
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mSaveMode = pm.isPowerSaveMode();
        mDozeMode = pm.isDeviceIdleMode();
        mInteract = pm.isInteractive();
        mWifiState = mWifi.isWifiEnabled();

        mNetState = false;
        NetworkInfo ni = mNet.getActiveNetworkInfo();
        if((ni != null) && (ni.isConnected())) {
            mNetState = true;
        }
        updateBatteryInfo();

        CamDeviceInfo info = mClient.getDviceInfoData();
        if(!info.mProductId.isEmpty()) {
            // A request is sent when the counter is 0, or when an address is still empty and the
            // counter is a multiple of 10. Trace: a request sets the counter to 1, the next nine
            // ticks raise it to 10, and the tenth tick sends again, so about every 10 s while an
            // address is missing.
            if (mZRMSTry == 0
            || (mPrimaryPost.isEmpty() && (mZRMSTry % mZRMSTryEmptyInt) == 0)
            || (mSecondaryPost.isEmpty() && (mZRMSTry % mZRMSTryEmptyInt) == 0)) {
                if(mSetting.getClosedNetFlg() == 1) {
                    // 閉域網モード
                    // 設定を利用する
                    if(timer != null) {
                        // ZRMSなし。自動更新停止
                        timer.cancel();
                        timer = null;
                    }
                    // A closed network has no ZRMS, so the timer is stopped and the stored
                    // addresses are applied directly.
                    mZRMSTry = 1;
                    AppSetting.CommPostAddrInfo addr = mSetting.getCommPostAddr();
                    setCommPostAddr(addr.mAddr1, addr.mPort1, addr.mAddr2, addr.mPort2, addr.mRestPort1, addr.mRestPort2);
                }
                else {
                    // インターネットモード
                    // ZRMS サーバ アクセス開始
                    mClient.traceLog(String.format("=== ZRMS Request Start... %d,%b,%b",
                            mZRMSTry, mPrimaryPost.isEmpty(), mSecondaryPost.isEmpty()));
                    // The counter is set to 1 so the next ticks only count up until a response or
                    // a retry resets it.
                    mZRMS.startClient(mClient.getDviceInfoData().mProductId);
                    mZRMSTry = 1;
                }
            }
            else {
                // Once a closed network has a primary address, periodic updates stop.
                if(mSetting.getClosedNetFlg() == 1 && !mPrimaryPost.mAddr.isEmpty()) {
                    // 閉域網モードで接続出来ている場合は無効化
                    if(timer != null) {
                        // ZRMSなし。自動更新停止
                        timer.cancel();
                        timer = null;
                    }
                }
                mZRMSTry++;
            }
        }
    }

    /**
     * Both paths are appended to the external storage directory.
     */
    private static final String LOG_FOLDER_PATH = "/MyReportsZA/";
    public static final String CONF_FILE_PATH = "/ZACONF/stcconf.dat";

    private void updateBatteryInfo() {

        // Registering a null receiver returns the sticky battery intent without subscribing to it.
        // When there is none, the update is skipped.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(intent == null) {
            // バッテリー情報が取得できない
            return;
        }
        try {
            int eStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            mIsCharging = (eStatus == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (eStatus == BatteryManager.BATTERY_STATUS_FULL);
        }
        catch(NullPointerException e) {
            e.printStackTrace();
            return;
        }

        // Only USB, AC or wireless power counts as charging for the reported status.
        int ePlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        mUsbCharge = (ePlugged == BatteryManager.BATTERY_PLUGGED_USB);
        mAcCharge = (ePlugged == BatteryManager.BATTERY_PLUGGED_AC);
        mWirelessCharge = (ePlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        int bLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int bScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level divided by scale gives a fraction, so 45 of 100 is 0.45 and the log prints 45.0.
        // Temperature comes in tenths of a degree, so 312 becomes 31.2.
        mBatteryPS = bLevel / (float)bScale;
        int eTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        float temperature = eTemp/10.0f;

        CamDeviceStatus status = mClient.getDviceStatus();
        status.mBatteryPS = mBatteryPS;
        status.mBatteryCharge = mUsbCharge || mAcCharge || mWirelessCharge ? 1 : 0;
        status.mBatteryTemp = temperature;
        mClient.setDeviceStatus(status);
        mClient.traceLog(String.format("Battery Status:%.1f usb charge:%b ac charge:%b wiress charge:%b temp:%.1f", mBatteryPS * 100.0f, mUsbCharge, mAcCharge, mWirelessCharge, temperature));
    }

    /**
     * Does nothing when isAICcloudview_ is set or the screen is already on. Acquiring the lock
     * turns the screen on, and it is released right away.
     */
    @Override
    public void wakeup() {
        if(isAICcloudview_) return;
        if(mWakelock != null) {
            if(isSleeping()) {
                postLog(String.format("Device Wakeup."));
                mWakelock.acquire(5000);
                mWakelock.release();
            }
        }
    }
    public void unlockSockWait() {
        mClient.unlockSockWait();
        mClient.unlockGPSWait();
    }

    /**
     * Counts the device as sleeping whenever it is not interactive, meaning the screen is off.
     */
    private boolean isSleeping() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return !powerManager.isInteractive();
    }
    /**
     * Coalesces calls into one re-arm 5 s after the last call, and skips standalone licenses.
     */
    public void alarmRestart() {
        mHandler.removeCallbacks(mAlarmRestart);
        if(mSetting != null && ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            return; // スタンドアロンはカウントなし
        }
        mHandler.postDelayed(mAlarmRestart, 5000);
    }

    /**
     * Arms the alarm only once until alarmStop, and never for standalone licenses. It pauses the
     * heartbeat and sets an exact RTC wake-up alarm allowed in idle. Example: 480 puts it 480,000
     * ms from now.
     */
    public void alarmStart(int intSecond) {
        if(mAlarm) {
            return;
        }
        if(mSetting != null && ZRMSClient.isStandaloneLicense(mSetting.getProductKey())) {
            return; // スタンドアロンはカウントなし
        }
        mClient.pauseHartbeat();
        mHandler.removeCallbacks(mAlarmRestart);

        mAlarmInt = intSecond;
        postLog(String.format("Alarm Start...:interval=%d(sec)", intSecond));
        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (mAlarmInt * 1000), mSender);
        mAlarm = true;
    }

    /**
     * Does nothing unless an alarm is armed. It resumes the heartbeat, releases waits, drops any
     * pending re-arm and cancels the alarm.
     */
    public void alarmStop() {
        if(!mAlarm) {
            return;
        }
        resumeHartbeat();
        unlockSockWait();

        postLog(String.format("Alarm Stop"));
        mHandler.removeCallbacks(mAlarmRestart);
        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        manager.cancel(mSender);
        mAlarm = false;
    }

    public void pushCaptureImage(Bitmap bitmap) {
        mZRMS.pushCaptureImage(bitmap);
    }

    public void sendTerminalLog(String log) {
        mClient.sendTerminalLog(log);
    }

    public boolean isHartbeatStopped() {
        return mClient.isHartbeatStopped();
    }

    /**
     * Creates the view on first use and locks it only if it is not already locked.
     */
    public void showLockView() {
        if(mRestartView == null) {
            mRestartView = new RestartView(this);
        }
        if(!mRestartView.isLock()) {
            mRestartView.lock();
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
    /**
     * Unlocks only a view that exists and is locked.
     */
    public void closeLockView() {
        if(mRestartView == null) {
            Log.d("stc", String.format("=== closeLockView... view==null"));
            return;
        }
        Log.d("stc", String.format("=== closeLockView... lock=%b", mRestartView.isLock()));
        if(mRestartView.isLock()) {
            mRestartView.unlock();
        }
    }

    public boolean isLockViewVisible() {
        if(mRestartView == null) {
            return false;
        }
        return mRestartView.isLock();
    }

    private class LocationListener implements android.location.LocationListener
    {
        Location mLastLocation;
        String mProvider;
        public LocationListener(String Provider){
            mProvider = Provider;
            mLastLocation = new Location(mProvider);
        }
        // Called back when location changes
        @Override
        public void onLocationChanged(Location loc){
            Log.d("ServiceLocation", "onLocationChange");
            mLastLocationMillis = SystemClock.elapsedRealtime();
            if (loc.getAccuracy() > 400) {
                return;
            }
            if (loc.getAccuracy() <= 0) {
                return;
            }
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            Log.d("ServiceLocation", Double.toString(latitude) + " " + Double.toString(longitude));

            boolean log = false;
            float distance = 0;
            if(mPreLocation == null) {
                log = true;
            }
            else {
                float[] res = new float[3];
                Location.distanceBetween(mPreLocation.getLatitude(), mPreLocation.getLongitude(),
                        latitude, longitude, res);
                distance = res[0];
                if(distance >= 500) { // 500m以上移動した場合
                    log = true;
                }
            }
            if(log) {
                mClient.traceLog(String.format("=== LocationChange:Accuracy=%f(%b), Altitude=%f(%b), Latitude=%f, Longitude=%f, provider=%s, Bearing=%f(%b), Speed=%f(%b) Time=%d distance=%f",
                loc.getAccuracy(), loc.hasAccuracy(),
                loc.getAltitude(), loc.hasAltitude(),
                loc.getLatitude(), loc.getLongitude(),
                loc.getProvider(),
                loc.getBearing(), loc.hasBearing(),
                loc.getSpeed(), loc.hasSpeed(),
                loc.getTime(),
                distance));

                mPreLocation = loc;
            }
            // A position of exactly (0, 0) is logged but never sent.
            if ((latitude == 0.0) && (longitude == 0.0))
                return;
            String NS = "N";
            String EW = "E";
            // Because (0, 0) was already skipped, a latitude of exactly 0 is marked S only when
            // the longitude is nonzero, and likewise a longitude of 0 is marked W.
            if (latitude <= 0.0) NS = "S";
            if (longitude <= 0.0) EW = "W";

            // Subtracts the local zone and daylight offsets, so the local-time Calendar fields
            // read UTC. Example: at UTC+9 the shift is 32,400,000 ms, and a fix at 12:00 local
            // time prints as 03:00.
            Calendar cal = Calendar.getInstance();
            int nTimeZone = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            long currentTime = loc.getTime() - nTimeZone;
            cal.setTime(new Date(currentTime));

            // 度分を算出する
            int nHourA = cal.get(Calendar.HOUR_OF_DAY);
            int nMinA = cal.get(Calendar.MINUTE);
            int nSecA = cal.get(Calendar.SECOND);
            int nMsec = cal.get(Calendar.MILLISECOND);

            int nYear = cal.get(Calendar.YEAR);
            int nMonth = cal.get(Calendar.MONTH) + 1;
            int nDate = cal.get(Calendar.DATE);

            // Splits each coordinate into whole degrees and decimal minutes. Example: 35.6812
            // gives 35 and 40.872, printed "3540.8720". Longitude 139.7671 gives 139 and 46.026,
            // printed "13946.0260".
            double Lat = Math.abs(latitude);
            double Lon  = Math.abs(longitude);
            int nLatValue = (int)Lat;
            double dLatValue = (Lat - nLatValue) * 60;
            int nLonDValue = (int)Lon;
            double dLonValue = (Lon - nLonDValue) * 60;

            // Keeps the last two digits of the year, so a year ending in 07 becomes 7 and prints
            // as 07.
            int nYYY = nYear - (nYear/100)*100;

            // The fix quality field is always 1. The satellite field takes mSatellites, the
            // precision field takes the accuracy in metres, then comes the altitude in metres, and
            // the geoid height is left empty.
            String gpgga = String.format(mLocaleRule,
                    "$GPGGA,%02d%02d%02d.%03d,%02d%s,%s,%03d%s,%s," +
                            "%d,%s,%.3f,%.3f,M,%s,M,,*",
                    nHourA, nMinA, nSecA,  nMsec,	     // 01:時刻
                    nLatValue, getMM(dLatValue),
                    NS,
                    nLonDValue, getMM(dLonValue),
                    EW,
                    1, 							     // 06:GPS
                    mSatellites,                     // 07:衛星数
                    loc.getAccuracy(),    // 08:precision
                    loc.getAltitude(),    // 標高
                    ""                   // 09:ジオイド高
            );
            Log.d("ServiceLocation", gpgga);
            mClient.setGPSData(gpgga);

            // Validity A and mode A when mGPSFix is set, otherwise V and N.
            String validity = (mGPSFix ? "A" : "V");
            String posMode = (mGPSFix ? "A" : "N");
            // Speed is converted from m/s to knots, so 10 m/s becomes 19.438. Without speed data
            // it is 0. The date field is ddmmyy.
            String gprmc = String.format(mLocaleRule,
                    "$GPRMC,%02d%02d%02d.%03d,%s,%02d%s,%s,%03d%s,%s,%.3f,%.3f,%02d%02d%02d,,,%s*",
                    nHourA, nMinA, nSecA,  nMsec,
                    validity,
                    nLatValue, getMM(dLatValue),
                    NS,
                    nLonDValue, getMM(dLonValue),
                    EW,
                    loc.hasSpeed() ? loc.getSpeed() * 1.943844f : 0.0f,    // 速度 (m/s to knots)
                    loc.getBearing(),    // 方位
                    nDate, nMonth, nYYY,
                    posMode // 測位モード
            );
            Log.d("ServiceLocation", gprmc);
            mClient.setGPSData(gprmc);

            // Copies the accepted fix into mLastLocation.
            mLastLocation.set(loc);

            mValid = true;
        }

        /**
         * プロバイダの状態の変更時に呼び出される
         */
        public void onStatusChanged(String provider, int status, Bundle extras){
        }

        /**
         * プロバイダが有効になった時に呼び出される
         */
        public void onProviderEnabled(String provider){
            // なし
        }

        /**
         * プロバイダが無効になった時に呼び出される
         */
        public void onProviderDisabled(String provider){
            // Sentences built earlier no longer count as current.
            mValid = false;
        }

        public void getLocation() {
        }
    }
    /**
     * Battery values filled by updateBatteryInfo.
     */
    private boolean mIsCharging = false;
    private boolean mUsbCharge = false;
    private boolean mAcCharge = false;
    private boolean mWirelessCharge = false;
    private float mBatteryPS = 0;

    private void SetArrayListGeoLocation( double altitude,
                                         String stNS, double latitude,
                                         String stEW, double longitude,
                                         float precision, float speed, float bearing, Date date) {
    }

    /**
     * Logs the platform's raw GGA and RMC messages only. It neither changes them nor passes them
     * to the client.
     */
    class NmeaListener implements OnNmeaMessageListener
    {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            // The sentence type is the text before the first comma.
            String sntncID[] = message.split(",");
            if( sntncID[0].equals("$GPGGA") ) {
                Log.i("gps",message);
            } else if( sntncID[0].equals("$GPRMC") ) {
                Log.i("gps",message);
            }

        }
    }

}
