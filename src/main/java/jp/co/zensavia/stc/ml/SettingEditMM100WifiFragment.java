/*
 * Edits the SSID and password the remote camera should use, and can also push them to the camera
 * by pairing. Apply checks that Wi-Fi and location are on. A background task then joins the
 * camera's own access point, and camera discovery runs and fetches the device info. On a success
 * status the UUID is read and the typed SSID and password are sent to the camera. Once the camera
 * reports the change, the command socket is closed and the user is sent to tethering settings.
 * onResume then restarts discovery, and finding the camera saves the values. mPairingStep tells
 * the shared callbacks which request to retry, while mPairing keeps the buttons locked.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import jp.co.zensavia.stc.sdk.camera.CanonCameraClient;
import jp.co.zensavia.stc.sdk.camera.CanonCameraDisconver;
import jp.co.zensavia.stc.sdk.camera.ExternalCameraProxy;

/**
 * カメラのWiFi設定画面
 */
public class SettingEditMM100WifiFragment extends FragmentBase
        implements PopupFragmentImp, ExternalCameraProxy, CanonCameraDisconver.CanonCameraDisconverListener {

    /**
     * Access point credentials handed to the connect task when Apply is pressed, so the phone can
     * join the camera's own network before any settings are sent.
     */
    public static final String CAMERA_AP_SSID = "MM100-WS";                   // カメラのAPのSSID
    public static final String CAMERA_AP_PASSWD = "mmhyakucc";                // カメラのAPのPASSWORD


    private int containerWidth;                         // コンテナ幅(アニメーション幅)

    /**
     * Save and Apply share one enable state from enableButton, while Back is only disabled during
     * pairing.
     */
    private Button   mSave = null;
    private Button   mBack  = null;
    private EditText mEdtSSID   = null;
    private EditText mEdtPasswd = null;
    private Button   mApply = null;
    /**
     * Camera client created once in onCreate and reused for device info, UUID, Wi-Fi config and
     * disconnect requests across all pairing stages.
     */
    private CanonCameraClient mCamCtl = null;
    /**
     * Latest discovery task; a new instance is created for every attempt and retry, and the
     * fragment receives its onDiscoverReponse callback.
     */
    private CanonCameraDisconver mDicover = null;
    /**
     * Holds the fragment so anonymous listeners and Runnables can pass it as the callback target,
     * where this would be the inner object.
     */
    private SettingEditMM100WifiFragment mThis = null;

    /**
     * True from Apply until pairing ends, fails or is abandoned; while set, enableButton disables
     * all three buttons.
     */
    private boolean mPairing = false;
    /**
     * Pairing stage: 1 connect, 2 discovery on the camera network, 3 device info, 5 discovery
     * after tethering, 6 disconnect after config, 7 sending the config. The callbacks branch on
     * this value.
     */
    private int  mPairingStep = 0;
    /**
     * Set when the user confirms the pairing-OK message, so the next onResume, after returning
     * from tethering settings, runs the final discovery.
     */
    private boolean mLastChk = false;
    /**
     * UUID read on the success status, kept so retries of setWiFiAPConfig in onError can reuse it.
     */
    private String mUUID = "";


    /**
     * Shared attempt counter, reset to 0 at each stage. Because the callbacks pre-increment and
     * compare with mRetryMax (5), a stage gets the first try plus 4 retries.
     */
    private int mRetryCnt = 0;
    private int mRetryMax = 5;
    /**
     * Network id of the camera access point configuration created by the connect task, or -1 when
     * there is none; it is removed once the camera confirms the Wi-Fi change.
     */
    private int mRemoveNetId = -1;
    /**
     * Delay in milliseconds before the onError retries; discovery retries use 1500 ms instead.
     */
    private int mDelayInt = 300;
    /**
     * Schedules the delayed retry Runnables used by onError and onDiscoverReponse.
     */
    Handler mHandler = new Handler();
    private String mCamAddr = "";
    /**
     * Device description URL from discovery, stored so step 3 retries can request the same device
     * info again.
     */
    private String mCamDevURL = "";
    /**
     * Callback registered by setUseNetworkWifi(true); it is kept after unregistering, so a later
     * release attempt lands in the catch in resetDefaultNetwork.
     */
    private ConnectivityManager.NetworkCallback mCallback = null;
    private ConnectivityManager mConnectivityManager = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThis = this;
        // The client gets the fragment as its proxy, and later requests also pass the fragment so
        // results come back to onStatusChange and onError.
        mCamCtl = new CanonCameraClient(MainActivity.getInstance().getApplicationContext(), this);
    }


    /**
     * Forwards pairing progress and callback codes to the activity's trace log.
     */
    private void traceLog(String str){
        MainActivity.getInstance().appTraceLog(str);
    }
    /**
     * 画面生成
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The container width is captured here because onCreateAnimator slides the view by exactly
        // this distance.
        containerWidth = container.getWidth();
        return inflater.inflate(R.layout.setting_edit_remote_cam_wifi, container, false);
    }

    /**
     * 画面生成完了処理
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //-------------------------------------------------------------------
        // 画面生成完了
        //-------------------------------------------------------------------

        // データ取得
        if (MainActivity.getInstance() != null){
            // Arguments carry the current SSID in "value" and the password in "value1"; a missing
            // SSID becomes an empty string.
            Bundle bundle = getArguments();
            bundle.getString("item");
            String ssid = bundle.getString("value");
            String passwd = bundle.getString("value1");
            if (ssid == null){ssid = "";}


            mBack  = (Button) view.findViewById(R.id.btn_back);
            mApply  = (Button) view.findViewById(R.id.btn_remote_cam_apply);
            mEdtSSID = (EditText) view.findViewById(R.id.edt_remote_cam_ssid_value);
            mEdtPasswd = (EditText) view.findViewById(R.id.edt_remote_cam_passwd_value);
            // The class-text flag combined with the password variation masks the typed characters.
            mEdtPasswd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );

            mEdtSSID.setText(ssid);
            mEdtPasswd.setText(passwd);

            // Every edit re-runs enableButton, so Save and Apply follow the validity of both
            // fields as the user types.
            mEdtSSID.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable edt) {
                    enableButton();
                }
            });
            mEdtPasswd.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable edt) {
                    enableButton();
                }
            });
            mApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 無線LANチェック
                    if (!WiFiContoroller.isWiFiEnable(MainActivity.getInstance())){
                        // WiFi無効
                        MainActivity.getInstance().showMessage(
                                MainActivity.getInstance().getString(R.string.msg_err_wifi_disable),
                                MainActivity.getInstance().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                                        // Opens the system Wi-Fi settings; pairing is not started,
                                        // so the user presses Apply again after enabling Wi-Fi.
                                        startActivityForResult(intent, 1);
                                    }
                        },
                                MainActivity.getInstance().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        // 何もしない
                                    }
                        });
                        return;
                    }
                    // GPSが無効
                    if (!WiFiContoroller.isGPSEnable(MainActivity.getInstance())){
                        // GPS無効
                        MainActivity.getInstance().showMessage(
                                MainActivity.getInstance().getString(R.string.msg_err_gps_disable),
                                MainActivity.getInstance().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 1);
                                }
                                },
                                MainActivity.getInstance().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        // 何もしない
                                    }
                                });
                        return;
                    }
                    // MM100のAP接続＆ペアリング
                    mPairing = true;
                    enableButton();
                    MainActivity.getInstance().waitStart();
                    // Control continues in onPostExecute on the UI thread with the connect result.
                    new MM100ConnectTask().execute(CAMERA_AP_SSID, CAMERA_AP_PASSWD);
                }
            });

            mSave = (Button) view.findViewById(R.id.btn_save);
            mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // データ保存して前画面を更新
                    saveData();
                }
            });

            // This is the same btn_back view as mBack. Closing releases any Wi-Fi binding before
            // the popup is removed, so later traffic uses the normal default network.
            Button btnClose = (Button) view.findViewById(R.id.btn_back);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // マルチネットワーク用を無効にする
                    setUseNetworkWifi(false);
                    MainActivity.getInstance().popPopupFragment();
                }
            });

        }
        enableButton();
    }

    /**
     * 画面作成時のアニメーション
     * @param transit
     * @param enter
     * @param nextAnim
     * @return
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                // Fragmentを右から左へスライドして表示する
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
            } else {
                // Fragmentを右から左へスライドして隠す
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
            }
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                // Fragmentを左から右へスライドして表示する
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
            } else {
                // Fragmentを左から右へスライドして隠す
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }


    @Override
    public void onPause() {
        super.onPause();
        //-----------------------------------------------
        // キーボードを閉じる
        //-----------------------------------------------
        InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields are hidden from the keyboard because either one may have focus when the
        // fragment pauses.
        inputMethodManager.hideSoftInputFromWindow(mEdtSSID.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(mEdtPasswd.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only true after the user confirmed the pairing-OK message and was sent to tethering
        // settings; mLastChk is cleared first so a later resume does not run this again.
        if (mPairing && mLastChk){
            // マルチネットワーク用を無効にする
            setUseNetworkWifi(false);
            traceLog("Resume:テザリング設定からの復帰");
            mLastChk = false;
            MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_last_chk),
                    "OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Step 5 makes a successful discovery take the saving branch of
                            // onDiscoverReponse rather than the device-info branch used in step 2.
                            mPairingStep = 5;
                            // 状態：カメラの探索
                            traceLog("カメラの探索開始...");
                            MainActivity.getInstance().waitStart();
                            mRetryCnt = 0;
                            mDicover = new CanonCameraDisconver(MainActivity.getInstance().getApplicationContext(), mThis);
                            mDicover.execute();
                        }
                    }, null, null);
        }
    }
    /**
     * データの保存
     */
    private void saveData(){
        MainActivity mainActivity = MainActivity.getInstance();
        // The values are saved only when setRemoteCamWiFi returns 0. In that case the list screen
        // shows the values read back from the settings, and the popup closes. On any other result
        // the screen stays open without a message.
        if (mainActivity.mSetting.setRemoteCamWiFi(
                mEdtSSID.getText().toString(), mEdtPasswd.getText().toString()) == 0){
            // データを保存して画面を更新する
            mainActivity.updateSettingList(mainActivity.mSetting.getRemoteCamSSID(), mainActivity.mSetting.getRemoteCamPasswd());
            // マルチネットワーク用を無効にする
            setUseNetworkWifi(false);
            mainActivity.popPopupFragment();
        }
    }

    /**
     * ボタンの表示制御
     */
    void enableButton(){
        // 忙しくないか判断
        boolean enableFlg = (mPairing)? false: true;

        // APのSSIDチェック:1byte以上32Byte以下、半角英数字と-_のみ
        String inputStr = mEdtSSID.getText().toString();
        try {
            // The pattern check runs only when the length is in range; both patterns accept ASCII
            // only, so for a passing value the byte count equals the character count.
            byte[] strBytes = inputStr.getBytes("UTF-8");
            if (strBytes.length < 1 || strBytes.length > 32) {
                enableFlg = false;
            }
            else if (!inputStr.matches("^[0-9a-zA-Z-_]+$")) {
                enableFlg = false;
            }
        } catch (UnsupportedEncodingException e) {
            enableFlg = false;
        }

        // APのPASSWORDチェック:8byte以上63Byte以下、半角英数字＋記号
        inputStr = mEdtPasswd.getText().toString();
        try {
            byte[] strBytes = inputStr.getBytes("UTF-8");
            if (strBytes.length < 8 || strBytes.length > 63) {
                enableFlg = false;
            }
            else if (!inputStr.matches("^[\\x20-\\x7e]+$")) {
                enableFlg = false;
            }
        } catch (UnsupportedEncodingException e) {
            enableFlg = false;
        }

        // 有効無効設定
        mSave.setEnabled(enableFlg);
        // Back ignores input validity and is blocked only while pairing runs.
        mBack.setEnabled(!mPairing);
        mApply.setEnabled(enableFlg);
    }

    /**
     * MM100接続タスク
     */
    class MM100ConnectTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Runs on a worker thread. A negative result from connectCamera is an error code for
         * onPostExecute, and a positive one is the camera network's id plus 1: that configuration
         * is removed later.
         */
        protected Integer doInBackground(String ... params) {
            // Step 1 is set on the worker thread before the blocking connect call.
            mPairingStep  = 1;
            // 状態：MM100のAPに接続(ペアリング)
            int iResult = WiFiContoroller.connectCamera(params[0], params[1]);
            if (iResult < 0 ){
                return new Integer(iResult);
            }
            // ネットワークにつないだ
            if (iResult > 0)
                mRemoveNetId = iResult - 1;

            return new Integer(0);
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // 結果判定
            if (isCancelled())
                return;
            // 実行結果処理
            int iResult = result.intValue();
            if (iResult == 0) {
                // 2000msec待つ
                try {Thread.sleep(2000);} catch ( InterruptedException e ) {}
                // Step 2 makes a successful discovery bind Wi-Fi and request the device info.
                mPairingStep = 2;
                // The counter is reset so discovery on the camera network gets its full 5
                // attempts.
                mRetryCnt = 0;
                // 状態：カメラの探索
                mDicover = new CanonCameraDisconver(MainActivity.getInstance().getApplicationContext(), mThis);
                mDicover.execute();
            }
            else {
                // エラーを表示
                String msg = "";
                // Codes -1 to -4 from the connect call get specific messages; any other negative
                // code falls back to the generic Wi-Fi error.
                switch (iResult){
                    case -1: msg = MainActivity.getInstance().getString(R.string.msg_pairing_wifi_error); break;
                    case -2: msg = MainActivity.getInstance().getString(R.string.msg_pairing_wifi_not_enable); break;
                    case -3: msg = MainActivity.getInstance().getString(R.string.msg_pairing_wifi_edit_addr); break;
                    case -4: msg = MainActivity.getInstance().getString(R.string.msg_pairing_camera_ap_not_connect); break;
                    default: msg = MainActivity.getInstance().getString(R.string.msg_pairing_wifi_error); break;
                }
                MainActivity.getInstance().showMessage(msg, "OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                }, null, null);
                // The run ends here: the busy flag is cleared, buttons are re-enabled from the
                // current input and the wait display is hidden.
                mPairing = false;
                enableButton();
                MainActivity.getInstance().waitStop();
            }
        }
    }

    /**
     * カメラネットワーク情報の設定のコールバック
     * @param status
     */
    @Override
    public void onStatusChange(ExternalCameraStatus status) {
        traceLog(String.format("MM100 Client:onStatusChange status=%s step=%d", status.toString(), mPairingStep));
        // The camera accepted the new SSID and password. Step 6 makes any onError retry repeat
        // wifiDisconnect rather than the config request.
        if (status == ExternalCameraStatus.wifichanged) {
            // WiFiの設定ができた
            mPairingStep = 6;
            mRetryCnt = 0;
            // コマンド送信のソケットを閉じる
            mCamCtl.wifiDisconnect();
            // WiFi設定を削除する
            if (mRemoveNetId >= 0) {
                // Removes the access point configuration the connect task added, so the phone does
                // not keep the camera network saved.
                WiFiContoroller.removeConfig(mRemoveNetId);
                mRemoveNetId = -1;
            }
        }
        else if (status == ExternalCameraStatus.wifidisconnect) {
            // Shown once the command socket has closed. Confirming it arms mLastChk and opens
            // tethering settings, and onResume continues from there.
            MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_ok),
                    "OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            mLastChk = true;
                            WiFiContoroller.callTetherSettings();
                        }
            }, null, null);
        }
        else if (status == ExternalCameraStatus.success) {
            // カメラのUUIDを取得
            String uuid = mCamCtl.getUUID();
            mUUID = uuid;
            mPairingStep = 7;
            mRetryCnt = 0;
            // カメラのwi-fi設定
            String ssid = mEdtSSID.getText().toString();
            String passwd = mEdtPasswd.getText().toString();
            mCamCtl.setWiFiAPConfig(uuid, ssid, passwd, this);
        }
    }
    /**
     * カメラネットワーク情報の設定のエラー
     * @param err
     */
    @Override
    public void onError(int err) {
        traceLog(String.format("MM100 Client:onError code=%d step=%d", err, mPairingStep));
        // Step 3 error: the device info request failed. With the counter at 0, errors 1 to 4 each
        // schedule a new request after 300 ms using the stored URL, and the fifth error shows the
        // not-found message.
        if (mPairingStep == 3) {
            // デバイス情報取得に失敗、リトライする or ペアリングエラー
            mRetryCnt++;
            if (mRetryCnt < mRetryMax) {
                // リトライ
                mHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        mCamCtl.getDeviceInfoXml(mCamDevURL, mThis);
                    }
                }, mDelayInt);
                return;
            }
            else {
                // ペアリング失敗
                MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_not_found),
                        "OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null, null);
            }
        }
        else if (mPairingStep == 6){
            // Step 6 error: closing the command socket failed, and it is retried the same way up
            // to the limit.
            if ((++mRetryCnt) < mRetryMax) {
                mHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        mCamCtl.wifiDisconnect();
                    }
                }, mDelayInt);
                return;
            }
            else {
                // ペアリング失敗
                MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_wifi_config_error),
                        "OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null, null);
            }
        }
        else {
            // Any other step, in practice step 7, retries setWiFiAPConfig with the saved UUID and
            // the fields' current text.
            if ((++mRetryCnt) < mRetryMax){
                // カメラ設定にリトライする
                mHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        mCamCtl.setWiFiAPConfig(mUUID,
                                mEdtSSID.getText().toString(), mEdtPasswd.getText().toString(), mThis);
                    }
                }, mDelayInt);
                return;
            }
            else {
                // 接続失敗
                MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_wifi_config_error),
                        "OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null, null);
            }
        }
        // Reached only once the retries of a step run out; this releases the Wi-Fi binding of
        // step 2, clears the busy state, enables the buttons again and hides the wait display.
        setUseNetworkWifi(false);
        mPairing = false;
        enableButton();
        MainActivity.getInstance().waitStop();
    }

    public void resetDefaultNetwork(){
        // Clears the process-wide binding set by WifiCallback, so sockets again follow the system
        // default network.
        if (ConnectivityManager.getProcessDefaultNetwork() != null){
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        if (null != mCallback){
            try {
                // ConnectivityManager throws IllegalArgumentException for a callback that is not
                // registered, for example on a second release; it is logged and ignored.
                mConnectivityManager.unregisterNetworkCallback(mCallback);
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
    }
    public int setUseNetworkWifi(boolean use){
        // The manager is stored in a field because resetDefaultNetwork needs it to unregister the
        // callback.
        mConnectivityManager = (ConnectivityManager)MainActivity.getInstance().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 解除の場合
        if (!use){
            // Releasing always returns 0, whether or not anything was bound.
            resetDefaultNetwork();
            return 0;
        }
        //---------------------------------------------
        // 以下、有効にする
        //---------------------------------------------

        NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Binding is requested only when a Wi-Fi NetworkInfo exists and reports available;
        // otherwise -2 is returned and no callback is registered.
        if (netInfo != null){
            if (netInfo.isAvailable()){
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest req = builder.build();
                mCallback = new WifiCallback();
                // The request is asynchronous: the process is bound only when onAvailable runs,
                // not when this method returns.
                mConnectivityManager.requestNetwork(req, mCallback);
            }
            else {
                return -2;
            }
        }
        else {
            return -2;
        }
        return 0;

    }
    // -----------------------------------
// WiFi有効時のネットワーク選択
    class WifiCallback extends ConnectivityManager.NetworkCallback {
        @Override public void onAvailable(Network network) {
            super.onAvailable(network);
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
        @Override public void onLost(Network network) {
            // Losing the network does not clear the binding; only resetDefaultNetwork does.
            super.onLost(network);
        }
    }


    /**
     * カメラ発見処理
     * @param code
     * @param address
     * @param devURL
     */
    @Override
    public void onDiscoverReponse(int code, String address, String devURL) {
        traceLog(String.format("MM100 Dicovery:response code=%d step=%d address=%s url=%s retry=%d", code, mPairingStep, address, devURL, mRetryCnt));

        if (code == 0){
            // 成功
            if (mPairingStep == 2) {
                // Wi-Fi binding is requested once the camera is found on its own network, before
                // the device info request that uses the discovered URL.
                setUseNetworkWifi(true);
                // 状態：カメラ設定取得中
                mCamAddr = address;
                mCamDevURL = devURL;

                mPairingStep = 3;
                mRetryCnt = 0;
                mCamCtl.getDeviceInfoXml(devURL, this);
            }
            else {
                // A success at any step other than 2, normally step 5 after tethering, saves the
                // values and closes the popup when saving succeeds. The busy flag is cleared only
                // when the success message is confirmed.
                saveData();
                MainActivity.getInstance().showMessage(
                        MainActivity.getInstance().getString(R.string.msg_pairing_success),
                        "OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                mPairing = false;
                                enableButton();
                            }
                        }, null, null);
                MainActivity.getInstance().waitStop();
            }
        }
        else {
            // A discovery failure on the camera network is retried every 1500 ms. With the counter
            // at 0, failures 1 to 4 start a new discovery task, and the fifth ends pairing with
            // the not-found message.
            if (mPairingStep == 2){
                // カメラの発見処理のリトライ
                if ((++mRetryCnt) < mRetryMax){
                    // リトライ
                    mHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            mDicover = new CanonCameraDisconver(MainActivity.getInstance().getApplicationContext(), mThis);
                            mDicover.execute();
                        }
                    }, 1500);
                }
                else {
                    // リトライオーバー
                    MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_not_found),
                            "OK", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                }
                            }, null, null);
                    mPairing = false;
                    enableButton();
                    MainActivity.getInstance().waitStop();
                }
            }
            // カメラの発見処理のリトライ
            else {
                // カメラの発見処理のリトライ
                if ((++mRetryCnt) < mRetryMax){
                    // リトライ
                    mHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            mDicover = new CanonCameraDisconver(MainActivity.getInstance().getApplicationContext(), mThis);
                            mDicover.execute();
                        }
                    }, 1500);
                }
                else {
                    // リトライオーバー
                    MainActivity.getInstance().showMessage(MainActivity.getInstance().getString(R.string.msg_pairing_not_found_retry),
                            MainActivity.getInstance().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Yes resets the counter, which gives another full round of 5
                                    // attempts, and shows the wait display again.
                                    mRetryCnt = 0;
                                    mDicover = new CanonCameraDisconver(MainActivity.getInstance().getApplicationContext(), mThis);
                                    mDicover.execute();
                                    MainActivity.getInstance().waitStart();
                                }
                            },
                            MainActivity.getInstance().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // ペアリングを中止する
                                    mPairing = false;
                                    enableButton();
                                    MainActivity.getInstance().waitStop();
                                }
                            });
                    // The wait display is hidden while the retry question is on screen; mPairing
                    // stays true until the user chooses.
                    MainActivity.getInstance().waitStop();
                }
            }
        }
    }

    // 未使用
    @Override
    public void onFrameData(byte[] frameData, int frameSize) {
    }
    /**
     * These PopupFragmentImp callbacks are left empty, so calls to them change nothing on this
     * screen.
     */
    @Override
    public void updateData() {
    }
    @Override
    public void updateToRecyclerView(int position, String str) {
    }
    @Override
    public void updateToRecyclerView(int position, String title, String str) {
    }
}
