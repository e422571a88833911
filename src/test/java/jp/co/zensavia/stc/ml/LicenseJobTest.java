/*
 * Runs the License editor against LicenseServerStub, whose refusals must leave the stored
 * productKey as it was. Register and Dispose each lock Back and show the progress bar until the
 * answer comes, which awaitAnswer waits for. The stub's request log then shows that the two
 * actions together sent exactly two salt requests.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.LicenseServerStub;

/** Settings → License: register and dispose against the licence server, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseJobTest {
    private static final String KEY = "ABCDEFGHIJK1";
    private MainActivity activity;

    @After
    public void tearDown() {
        // Stops the stub after each test so the next one starts its own.
        LicenseServerStub.stop();
    }

    private View top(int id) {
        return Screens.view(activity, id);
    }

    /** Opens Settings, then its License row. */
    private void openLicense() {
        activity.findViewById(R.id.btn_setting).performClick();
        Screens.idle();
        // The License row is at position 0 of the settings list.
        Screens.tapRow(activity, 0);
    }

    /** Waits (at most 20 s) for the answer to unlock the screen. */
    private void awaitAnswer() {
        View back = top(R.id.btn_back);
        // Screens.until pumps the main looper between checks, so the answer posted back to it gets
        // handled.
        assertTrue(Screens.until(back::isEnabled, 20000));
        assertEquals(View.GONE, top(R.id.prg_license).getVisibility());
    }

    @Test
    public void registerIsRefusedAndDisposeAnswered() throws Exception {
        LicenseServerStub.start();
        activity = Screens.start().get();
        // Requests made while the activity starts are counted here and left out of the final
        // check.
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
        Screens.idle();
        assertNull(activity.findViewById(R.id.edt_key));

        // with a key kept: Dispose asks first, then the server's refusal keeps the key
        activity.mSetting.setSettingString("productKey", KEY);
        openLicense();
        top(R.id.btn_dispose).performClick();
        Screens.idle();
        // Dispose asks for confirmation first; Yes on that dialog sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        awaitAnswer();
        assertTrue(top(R.id.btn_dispose).isEnabled());
        assertEquals(KEY, activity.mSetting.getSettingString("productKey"));

        String salt = "GET rms.relay.example /api/v1/authentication/Zao-Android/" + KEY + "/salt";
        // Both actions start with the same salt request for the key, and no other request reaches
        // the stub.
        assertEquals(List.of(salt, salt),
                LicenseServerStub.requests().subList(before, LicenseServerStub.requests().size()));
    }
}
