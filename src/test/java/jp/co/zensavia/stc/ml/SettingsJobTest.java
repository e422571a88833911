/*
 * Drives the settings list from the live screen, and the job of each row, through Screens, with a
 * fresh MainActivity and the list already open before each test. Edits are checked on the row, in
 * the settings object or config file, and after a restart. Here openSettings is also called
 * mid-test to build a new activity once the first is destroyed. Log files, the
 * battery-optimisation exemption, the encoder configuration reset and the bundled library licence
 * page are each checked through what the app shows and what it starts.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings from the live screen (issue 3) and the jobs of its rows (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Kept so tests can pause, stop and destroy the activity, and then start it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app and taps Settings on the live screen. */
    @Before
    public void openSettings() {
        controller = Screens.start();
        activity = controller.get();
        activity.findViewById(R.id.btn_setting).performClick();
        Screens.idle();
    }

    /**
     * Row positions are looked up by id, so tests do not depend on the order asserted in the first
     * test.
     */
    private static int pos(String id) {
        return SettingContent.getItemPosition(id);
    }

    private void save() {
        Screens.view(activity, R.id.btn_save).performClick();
        Screens.idle();
    }

    private void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void liveScreenOpensTheSettingsList() {
        assertTrue(Screens.top(activity) instanceof SettingItemFragment);
        List<String> ids = new ArrayList<>();
        SettingContent.ITEMS.forEach(item -> ids.add(item.id));
        assertEquals(List.of("License", "cam_name", "cam_channel", "cam_auth", "video_reso", "video_standard", "Log",
                "Doze", "AutoSelector", "CameraAPI", "Encoder", "RemoteCam", "AVCEncodeCfg", "HEVCEncodeCfg",
                "CommPostAddr", "LibLicense"), ids);
        // The row's id view shows the localised label, not the raw id.
        assertEquals(activity.getString(R.string.setting_cam_name),
                ((TextView) Screens.row(activity, pos("cam_name")).findViewById(R.id.id)).getText().toString());
    }

    @Test
    public void cameraNameIsSavedKeptAndReachesTheCore() throws Exception {
        Screens.tapRow(activity, pos("cam_name"));
        ((EditText) Screens.view(activity, R.id.edt_item_value)).setText("Cam North 7");
        save();
        assertEquals("Cam North 7", Screens.rowValue(activity, pos("cam_name")));

        // After the activity is destroyed, openSettings builds a new one and reassigns controller
        // and activity.
        controller.pause().stop().destroy();
        openSettings();
        assertEquals("Cam North 7", Screens.rowValue(activity, pos("cam_name")));
        // The config file under external storage must hold the value, and getSetting shows the
        // core side got it too.
        File conf = new File(Environment.getExternalStorageDirectory(), "ZACONF/stcconf.dat");
        assertEquals("Cam North 7", new JSONObject(Files.readString(conf.toPath())).getString("cam_name"));
        assertEquals("Cam North 7", activity.getSetting("cam_name"));
    }

    @Test
    public void encoderChoiceIsShownAndKept() {
        Screens.tapRow(activity, pos("Encoder"));
        // nothing stored yet checks the second choice (H.265): take the other one
        Screens.view(activity, R.id.rd_select1).performClick();
        save();
        assertEquals("H.264", Screens.rowValue(activity, pos("Encoder")));
        // Leaving and reopening the list shows the row is rebuilt from the stored value, which is
        // AVC, shown as H.264.
        activity.onBackPressed();
        activity.findViewById(R.id.btn_setting).performClick();
        Screens.idle();
        assertEquals("H.264", Screens.rowValue(activity, pos("Encoder")));
        assertEquals("AVC", activity.mSetting.getSettingString("Encoder"));
    }

    @Test
    public void encoderValueIsEditedAndReset() {
        Screens.tapRow(activity, pos("AVCEncodeCfg"));
        assertEquals("10", Screens.rowValue(activity, 0)); // bitrate lock interval, default
        Screens.tapRow(activity, 0);
        ((NumberPicker) Screens.view(activity, R.id.number_item_value)).setValue(25);
        save();
        assertEquals("25", Screens.rowValue(activity, 0));
        assertEquals(25, activity.mSetting.getAVCBrLockInt());

        // Row 4 of this list is reset; after Yes the interval goes from 25 back to its default of
        // 10, on screen and in the settings.
        Screens.tapRow(activity, 4); // reset
        answerYes();
        assertEquals("10", Screens.rowValue(activity, 0));
        assertEquals(10, activity.mSetting.getAVCBrLockInt());
    }

    @Test
    public void logFilesAreListedShownAndDeleted() throws Exception {
        // Newest-first order is checked by comparing names, as the newer log's name must sort
        // after this one.
        File older = new File(activity.mLogDir, "stc_20000101_000000.log");
        Files.writeString(older.toPath(), "first\nsecond\n");
        Screens.tapRow(activity, pos("Log"));
        // newest first: the trace log this start began, then the older file
        String newest = ((TextView) Screens.row(activity, 0)).getText().toString();
        assertTrue(newest.matches("stc_\\d{8}_\\d{6}\\.log") && newest.compareTo(older.getName()) > 0);
        assertEquals(older.getName(), ((TextView) Screens.row(activity, 1)).getText().toString());

        Screens.tapRow(activity, 1);
        // A one-element array lets the anonymous observer add to a counter that the test reads
        // afterwards.
        int[] inserted = new int[1];
        ((RecyclerView) Screens.view(activity, R.id.list)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int start, int count) {
                        inserted[0] += count;
                    }
                });
        // The viewer is done once its loading bar is gone; Screens.until pumps the looper
        // meanwhile.
        assertTrue(Screens.until(() -> Screens.view(activity, R.id.prog_loading).getVisibility() == View.GONE, 5000));
        assertEquals("second", ((TextView) Screens.row(activity, 1)).getText().toString());
        assertEquals(2, inserted[0]); // each line comes in as a new row
        Screens.view(activity, R.id.btn_back).performClick();
        Screens.idle();

        // A long press on the older log asks to delete it; after Yes, only the current log is left
        // in the list.
        Screens.row(activity, 1).performLongClick();
        answerYes();
        assertFalse(older.exists());
        assertEquals(1, ((RecyclerView) Screens.view(activity, R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void backKeyOnTheFirstServerAddressEndsTheApp() {
        // ClosedNetwork set to "1" makes the restarted app open on the server address editor
        // first.
        activity.mSetting.setSettingString("ClosedNetwork", "1");
        controller.pause().stop().destroy();
        activity = Screens.start().get();
        assertTrue(Screens.top(activity) instanceof SettingEditCommPostAddrFragment);
        activity.onBackPressed();
        // Back on this first screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dozeRowAsksForTheExemptionAndShowsIt() {
        // The row's label is expected to change from label_enable to label_disable once the
        // exemption is granted.
        assertEquals(activity.getString(R.string.label_enable), Screens.rowValue(activity, pos("Doze")));
        Screens.tapRow(activity, pos("Doze"));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // The request names this app's package as a package: URI.
        assertEquals("package:" + activity.getPackageName(), asked.getDataString());

        // the user allows it, and comes back
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // Pause, then resume, brings the row up to date with the granted exemption.
        controller.pause().resume();
        Screens.idle();
        assertEquals(activity.getString(R.string.label_disable), Screens.rowValue(activity, pos("Doze")));
    }

    @Test
    public void libraryLicencesShowTheBundledText() throws Exception {
        Screens.tapRow(activity, pos("LibLicense"));
        WebView web = Screens.view(activity, R.id.wbv_license);
        assertEquals("file:///android_asset/license.txt", shadowOf(web).getLastLoadedUrl());
        // Opening the asset checks that license.txt is bundled, beyond the WebView merely being
        // given its URL.
        activity.getAssets().open("license.txt").close();
    }
}
