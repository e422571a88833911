/*
 * Exercises ZRMS licence handling against a local licence server stub and through the two command
 * classes directly. Both proxies append each callback as a line to seen. Registration runs
 * asynchronously and is awaited with next. The command classes' onSuccess is called with a canned
 * reply and reports before it returns.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.zensavia.stc.sdk.LicenseRegisterProxy;
import stubs.server.LicenseServerStub;

/** ZRMS licence error codes: how the server's refusals and local failures reach the app. */
@RunWith(RobolectricTestRunner.class)
public class ZRMSCertificationTest {
    /**
     * Returned by getAuthValue for kind 2; every other kind gets device.
     */
    private static final String KEY = "ABCDEFGHIJK1";
    private final List<String> seen = new ArrayList<>();
    private final LicenseRegisterProxy app = new LicenseRegisterProxy() {
        public void onReciveResponse(int result, String stcLicense) { seen.add("regist " + result + " " + stcLicense); }
        public void onReciveDeleteResponse(int result) { seen.add("delete " + result); }
        public void registTraceLog(String value) { }
        public String makeHash(String productKey, String sfuid, String time) { return "hash"; }
        public String makeToken(String p, String s, String v, String r, String i) { return null; }
        public String getAuthValue(int kind) { return kind == 2 ? KEY : "device"; }
    };
    private final ZRMSCertification.ExternalZRMSProxy cert = new ZRMSCertification.ExternalZRMSProxy() {
        public void onZRMSCertResponse(int result, int remainday) { seen.add("done " + result + " " + remainday); }
        public void onZRMSCertError(int eventid, int errorcode) { seen.add("error " + eventid + " " + errorcode); }
        public String makeHash(String seed1, String seed2, String hash) { return "hash"; }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh stub for each test; noReplyIsNetworkError stops it first so that no reply comes.
        LicenseServerStub.start();
    }

    @After
    public void tearDown() {
        LicenseServerStub.stop();
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 s, and idles the main looper each round so
     * callbacks posted there run. If fewer than count lines arrive, seen.get throws and the test
     * fails.
     */
    private String next(int count) throws InterruptedException {
        for (int i = 0; i < 400 && seen.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return seen.get(count - 1);
    }

    @Test
    public void noReplyIsNetworkError() throws Exception {
        LicenseServerStub.stop();
        new ZRMSLicenseRegister("jp.co.zensavia.stc.ml").registStart(app);
        // With no server, the registration reports ZRMS_ERR_NETWORK and a null licence.
        assertEquals("regist " + ZRMSCertification.ZRMS_ERR_NETWORK + " null", next(1));
    }

    @Test
    public void detachRefusedWithSixCountsAsDone() {
        ZRMSCertification zrms = new ZRMSCertification(cert);
        // An ng reply with error code 6 goes to onZRMSCertResponse with 2 and -1 rather than to
        // onZRMSCertError.
        zrms.new AttachCmd(cert, KEY, "device", "salt", false).onSuccess("{\"result\":\"ng\",\"error\":{\"code\":6}}");
        assertEquals(List.of("done 2 -1"), seen);
    }

    @Test
    public void saltWithoutValueIsInternalError() {
        ZRMSCertification zrms = new ZRMSCertification(cert);
        // An ok reply whose data lacks the salt is reported as event 2 with ZRMS_ERR_INTERNAL.
        zrms.new GetSaltCmd(cert, KEY, "device", "", false).onSuccess("{\"result\":\"ok\",\"data\":{}}");
        assertEquals(List.of("error 2 " + ZRMSCertification.ZRMS_ERR_INTERNAL), seen);
    }
}
