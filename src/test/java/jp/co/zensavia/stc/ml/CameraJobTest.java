package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.zensavia.stc.sdk.StcCameraActivity;
import jp.co.zensavia.stc.sdk.camera.DeviceAutoChecker;
import jp.co.zensavia.stc.sdk.camera.DeviceCheckerBase;
import jp.co.zensavia.stc.sdk.camera.StcCameraImplement;
import jp.co.zensavia.stc.sdk.cmhd.service.CommPostService;

/** The camera selector and Settings → RemoteCam (save; pairing up to the point before discovery). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {

    private static JSONObject settings() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath()
                + CommPostService.CONF_FILE_PATH)), StandardCharsets.UTF_8));
    }

    /** The checker the camera (Renderer) was made with. */
    private static DeviceCheckerBase checker(MainActivity activity) throws Exception {
        Field camera = StcCameraActivity.class.getDeclaredField("mCameraImp");
        camera.setAccessible(true);
        return ((StcCameraImplement) camera.get(activity)).getDeviceChecker();
    }

    /**
     * Taps a camera in the selector. The camera here never gets ready (no GL surface), so the choice is kept
     * and applied at the next start; a ready camera would switch at once (the Wi-Fi one starting discovery).
     */
    private static ActivityController<MainActivity> select(ActivityController<MainActivity> controller, int button) {
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_camera).performClick();
        Screens.idle();
        assertFalse(activity.isDeviceReady());
        Screens.view(activity, button).performClick();
        Screens.idle();
        assertNull(Screens.top(activity));
        controller.pause().stop().destroy();
        return Screens.start();
    }

    @Test
    public void selectorKeepsTheCameraAndHandsItsChecker() throws Exception {
        ActivityController<MainActivity> controller = select(Screens.start(), R.id.btn_wificam);
        assertEquals("2", settings().getString("CameraSelect"));
        assertEquals(3, checker(controller.get()).getRecommendCameraAPI());
        // what CanonCameraImpl.open asks of it (the default capture config)
        assertNotNull(checker(controller.get()).getSupportCameraDevice(3, 0, 1920, 1080, 30));
        controller = select(controller, R.id.btn_incam);
        assertEquals("1", settings().getString("CameraSelect"));
        assertTrue(checker(controller.get()) instanceof DeviceAutoChecker);
    }

    private static void openRemoteCam(MainActivity activity, String ssid, String passwd) {
        activity.findViewById(R.id.btn_setting).performClick();
        Screens.idle();
        Screens.tapRow(activity, SettingContent.getItemPosition("RemoteCam"));
        ((EditText) Screens.view(activity, R.id.edt_remote_cam_ssid_value)).setText(ssid);
        ((EditText) Screens.view(activity, R.id.edt_remote_cam_passwd_value)).setText(passwd);
    }

    @Test
    public void remoteCamSaveKeepsTheNetwork() throws Exception {
        MainActivity activity = Screens.start().get();
        openRemoteCam(activity, "studio-ap", "password123");
        Screens.view(activity, R.id.btn_save).performClick();
        Screens.idle();
        int row = SettingContent.getItemPosition("RemoteCam");
        assertEquals("studio-ap", Screens.rowValue(activity, row));
        assertEquals("password123", SettingContent.getItem(row).value1);
        assertEquals("studio-ap", settings().getString("RemoteCamSSID"));
        assertEquals("password123", settings().getString("RemoteCamPasswd"));
    }

    @Test
    public void pairingWithWifiOffOpensTheWifiSettings() {
        ActivityController<MainActivity> controller = Screens.start();
        MainActivity activity = controller.get();
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        ShadowSettings.setCanDrawOverlays(true);
        openRemoteCam(activity, "studio-ap", "password123");
        Screens.view(activity, R.id.btn_remote_cam_apply).performClick();
        Screens.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_err_wifi_disable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No pairing runs (Apply stays enabled); the way back floats over the settings until the app resumes.
        assertTrue(Screens.view(activity, R.id.btn_remote_cam_apply).isEnabled());
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream().anyMatch(v -> v.findViewById(R.id.btn_app_back) != null));
        controller.pause().resume();
        assertFalse(windows.getViews().stream().anyMatch(v -> v.findViewById(R.id.btn_app_back) != null));
    }
}
