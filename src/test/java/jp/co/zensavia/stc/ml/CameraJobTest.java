/*
 * Exercises camera choice and the RemoteCam setting through the screens that Screens drives. A
 * camera picked in the selector must be written as CameraSelect to the config file that
 * CommPostService names, must change the renderer's device checker at once, and must survive a
 * restart. RemoteCam must save its SSID and password. With Wi-Fi off, Apply must lead to the
 * system Wi-Fi settings, with a floating back button until the app resumes.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.zensavia.stc.sdk.StcCameraActivity;
import jp.co.zensavia.stc.sdk.camera.DeviceAutoChecker;
import jp.co.zensavia.stc.sdk.camera.DeviceCheckerBase;
import jp.co.zensavia.stc.sdk.camera.Renderer;
import jp.co.zensavia.stc.sdk.cmhd.service.CommPostService;

/** The camera selector and Settings → RemoteCam (save; pairing up to the point before discovery). */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {

    /**
     * Rereads the whole file as UTF-8 JSON on each call, so each assertion sees what was last
     * written.
     */
    private static JSONObject settings() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath()
                + CommPostService.CONF_FILE_PATH)), StandardCharsets.UTF_8));
    }

    /** The camera: the renderer that opens the chosen one. */
    private static Renderer renderer(MainActivity activity) throws Exception {
        // The field is looked up on StcCameraActivity, where it is declared; getDeclaredField on
        // MainActivity would not find an inherited field, and setAccessible is needed to read it.
        Field camera = StcCameraActivity.class.getDeclaredField("mCameraImp");
        camera.setAccessible(true);
        return (Renderer) camera.get(activity);
    }

    private static DeviceCheckerBase checker(MainActivity activity) throws Exception {
        return renderer(activity).getDeviceChecker();
    }

    /** The GL thread's part once the preview has its surface (none here): the renderer opens its camera. */
    private static MainActivity withSurface(MainActivity activity) throws Exception {
        // Called directly on the test thread with null arguments, so the renderer opens its camera
        // without a GL thread.
        renderer(activity).onSurfaceCreated(null, null);
        return activity;
    }

    /** Taps a camera in the selector, which closes. */
    private static void select(MainActivity activity, int button) {
        activity.findViewById(R.id.btn_camera).performClick();
        Screens.idle();
        Screens.view(activity, button).performClick();
        Screens.idle();
        // A null topmost fragment shows the selector closed itself after the tap.
        assertNull(Screens.top(activity));
    }

    @Test
    public void selectorKeepsTheCameraAndAppliesItAtOnce() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the Wi-Fi camera's discovery never runs: none is found
        ActivityController<MainActivity> controller = Screens.start();
        select(withSurface(controller.get()), R.id.btn_wificam);
        assertEquals("2", settings().getString("CameraSelect"));
        // Read straight after the tap, API 3 shows the Wi-Fi camera's checker is already in place
        // without a restart.
        assertEquals(3, checker(controller.get()).getRecommendCameraAPI());

        // The first activity is torn down fully before a new one starts, so the choice must come
        // back from storage and not from the old instance.
        controller.pause().stop().destroy();
        MainActivity activity = Screens.start().get();
        assertEquals(3, checker(activity).getRecommendCameraAPI());
        // the Wi-Fi camera is never found, so never ready: the inner camera takes over at once
        assertFalse(withSurface(activity).isDeviceReady());
        select(activity, R.id.btn_incam);
        assertEquals("1", settings().getString("CameraSelect"));
        assertTrue(checker(activity) instanceof DeviceAutoChecker);
    }

    private static void openRemoteCam(MainActivity activity, String ssid, String passwd) {
        activity.findViewById(R.id.btn_setting).performClick();
        Screens.idle();
        // The row is found by its id, so the test does not depend on the list's order.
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
        // The row shows only the SSID; the password is read from the list item's value1.
        assertEquals("password123", SettingContent.getItem(row).value1);
        assertEquals("studio-ap", settings().getString("RemoteCamSSID"));
        assertEquals("password123", settings().getString("RemoteCamPasswd"));
    }

    @Test
    public void pairingWithWifiOffOpensTheWifiSettings() {
        ActivityController<MainActivity> controller = Screens.start();
        MainActivity activity = controller.get();
        // Wi-Fi is turned off before Apply, so pairing stops at the Wi-Fi check.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // Overlay permission is granted so the floating back button can be added over the Wi-Fi
        // settings.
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
        // Pausing and resuming the same activity plays the user's return; the resume removes the
        // floating window.
        controller.pause().resume();
        assertFalse(windows.getViews().stream().anyMatch(v -> v.findViewById(R.id.btn_app_back) != null));
    }
}
