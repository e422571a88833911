package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.LicenseServerStub;

/** Settings → License: register and dispose against the licence server, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseJobTest {
    private static final String KEY = "ABCDEFGHIJK1";
    private MainActivity activity;

    @After
    public void tearDown() {
        LicenseServerStub.stop();
    }

    private void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the topmost popup (both Settings and License have a Back button). */
    private View top(int id) {
        return activity.getFragmentManager().findFragmentById(R.id.activity_main).getView().findViewById(id);
    }

    /** Opens Settings, then its License row. */
    private void openLicense() throws InterruptedException {
        activity.findViewById(R.id.btn_setting).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /** Waits (at most 20 s) for the answer to unlock the screen. */
    private void awaitAnswer() throws InterruptedException {
        View back = top(R.id.btn_back);
        for (int i = 0; i < 400 && !back.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(back.isEnabled());
        assertEquals(View.GONE, top(R.id.prg_license).getVisibility());
    }

    @Test
    public void registerIsRefusedAndDisposeAnswered() throws Exception {
        LicenseServerStub.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        int before = LicenseServerStub.requests().size();

        openLicense();
        ((EditText) top(R.id.edt_key)).setText(KEY);
        top(R.id.btn_regist).performClick();
        assertFalse(top(R.id.btn_back).isEnabled());
        assertEquals(View.VISIBLE, top(R.id.prg_license).getVisibility());
        awaitAnswer();
        // refused: still no key, Register open again, nothing kept
        assertTrue(top(R.id.btn_regist).isEnabled());
        assertFalse(top(R.id.btn_dispose).isEnabled());
        assertEquals("", activity.mSetting.getSettingString("productKey"));
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.edt_key));

        // with a key kept: Dispose asks first, then the server's refusal keeps the key
        activity.mSetting.setSettingString("productKey", KEY);
        openLicense();
        top(R.id.btn_dispose).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        awaitAnswer();
        assertTrue(top(R.id.btn_dispose).isEnabled());
        assertEquals(KEY, activity.mSetting.getSettingString("productKey"));

        String salt = "GET rms.relay.example /api/v1/authentication/Zao-Android/" + KEY + "/salt";
        assertEquals(List.of(salt, salt),
                LicenseServerStub.requests().subList(before, LicenseServerStub.requests().size()));
    }
}
