package jp.co.zensavia.stc.ml;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import jp.co.zensavia.stc.sdk.StcCameraActivity;
import jp.co.zensavia.stc.sdk.camera.DeviceCanonMM100Checker;
import jp.co.zensavia.stc.sdk.camera.DeviceCheckerBase;
import jp.co.zensavia.stc.sdk.camera.DeviceUVCChecker;
import jp.co.zensavia.stc.sdk.cmhd.service.CommPostService;
import jp.co.zensavia.stc.sdk.cmhd.service.DeviceAvailableInfo;
import jp.co.zensavia.stc.sdk.cmhd.service.ZRMSLicenseRegister;

/**
 * The live screen. It keeps the settings (AppSetting), opens the popups on R.id.activity_main and
 * keeps them on a stack, runs the live session and the file transfer, and joins the licence flow
 * and CommPostService to the core.
 */
public class MainActivity extends StcCameraActivity implements StcFragmentProxy {

    private static MainActivity mThis = null;
    private static final Locale mLocaleRule = new Locale("en", "US");

    /** onActivityResult request codes; 1 is taken by the Doze and tethering screens. */
    private static final int REQUEST_FILE = 2;
    private static final int REQUEST_CAMERA = 3;

    /** Setting ids that are also the core's StcCameraActivity.STC_CONFIG_* keys. */
    private static final String[] CORE_KEYS = { STC_CONFIG_CAM_NAME, STC_CONFIG_CAM_AUTH,
            STC_CONFIG_CAM_CH, STC_CONFIG_VIDEO_RESO, STC_CONFIG_VIDEO_STANDARD };
    /** Chosen camera: 0 outer, 1 inner (DeviceCheckerBase.CameraDeviceInfo.CAMERA_FACE_*), 2 Wi-Fi. */
    private static final String KEY_CAMERA = "CameraSelect";
    /** Encoder values in Renderer.setEncoderConfig's configId order (index + 1). */
    private static final String[] ENCODER_ITEMS = { "BrKeyInt", "BrLockInt", "KeyAuto", "KeyInt" };
    /** CameraImplBase's defaults in the editors' units: s, 100 ms, manual, s. */
    private static final int[] ENCODER_DEFAULTS = { 7, 10, 0, 10 };

    /** The core numbers registered files 1, 2, 3 ... for the life of the process. */
    private static int mFileNo = 0;
    /** Files not yet registered carry -1, -2, ... */
    private static int mQueueNo = 0;

    public AppSetting mSetting = null;
    /** Id of the last tapped setting row: updateSettingList rewrites that row. */
    public String mEditSettingItem = "";
    public int mDozeItemPos = 0;
    /** Folder of the core's trace log (and of the service's logs), listed by the Log row. */
    public String mLogDir = Environment.getExternalStorageDirectory().getPath() + "/MyReportsZA/";
    public SettingEncoderItemFragment settingEncoderItemFragment = null;

    private LogListAdapter mLogListAdapter = null;
    private AddressListAdapter mAddressListAdapter = null;
    private TransferFileListAdapter mTransferFileListAdapter = null;
    private SettingListAdapter mSettingListAdapter = null;
    private SettingEncoderListAdapter mEncoderSettingListAdapter = null;

    /** The open popups, bottom first. */
    private ArrayList<FragmentBase> mPopups = new ArrayList<>();
    private ProgressBar mProgress = null;
    private boolean mBackkeyLock = false;
    private String mPrevProductKey = "";
    /** Files whose cancel was still running: they get no more progress. */
    private HashSet<Integer> mRemoveFiles = new HashSet<>();
    private Uri mCaptureUri = null;
    /** Destination preset by the service's GetConnectInfo, used by Start instead of the address list. */
    private String mPresetAddr = null;
    private int mPresetPort = 0;
    /** The preset's command values for the core: its FrameType alone (GetConnectInfo carries no other). */
    private Bundle mPresetValues = null;
    /** True between onResume and onPause: the service is told when the app is in front. */
    private boolean mActive = false;
    private boolean mRestart = false;
    private AppBackView mAppBackView = null;
    private CommPostService mService = null;

    public static MainActivity getInstance() {
        return mThis;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A local binder: the service runs in this process.
            if (binder instanceof CommPostService.CommPostServiceBinder) {
                mService = ((CommPostService.CommPostServiceBinder) binder).getService();
                updateServiceSetting();
                updateServiceDevice();
                if (mActive) {
                    mService.setAppActivate(true);
                }
                closeLockView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /** Commands of the CommPost server, sent by CommPostService while the app is bound. */
    private BroadcastReceiver mStcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("Command");
            if ("Start".equals(command)) {
                startSession(intent.getStringExtra("Address"), intent.getIntExtra("Port", 0), false, intent.getExtras());
            } else if ("Stop".equals(command)) {
                doLiveStop();
            } else if ("GetConnectInfo".equals(command)) {
                mPresetAddr = intent.getStringExtra("Address");
                mPresetPort = intent.getIntExtra("Port", 0);
                mPresetValues = new Bundle();
                mPresetValues.putInt("FrameType", intent.getIntExtra("FrameType", 0));
                if (mService != null) {
                    mService.resetUpdateIntent();
                }
            }
        }
    };

    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_live_start) {
                // ライブ開始
                clickLiveStart();
            } else if (id == R.id.btn_live_stop) {
                // ライブ停止
                doLiveStop();
            } else if (id == R.id.btn_setting) {
                // 設定一覧
                openSettingList();
            } else if (id == R.id.btn_address) {
                // 送信先一覧
                openAddressList();
            } else if (id == R.id.btn_transfer) {
                // ファイル転送一覧
                openPopup(new TransferItemFragment());
            } else if (id == R.id.btn_camera) {
                // カメラ選択
                openPopup(new CameraSelectorFragment());
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        // Fragments restored by super.onCreate register themselves through getInstance.
        mThis = this;
        super.onCreate(bundle);
        setLicenseRegister(new ZRMSLicenseRegister(getPackageName()));

        mSetting = new AppSetting();
        mSetting.loadSetting();
        mLogListAdapter = new LogListAdapter(this);
        mAddressListAdapter = new AddressListAdapter(this);
        mTransferFileListAdapter = new TransferFileListAdapter();
        mSettingListAdapter = new SettingListAdapter(this);
        mEncoderSettingListAdapter = new SettingEncoderListAdapter(this);

        // Saved settings the camera takes before it starts; the encoder and capture values follow
        // in onCameraDeviceReady.
        applyCoreSetting();
        if (!mSetting.getSettingString("Encoder").isEmpty()) {
            applySetting("Encoder");
        }
        applyDeviceChecker();

        setContentView(R.layout.activity_main);
        addPreview(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // addPreview puts the camera view over the layout; the controls go back on top of it.
        findViewById(R.id.activity_main).bringToFront();
        for (int id : new int[] { R.id.btn_live_start, R.id.btn_live_stop, R.id.btn_setting,
                R.id.btn_address, R.id.btn_transfer, R.id.btn_camera }) {
            findViewById(id).setOnClickListener(mClick);
        }
        enableControll();

        Intent service = new Intent(this, CommPostService.class);
        startService(service);
        bindService(service, mConnection, BIND_AUTO_CREATE);
        registerReceiver(mStcReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".STC_BROADCAST"));
        handleIntent(getIntent());

        // Closed network with no server address yet: the address editor comes first.
        if (mSetting.getClosedNetFlg() == 1 && !mSetting.getCommPostAddr().hasValidData()) {
            SettingEditCommPostAddrFragment fragment = new SettingEditCommPostAddrFragment();
            Bundle args = new Bundle();
            args.putString("item", "CommPostAddr");
            args.putString("value", mSetting.getCommPostAddr().toString());
            fragment.setArguments(args);
            fragment.setFirstSet();
            openPopup(fragment);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CommPostService loads only a settings file that exists: the first start writes it (again
        // once storage is granted), before the service's start command reads it.
        if (!new File(mSetting.mConfFilePath).exists()) {
            mSetting.saveSetting();
        }
        if (mAppBackView != null) {
            mAppBackView.close();
        }
        mActive = true;
        if (mService != null) {
            mService.setAppActivate(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StcCameraActivity.onPause stops the preview.
        mActive = false;
        if (mService != null) {
            mService.setAppDeviceStaus(false);
            mService.setAppActivate(false);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mStcReceiver);
        unbindService(mConnection);
        logStop();
        super.onDestroy();
    }

    /**
     * Called with 0 once every permission is granted (in super.onCreate when they already are):
     * only then can the log folder be made and the core's trace log start there.
     */
    @Override
    protected void onGrantResponse(int status) {
        if (status == 0) {
            new File(mLogDir).mkdirs();
            logStart(mLogDir);
        }
    }

    @Override
    public void onBackPressed() {
        if (mBackkeyLock) {
            return;
        }
        if (mPopups.isEmpty()) {
            super.onBackPressed();
            return;
        }
        FragmentBase top = mPopups.get(mPopups.size() - 1);
        if (top instanceof LicenseFragment) {
            ((LicenseFragment) top).popFragment();
        } else if (top instanceof SettingEditCommPostAddrFragment) {
            // The editor's own Back: opened first (closed network, no server yet) it ends the app.
            top.getView().findViewById(R.id.btn_back).performClick();
        } else {
            popPopupFragment();
        }
    }

    /**
     * A screen started in a task of its own (the tethering, Wi-Fi and location settings of the
     * remote camera pairing) has no way back here: the floating AppBackView brings the app back,
     * and onResume closes it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        showAppBackView(intent);
    }

    /** The pairing screen opens the Wi-Fi and location settings from the fragment. */
    @Override
    public void startActivityFromFragment(android.app.Fragment fragment, Intent intent, int requestCode, Bundle options) {
        super.startActivityFromFragment(fragment, intent, requestCode, options);
        showAppBackView(intent);
    }

    private void showAppBackView(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && Settings.canDrawOverlays(this)) {
            if (mAppBackView == null) {
                mAppBackView = new AppBackView(this);
            }
            mAppBackView.show();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Popups
    //--------------------------------------------------------------------------------------------

    /** Called by every popup when it attaches. */
    public void addFragment(FragmentBase fragment) {
        mPopups.add(fragment);
    }

    /**
     * Removes the top popup from the stack at once (callers pop twice in a row) and refreshes the
     * one below, which gets no onResume.
     */
    public void popPopupFragment() {
        if (mPopups.isEmpty()) {
            return;
        }
        FragmentBase top = mPopups.remove(mPopups.size() - 1);
        FragmentTransaction tra = getFragmentManager().beginTransaction();
        tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        tra.remove(top);
        tra.commit();
        if (!mPopups.isEmpty()) {
            ((PopupFragmentImp) mPopups.get(mPopups.size() - 1)).updateData();
        }
    }

    /** Closes every popup: back to the live screen. */
    public void popToLiveFragment() {
        FragmentTransaction tra = getFragmentManager().beginTransaction();
        tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        for (FragmentBase fragment : mPopups) {
            tra.remove(fragment);
        }
        mPopups.clear();
        tra.commit();
    }

    /** Opens a top-level popup the way the list adapters open theirs. */
    private void openPopup(FragmentBase fragment) {
        FragmentTransaction tra = getFragmentManager().beginTransaction();
        tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        tra.add(R.id.activity_main, fragment);
        tra.commit();
    }

    /** The topmost open popup of the class, or null. */
    private <T extends FragmentBase> T findPopup(Class<T> cls) {
        for (int i = mPopups.size() - 1; i >= 0; i--) {
            if (cls.isInstance(mPopups.get(i))) {
                return cls.cast(mPopups.get(i));
            }
        }
        return null;
    }

    /** A dialog; the negative button only with a label. */
    public void showMessage(String msg, String posLabel, DialogInterface.OnClickListener posListener,
                            String negLabel, DialogInterface.OnClickListener negListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(posLabel, posListener);
        if (negLabel != null) {
            builder.setNegativeButton(negLabel, negListener);
        }
        builder.show();
    }

    /** The bar that waitStart and waitStop show and hide; null for none. */
    public void setProgress(ProgressBar bar) {
        mProgress = bar;
    }

    public void waitStart() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void waitStop() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    /** While true, Back does nothing (a licence request is running). */
    public void setBackkeyLock(boolean lock) {
        mBackkeyLock = lock;
    }

    @Override
    public LogListAdapter getLogListAdapter() {
        return mLogListAdapter;
    }

    @Override
    public AddressListAdapter getAddressListAdapter() {
        return mAddressListAdapter;
    }

    @Override
    public TransferFileListAdapter getTransferFileListAdapter() {
        return mTransferFileListAdapter;
    }

    @Override
    public SettingListAdapter getSettingListAdapter() {
        return mSettingListAdapter;
    }

    @Override
    public SettingEncoderListAdapter getEncoderSettingListAdapter() {
        return mEncoderSettingListAdapter;
    }

    //--------------------------------------------------------------------------------------------
    // Settings
    //--------------------------------------------------------------------------------------------

    /** Fills SettingContent from AppSetting, one row per id SettingListAdapter routes, and opens it. */
    private void openSettingList() {
        AppSetting.CommPostAddrInfo addr = mSetting.getCommPostAddr();
        updateDozeSetting();
        SettingContent.clear();
        SettingContent.addItem(new SettingContent.SettingItem("License", getString(R.string.setting_license), mSetting.getSettingString("productKey"), false));
        addTextItem(STC_CONFIG_CAM_NAME, R.string.setting_cam_name);
        addTextItem(STC_CONFIG_CAM_CH, R.string.setting_cam_ch);
        addTextItem(STC_CONFIG_CAM_AUTH, R.string.setting_cam_auth);
        addSwitchItem(STC_CONFIG_VIDEO_RESO, getString(R.string.setting_video_reso), "1920x1080", "1920x1080", "1280x720", "1280x720");
        addSwitchItem(STC_CONFIG_VIDEO_STANDARD, getString(R.string.setting_video_standard), "NTSC", "NTSC", "PAL", "PAL");
        addLabelItem("Log", getString(R.string.setting_log), "");
        SettingContent.addItem(new SettingContent.SettingItem("Doze", getString(R.string.setting_doze),
                getString(mSetting.mDisableDoze ? R.string.label_disable : R.string.label_enable), false));
        addSwitchItem("AutoSelector", getString(R.string.setting_auto_selector), "1", getString(R.string.btn_auto), "0", getString(R.string.btn_manual));
        addSwitchItem("CameraAPI", getString(R.string.setting_camera_api), "1", "Camera", "2", "Camera2");
        addSwitchItem("Encoder", getString(R.string.setting_encoder), "AVC", "H.264", "HEVC", "H.265");
        SettingContent.addItem(new SettingContent.SettingItem("RemoteCam", getString(R.string.setting_remote_cam),
                mSetting.getRemoteCamSSID(), mSetting.getRemoteCamPasswd(), false));
        addLabelItem("AVCEncodeCfg", getString(R.string.setting_avc_encoder), "H.264");
        addLabelItem("HEVCEncodeCfg", getString(R.string.setting_hevc_encoder), "H.265");
        SettingContent.addItem(new SettingContent.SettingItem("CommPostAddr", getString(R.string.setting_commpost_addr),
                getItemValue(addr.hasValidData() ? getString(R.string.setting_value) : ""), addr.toString(), false));
        SettingContent.addItem(new SettingContent.SettingItem("LibLicense", getString(R.string.setting_lib_license), "", false));
        mDozeItemPos = SettingContent.getItemPosition("Doze");
        openPopup(new SettingItemFragment());
    }

    private void addTextItem(String id, int title) {
        SettingContent.addItem(new SettingContent.SettingItem(id, getString(title), mSetting.getSettingString(id), false));
    }

    /** A two-choice row: the value shown is the label of the stored code. */
    private void addSwitchItem(String id, String title, String code1, String label1, String code2, String label2) {
        String code = mSetting.getSettingString(id);
        String value = code.equals(code1) ? label1 : code.equals(code2) ? label2 : "";
        SettingContent.addItem(new SettingContent.SettingItem(id, title, value, code1, label1, code2, label2, false));
    }

    /** A row that opens a screen and shows no value; the value is the screen's title. */
    private void addLabelItem(String id, String title, String value) {
        SettingContent.SettingItem item = new SettingContent.SettingItem(id, title, value, false);
        item.labelHide = true;
        SettingContent.addItem(item);
    }

    /** Builds the encoder panel of AVC (1) or HEVC (2): rows 0..3 as SettingEncoderListAdapter reads them, then reset. */
    public void updateEncoderSettingListItem(int type) {
        String prefix = type == 1 ? "AVC" : "HEVC";
        SettingEncoderContent.clear();
        addNumberItem(prefix + "BrLockInt", R.string.setting_encode_br_set_int, mSetting.getEncoderValue(type, "BrLockInt"), 1, 100);
        addNumberItem(prefix + "BrKeyInt", R.string.setting_encode_br_keyset_int, mSetting.getEncoderValue(type, "BrKeyInt"), 1, 60);
        SettingEncoderContent.addItem(new SettingEncoderContent.SettingItem(prefix + "KeyAuto", getString(R.string.setting_encode_key_auto),
                getString(mSetting.getEncoderValue(type, "KeyAuto") == 1 ? R.string.btn_auto : R.string.btn_manual),
                "1", getString(R.string.btn_auto), "0", getString(R.string.btn_manual), false));
        addNumberItem(prefix + "KeyInt", R.string.setting_encode_key_int, mSetting.getEncoderValue(type, "KeyInt"), 1, 60);
        SettingEncoderContent.addItem(new SettingEncoderContent.SettingItem(prefix + "EncoderReset", getString(R.string.setting_encoder_reset), "", false));
    }

    /** A number row: value1 and value2 are the picker's bounds. */
    private void addNumberItem(String id, int title, int value, int min, int max) {
        SettingEncoderContent.addItem(new SettingEncoderContent.SettingItem(id, getString(title),
                String.format(mLocaleRule, "%d", value), String.format(mLocaleRule, "%d", min), "",
                String.format(mLocaleRule, "%d", max), "", false));
    }

    /** Rewrites the row being edited (mEditSettingItem), in the open encoder panel or the main list. */
    public void updateSettingList(String value) {
        updateSettingList(value, null);
    }

    /** Same, also replacing the row's value1 when value1 is not null. */
    public void updateSettingList(String value, String value1) {
        int pos = SettingEncoderContent.getItemPosition(mEditSettingItem);
        if (pos >= 0 && settingEncoderItemFragment != null) {
            settingEncoderItemFragment.updateToRecyclerView(pos, value);
            return;
        }
        SettingItemFragment list = findPopup(SettingItemFragment.class);
        pos = SettingContent.getItemPosition(mEditSettingItem);
        if (list == null || pos < 0) {
            return;
        }
        if (value1 == null) {
            list.updateToRecyclerView(pos, value);
        } else {
            list.updateToRecyclerView(pos, value, value1);
        }
    }

    /** The text a row shows for a value: the value itself (an empty one shows setting_novalue). */
    public String getItemValue(String value) {
        return value;
    }

    /** Reads whether the app is exempt from battery optimisation (cf. CommPostService.isIgnoreDoze). */
    public void updateDozeSetting() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mSetting.mDisableDoze = pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** Opens the system's battery optimisation screen (cf. CommPostService.changeDozeMode). */
    public void changeDozeMode() {
        Intent intent = new Intent();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(intent, 1);
    }

    /** Applies a saved setting where it belongs. */
    private void applySetting(String key) {
        if (Arrays.asList(CORE_KEYS).contains(key)) {
            applyCoreSetting();
            if (key.equals(STC_CONFIG_VIDEO_RESO) || key.equals(STC_CONFIG_VIDEO_STANDARD)) {
                applyCaptureConfig();
            }
            updateServiceSetting();
        } else if (key.equals("Encoder")) {
            setEncodeType(DeviceCheckerBase.DeviceSupportEncodeType.valueOf(mSetting.getSettingString(key)));
        } else if (key.equals("AutoSelector") || key.equals("CameraAPI") || key.equals(KEY_CAMERA)) {
            applyDeviceChecker();
        } else if (key.startsWith("AVC") || key.startsWith("HEVC")) {
            applyEncoderConfig();
        } else if (key.equals("productKey")) {
            updateServiceSetting();
        }
    }

    /** Hands the saved STC_CONFIG_* values and the PAL flag to the core. */
    private void applyCoreSetting() {
        for (String key : CORE_KEYS) {
            if (mSetting.mSetting.has(key)) {
                setSetting(key, mSetting.getSettingString(key));
            }
        }
        if (mSetting.mSetting.has(STC_CONFIG_VIDEO_STANDARD)) {
            setPALSupport(mSetting.getSettingString(STC_CONFIG_VIDEO_STANDARD).equals("PAL") ? 1 : 0);
        }
    }

    /** Resolution, frame rate of the standard and facing of the chosen camera, once it is ready. */
    private void applyCaptureConfig() {
        String reso = mSetting.getSettingString(STC_CONFIG_VIDEO_RESO);
        String standard = mSetting.getSettingString(STC_CONFIG_VIDEO_STANDARD);
        String camera = mSetting.getSettingString(KEY_CAMERA);
        if (reso.isEmpty() && standard.isEmpty() && camera.isEmpty()) {
            return;
        }
        int width = mStcWidth;
        int height = mStcHeight;
        if (!reso.isEmpty()) {
            width = Integer.parseInt(reso.split("x")[0]);
            height = Integer.parseInt(reso.split("x")[1]);
        }
        int rate = standard.isEmpty() ? mCaptureFR : standard.equals("PAL") ? 25 : 30;
        int facing = camera.equals("0") || camera.equals("1") ? Integer.parseInt(camera) : mCameraFace;
        setCaptureConfig(width, height, facing, rate);
    }

    /**
     * The Wi-Fi camera goes through the SDK's checker for it (API 3: ManualDeviceChecker lists only
     * this device's cameras), a chosen camera API through ManualDeviceChecker; null is the
     * automatic checker.
     */
    private DeviceCheckerBase makeDeviceChecker() {
        String api = mSetting.getSettingString("CameraAPI");
        if (mSetting.getSettingString(KEY_CAMERA).equals("2")) {
            return new DeviceCanonMM100Checker(this);
        } else if (!mSetting.getSettingString("AutoSelector").equals("0")) {
            return null;
        }
        ManualDeviceChecker checker = new ManualDeviceChecker(this, this);
        checker.setCameraAPI(api.isEmpty() ? 1 : Integer.parseInt(api));
        return checker;
    }

    /**
     * Before the camera exists the checker is kept for its start. Once the renderer has opened a
     * camera (it has a capture width), ready or not (a Wi-Fi camera that is never found), the
     * camera changes at once; until then the renderer opens the one it was made with.
     */
    private void applyDeviceChecker() {
        if (!isCameraReady() || getCaptureWidth() >= 0) {
            setDeviceChecker(makeDeviceChecker());
        }
    }

    /** The encoder values of both encoders; the camera holds them only once it is ready. */
    private void applyEncoderConfig() {
        if (!isDeviceReady()) {
            return;
        }
        for (int type = 1; type <= 2; type++) {
            for (int i = 0; i < ENCODER_ITEMS.length; i++) {
                setEncoderConfig(type, i + 1, mSetting.getEncoderValue(type, ENCODER_ITEMS[i]));
            }
        }
    }

    @Override
    public void onCameraDeviceReady() {
        super.onCameraDeviceReady();
        // A USB camera reports ready once it is connected: it becomes the source (API 4).
        if (isAttachedDevice(STC_ATTACHED_DEVICE_UVC) && getDeviceChecker().getRecommendCameraAPI() != 4) {
            setDeviceChecker(new DeviceUVCChecker(this));
        }
        applyEncoderConfig();
        applyCaptureConfig();
        updateServiceDevice();
    }

    //--------------------------------------------------------------------------------------------
    // Live session
    //--------------------------------------------------------------------------------------------

    /** AddressContent is rebuilt from AppSetting each time: the list itself adds and removes no rows. */
    private void openAddressList() {
        AddressContent.clear();
        for (int i = 0; i < mSetting.getAddressCount(); i++) {
            AddressContent.addItem(mSetting.getAddressItem(i));
        }
        openPopup(new AddressItemFragment());
    }

    private void clickLiveStart() {
        if (mPresetAddr != null) {
            startSession(mPresetAddr, mPresetPort, false, mPresetValues);
            return;
        }
        AddressContent.AddressItem item = mSetting.getSelectedAddress();
        if (item == null) {
            showMessage(getString(R.string.msg_no_destination), "OK", null, null, null);
            return;
        }
        startSession(item.addr, 0, false, null);
    }

    /**
     * Starts the live session (file false, after pushing the settings to the core, then the values
     * of a server's command when there are any) or the file session. Without a port, an address
     * "host:port" gives its port.
     */
    private int startSession(String addr, int port, boolean file, Bundle remote) {
        int pos = addr.lastIndexOf(':');
        if (port <= 0 && pos > 0 && addr.substring(pos + 1).matches("[0-9]+")) {
            port = Integer.parseInt(addr.substring(pos + 1));
            addr = addr.substring(0, pos);
        }
        if (file) {
            return port > 0 ? fileTransferStartWithPort(addr, port) : fileTransferStart(addr);
        }
        applyCoreSetting();
        if (remote != null) {
            applyRemoteSetting(remote);
        }
        return port > 0 ? liveStartWithPort(addr, port) : liveStart(addr);
    }

    /**
     * The CommPost server's values for this session, over the saved settings: FrameType 1 is PAL,
     * any other NTSC, as the service reads it. The codec also picks the encoder with the service's
     * mapping (2 AVC, 1 HEVC); another value leaves the encoder as it is.
     */
    private void applyRemoteSetting(Bundle values) {
        setPALSupport(values.getInt("FrameType") == 1 ? 1 : 0);
        if (!values.containsKey("Codec")) {
            return;
        }
        setChannel(values.getInt("Channel"));
        setEncryption(values.getInt("Encript"));
        setAudioFrequency(values.getInt("AudioFrequency"));
        setAudioStereo(values.getInt("AudioStereo"));
        setAudioBand(values.getInt("AudioBand"));
        setAutomaticRecording(values.getInt("AutoRecord"));
        setMixingLocalAudio(values.getInt("MixAudio"));
        int codec = values.getInt("Codec");
        setCodec(codec);
        if (codec == 1 || codec == 2) {
            setEncodeType(codec == 2 ? DeviceCheckerBase.DeviceSupportEncodeType.AVC : DeviceCheckerBase.DeviceSupportEncodeType.HEVC);
        }
    }

    public void doLiveStop() {
        liveStop();
    }

    /** True while no session runs. */
    public boolean isStcStopped() {
        return mStcStatus == STC_STATUS_IDLE;
    }

    /** Start while idle, Stop while connecting or connected. */
    public void enableControll() {
        findViewById(R.id.btn_live_start).setEnabled(mStcStatus == STC_STATUS_IDLE);
        findViewById(R.id.btn_live_stop).setEnabled(mStcStatus == STC_STATUS_CONNECTING || mStcStatus == STC_STATUS_CONNECTED);
    }

    /** Shows the state the core reported and tells the service (its codes equal mStcStatus). */
    private void updateLiveStatus(String status) {
        ((TextView) findViewById(R.id.txt_live_status)).setText(status);
        enableControll();
        if (mService != null) {
            mService.setAppLiveStaus(mStcStatus, getBitrate(), getFramerate());
        }
    }

    @Override
    public void onStcLiveConnecting() {
        updateLiveStatus(STC_STATUS_STR_CONNECTING);
    }

    @Override
    public void onStcLiveConnected() {
        updateLiveStatus(STC_STATUS_STR_CONNECTED);
    }

    @Override
    public void onStcLiveDisconnecting() {
        updateLiveStatus(STC_STATUS_STR_DISCONNECTING);
    }

    @Override
    public void onStcLiveDisconnected(int result) {
        updateLiveStatus(STC_STATUS_STR_IDLE);
    }

    //--------------------------------------------------------------------------------------------
    // File transfer
    //--------------------------------------------------------------------------------------------

    /** Picks an existing image (1) or video (2). */
    public void addFile(int type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type == 1 ? "image/*" : "video/*");
        startActivityForResult(intent, REQUEST_FILE);
    }

    /** Takes a photo (1) or records a video (2) with the camera app, into a new media entry. */
    public void addFileFromCamera(int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new SimpleDateFormat("yyyyMMdd_HHmmss", mLocaleRule).format(new Date())
                + (type == 1 ? ".jpg" : ".mp4"));
        mCaptureUri = getContentResolver().insert(type == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(type == 1 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE && requestCode != REQUEST_CAMERA) {
            return;
        }
        if (requestCode == REQUEST_CAMERA && resultCode != RESULT_OK && mCaptureUri != null) {
            // Nothing was recorded into the entry made for it.
            getContentResolver().delete(mCaptureUri, null, null);
        }
        Uri uri = requestCode == REQUEST_CAMERA ? mCaptureUri : data == null ? null : data.getData();
        int no = --mQueueNo;
        String path = resultCode == RESULT_OK && uri != null ? copyToCache(uri, no) : null;
        if (path == null) {
            waitStop();
            return;
        }
        TransferContent.addItem(new TransferContent.TransferItem(no, new File(path).getName(), path, ""));
        TransferItemFragment transfer = findPopup(TransferItemFragment.class);
        if (transfer != null) {
            transfer.addNotify(TransferContent.getItemCount() - 1);
        } else {
            waitStop();
        }
    }

    /**
     * The core takes a file path: a picked or recorded file is copied into the app's cache, under
     * its own name in a folder of its queue number, since picked files may share a name.
     */
    private String copyToCache(Uri uri, int no) {
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(new File(getCacheDir(), String.format(mLocaleRule, "%d", -no)), name);
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /**
     * Registers the files not yet registered and starts sending the list to the selected address.
     * Returns < 0 when it cannot start now (the list then tries again).
     */
    public int startFileTrans(boolean showMsg) {
        if (TransferContent.getItemCount() == 0) {
            return 0;
        }
        if (!isStcStopped()) {
            return -1;
        }
        AddressContent.AddressItem dest = mSetting.getSelectedAddress();
        if (dest == null) {
            return transferError(showMsg, getString(R.string.msg_no_destination));
        }
        for (TransferContent.TransferItem item : TransferContent.ITEMS) {
            if (item.id < 0) {
                if (fileTransferRegist(item.value, item.comm) != 0) {
                    return transferError(showMsg, getString(R.string.msg_file_not_registered) + " " + item.content);
                }
                item.id = ++mFileNo;
                TransferContent.rebuildIdMap();
            }
        }
        int ret = startSession(dest.addr, 0, true, null);
        if (ret < 0) {
            return transferError(showMsg, getString(R.string.msg_transfer_not_started));
        }
        return ret;
    }

    private int transferError(boolean showMsg, String msg) {
        if (showMsg) {
            showMessage(msg, "OK", null, null, null);
        }
        return -1;
    }

    /** A file whose cancel is still running: its progress is no longer shown. */
    public void addRemoveFile(int id) {
        mRemoveFiles.add(id);
    }

    @Override
    public void onStcFileTransferStateChange(int fileNo, int pval) {
        if (mRemoveFiles.contains(fileNo)) {
            if (pval >= 100) {
                mRemoveFiles.remove(fileNo);
            }
            return;
        }
        TransferItemFragment transfer = findPopup(TransferItemFragment.class);
        if (transfer != null) {
            transfer.updateToRecyclerView(fileNo, pval);
        } else if (pval >= 100 && TransferContent.getItem(fileNo) != null) {
            TransferContent.deleteItem(TransferContent.getPosition(TransferContent.getItem(fileNo)));
        }
    }

    //--------------------------------------------------------------------------------------------
    // Licence
    //--------------------------------------------------------------------------------------------

    /** Keeps the key LicenseFragment registers; a refusal puts the previous one back. */
    public void setProductKey(String key) {
        mPrevProductKey = mSetting.getSettingString("productKey");
        mSetting.setSettingString("productKey", key);
    }

    /**
     * The product key (2) is the kept one when there is one: the core holds only the key typed in
     * this run, and Dispose works on the kept key. A key is typed only when none is kept.
     */
    @Override
    public String getAuthValue(int kind) {
        String key = mSetting.getSettingString("productKey");
        return kind == 2 && !key.isEmpty() ? key : super.getAuthValue(kind);
    }

    @Override
    public void onStcReigistStatus(int status, String token) {
        LicenseFragment license = findPopup(LicenseFragment.class);
        if (license != null) {
            license.updateStatus(1, status);
        }
        waitStop();
        if (status < 0) {
            mSetting.setSettingString("productKey", mPrevProductKey);
        } else if (token != null && !token.isEmpty()) {
            setAuthToken(token);
        }
        // The License row (the row being edited) shows the kept key.
        updateSettingList(mSetting.getSettingString("productKey"));
    }

    @Override
    public void onStcUnreigistStatus(int status) {
        LicenseFragment license = findPopup(LicenseFragment.class);
        if (license != null) {
            license.updateStatus(2, status);
        }
        waitStop();
        if (status == 0) {
            mSetting.setSettingString("productKey", "");
        }
        updateSettingList(mSetting.getSettingString("productKey"));
    }

    //--------------------------------------------------------------------------------------------
    // CommPostService and cameras
    //--------------------------------------------------------------------------------------------

    /** The server addresses: kept in AppSetting (CommPostAddr) and handed to the running service. */
    public void setCommPostAddr(String addr1, int port1, String addr2, int port2, int restPort1, int restPort2) {
        mSetting.setCommPostAddr(addr1, port1, addr2, port2, restPort1, restPort2);
        if (mService != null) {
            mService.setCommPostAddr(addr1, port1, addr2, port2, restPort1, restPort2);
        }
    }

    private void updateServiceSetting() {
        if (mService != null) {
            mService.setAppSetting(mSetting.getSettingString(STC_CONFIG_CAM_NAME), mSetting.getSettingString("productKey"),
                    mSetting.getSettingString(STC_CONFIG_VIDEO_RESO), mSetting.getSettingString(STC_CONFIG_VIDEO_STANDARD),
                    BuildConfig.VERSION_NAME);
        }
    }

    /** Tells the service whether the preview runs and what the device can stream. */
    private void updateServiceDevice() {
        DeviceCheckerBase checker = getCameraDeviceChecker();
        if (mService == null || checker == null) {
            return;
        }
        mService.setAppDeviceStaus(isDeviceReady());
        DeviceAvailableInfo info = new DeviceAvailableInfo();
        info.mCodecAvc = checker.checkSupportEncodeType(DeviceCheckerBase.DeviceSupportEncodeType.AVC);
        info.mCodecHevc = checker.checkSupportEncodeType(DeviceCheckerBase.DeviceSupportEncodeType.HEVC);
        int api = checker.getRecommendCameraAPI();
        DeviceCheckerBase.CameraDeviceInfo camera = checker.getDeviceInfo(api);
        if (camera != null) {
            info.mNtscFrMin = (float) camera.getFramerateMin();
            info.mNtscFrMax = (float) camera.getFramerateMax();
            if (checker.isPALSupport(api)) {
                info.mPalFrMin = info.mNtscFrMin;
                info.mPalFrMax = info.mNtscFrMax;
            }
            info.mReso = camera.getCaptureSize();
        }
        ArrayList<Integer> rates = new ArrayList<>();
        for (DeviceCheckerBase.AudioRecordDevInfo audio : checker.getAudioSampleList()) {
            if (audio.mSupport) {
                rates.add(audio.mSampleRate);
            }
        }
        info.mAudioSample = new int[rates.size()];
        for (int i = 0; i < rates.size(); i++) {
            info.mAudioSample[i] = rates.get(i);
        }
        mService.setDeviceAvailableInfo(info);
    }

    @Override
    public void onCaptureImage(Bitmap bitmap) {
        if (mService != null) {
            mService.pushCaptureImage(bitmap);
        }
    }

    /** The service's RestartView relaunches the app with StcCommand=Restart; once back and bound its lock view closes. */
    private void handleIntent(Intent intent) {
        if ("Restart".equals(intent.getStringExtra("StcCommand"))) {
            mRestart = true;
            closeLockView();
        }
    }

    private void closeLockView() {
        if (mRestart && mService != null) {
            mRestart = false;
            mService.closeLockView();
        }
    }

    /** From CameraSelectorFragment: 0 outer, 1 inner, 2 Wi-Fi camera; kept and applied. */
    public void selectCamera(int camera) {
        mSetting.setSettingString(KEY_CAMERA, String.format(mLocaleRule, "%d", camera));
    }

    //--------------------------------------------------------------------------------------------
    // AppSetting
    //--------------------------------------------------------------------------------------------

    /**
     * The settings: one JSON object, every value a string, in the file that CommPostService.AppSetting
     * reads (same keys, same CommPostAddr JSON). Written on every change, and a change is applied.
     */
    public class AppSetting {
        private static final String KEY_ADDRESS = "AddressList";
        private static final String KEY_CONNECT_COUNT = "ConnectLastCount";

        JSONObject mSetting = new JSONObject();
        private String mConfFilePath = Environment.getExternalStorageDirectory().getPath() + CommPostService.CONF_FILE_PATH;
        /** True while the app is exempt from battery optimisation, see updateDozeSetting. */
        public boolean mDisableDoze = false;

        public class CommPostAddrInfo {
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

            boolean hasValidData() {
                if ((!mAddr1.isEmpty() && mPort1 > 0 && mRestPort1 > 0)
                        || (!mAddr2.isEmpty() && mPort2 > 0 && mRestPort2 > 0)) {
                    return true;
                }
                return false;
            }

            @Override
            public String toString() {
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

        /** A missing or unreadable file leaves the settings empty. */
        public boolean loadSetting() {
            try (InputStream in = new FileInputStream(mConfFilePath)) {
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                mSetting = new JSONObject(new String(buffer, "UTF-8"));
                return true;
            } catch (IOException | JSONException ex) {
                return false;
            }
        }

        private void saveSetting() {
            File file = new File(mConfFilePath);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(mSetting.toString().getBytes("UTF-8"));
            } catch (IOException ex) {
                appTraceLog("settings not saved: " + ex.getMessage());
            }
        }

        /** "" when the key is missing. */
        public String getSettingString(String key) {
            return mSetting.optString(key, "");
        }

        /** Stores, writes the file and applies the value; 0 on success. */
        public int setSettingString(String key, String value) {
            try {
                mSetting.put(key, value);
            } catch (JSONException e) {
                return -1;
            }
            saveSetting();
            applySetting(key);
            return 0;
        }

        private int getInt(String key, int def) {
            try {
                return Integer.parseInt(getSettingString(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public CommPostAddrInfo getCommPostAddr() {
            CommPostAddrInfo info = new CommPostAddrInfo();
            try {
                JSONObject obj = new JSONObject(getSettingString("CommPostAddr"));
                info.mAddr1 = obj.optString("Addr1", "");
                info.mAddr2 = obj.optString("Addr2", "");
                info.mPort1 = obj.optInt("Port1");
                info.mPort2 = obj.optInt("Port2");
                info.mRestPort1 = obj.optInt("RestPort1");
                info.mRestPort2 = obj.optInt("RestPort2");
            } catch (JSONException ex) {
                // 未設定
            }
            return info;
        }

        public void setCommPostAddr(String addr1, int port1, String addr2, int port2, int restPort1, int restPort2) {
            setSettingString("CommPostAddr", new CommPostAddrInfo(addr1, port1, addr2, port2, restPort1, restPort2).toString());
        }

        /** ClosedNetwork (read by CommPostService too): 1 for a closed network. */
        public int getClosedNetFlg() {
            return getInt("ClosedNetwork", 0);
        }

        //--- addresses: a JSONArray of AddressItem.toJSONObject(), index == position

        private JSONArray getAddressList() {
            try {
                return new JSONArray(getSettingString(KEY_ADDRESS));
            } catch (JSONException e) {
                return new JSONArray();
            }
        }

        public int getAddressCount() {
            return getAddressList().length();
        }

        public AddressContent.AddressItem getAddressItem(int index) {
            return new AddressContent.AddressItem(getAddressList().optJSONObject(index));
        }

        /** Selecting one address deselects the others. */
        public void editAddressItem(int index, AddressContent.AddressItem item) {
            JSONArray list = getAddressList();
            try {
                for (int i = 0; i < list.length() && item.selected; i++) {
                    list.getJSONObject(i).put("selected", false);
                }
                list.put(index, item.toJSONObject());
            } catch (JSONException e) {
                return;
            }
            setSettingString(KEY_ADDRESS, list.toString());
        }

        public void addAddress(String name, String addr, boolean selected) {
            int index = getAddressCount();
            editAddressItem(index, new AddressContent.AddressItem(name, addr, selected, index));
        }

        /** The later addresses move up one, index included. */
        public void removeAddress(int index) {
            JSONArray list = getAddressList();
            list.remove(index);
            try {
                for (int i = index; i < list.length(); i++) {
                    list.getJSONObject(i).put("index", i);
                }
            } catch (JSONException e) {
                return;
            }
            setSettingString(KEY_ADDRESS, list.toString());
        }

        /** The destination, or null. */
        public AddressContent.AddressItem getSelectedAddress() {
            JSONArray list = getAddressList();
            for (int i = 0; i < list.length(); i++) {
                AddressContent.AddressItem item = new AddressContent.AddressItem(list.optJSONObject(i));
                if (item.selected) {
                    return item;
                }
            }
            return null;
        }

        public int getConnectLastCount() {
            return getInt(KEY_CONNECT_COUNT, 1);
        }

        public void setConnectLastCount(int count) {
            setSettingString(KEY_CONNECT_COUNT, String.format(mLocaleRule, "%d", count));
        }

        //--- remote camera: the network the camera is told to join

        public int setRemoteCamWiFi(String ssid, String passwd) {
            setSettingString("RemoteCamSSID", ssid);
            return setSettingString("RemoteCamPasswd", passwd);
        }

        public String getRemoteCamSSID() {
            return getSettingString("RemoteCamSSID");
        }

        public String getRemoteCamPasswd() {
            return getSettingString("RemoteCamPasswd");
        }

        //--- encoders: AVC (1) and HEVC (2), ids "AVC"/"HEVC" + ENCODER_ITEMS

        int getEncoderValue(int type, String item) {
            return getInt((type == 1 ? "AVC" : "HEVC") + item, ENCODER_DEFAULTS[Arrays.asList(ENCODER_ITEMS).indexOf(item)]);
        }

        public void resetEncoderConfig(int type) {
            for (int i = 0; i < ENCODER_ITEMS.length; i++) {
                setSettingString((type == 1 ? "AVC" : "HEVC") + ENCODER_ITEMS[i], String.format(mLocaleRule, "%d", ENCODER_DEFAULTS[i]));
            }
        }

        public int getAVCBrLockInt() {
            return getEncoderValue(1, "BrLockInt");
        }

        public int getAVCBrKeyInt() {
            return getEncoderValue(1, "BrKeyInt");
        }

        public int getAVCKeyAuto() {
            return getEncoderValue(1, "KeyAuto");
        }

        public int getAVCKeyInt() {
            return getEncoderValue(1, "KeyInt");
        }

        public int getHEVCBrLockInt() {
            return getEncoderValue(2, "BrLockInt");
        }

        public int getHEVCBrKeyInt() {
            return getEncoderValue(2, "BrKeyInt");
        }

        public int getHEVCKeyAuto() {
            return getEncoderValue(2, "KeyAuto");
        }

        public int getHEVCKeyInt() {
            return getEncoderValue(2, "KeyInt");
        }
    }
}
