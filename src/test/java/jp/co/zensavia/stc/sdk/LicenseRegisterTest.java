/*
 * Runs LicenseRegister's activation against the licence server stub and records each reply the
 * proxy receives. Tests that need other replies first finish one real registration. They then fill
 * mHttpResMap by hand and call HttpAsync.onPostExecute directly with a status, so their result is
 * the second one recorded.
 */
package jp.co.zensavia.stc.sdk;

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

import stubs.server.LicenseServerStub;

/** LicenseRegister's activation reply rules, against the always-refusing licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRegisterTest {
    /**
     * Result codes and licence strings, one entry each per onReciveResponse call, in call order.
     */
    private final List<Integer> results = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();
    private final LicenseRegister reg = new LicenseRegister("jp.co.zensavia.stc.ml");
    private final LicenseRegisterProxy app = new LicenseRegisterProxy() {
        public void onReciveResponse(int result, String stcLicense) { results.add(result); tokens.add(stcLicense); }
        public void onReciveDeleteResponse(int result) { }
        public void registTraceLog(String value) { }
        public String makeHash(String productKey, String sfuid, String time) { return null; }
        public String makeToken(String p, String s, String v, String r, String i) { return null; }
        // Kind 2 gets one fixed value, and every other kind gets another.
        public String getAuthValue(int kind) { return kind == 2 ? "ABCDEFGHIJK1" : "SFUID0001"; }
    };

    @Before
    public void setUp() throws Exception {
        LicenseServerStub.start();
    }

    @After
    public void tearDown() {
        LicenseServerStub.stop();
    }

    /**
     * Polls up to 400 times at 50 ms, 20 s in all, idling the main looper each round so a reply
     * delivered there is run; results.get(0) throws if none came.
     */
    private int register() throws InterruptedException {
        reg.registStart(app);
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Test
    public void refusedKeyIsBadKeyWithoutToken() throws Exception {
        int seen = LicenseServerStub.requests().size();
        assertEquals(StcCameraActivity.STC_REGIST_STATUS_AUTH_BAD_KEY, register());
        assertEquals("", tokens.get(0));
        // a 200 ends the retries: one request, to the first server
        assertEquals(List.of("POST auth1.example /license/activation/request"),
                LicenseServerStub.requests().subList(seen, LicenseServerStub.requests().size()));
    }

    @Test
    public void noReplyIsConnectFail() throws Exception {
        // The stub is stopped before registering, so nothing answers the request.
        LicenseServerStub.stop();
        assertEquals(StcCameraActivity.STC_REGIST_STATUS_CONNECT_FAIL, register());
    }

    @Test
    public void noneDaysLeftIsTimeLimitOver() throws Exception {
        // Registering first fills index 0, so the hand-made reply below is read at index 1.
        register();
        // what "<Result>remainday=0&sessionid=S0001</Result>" parses to; the refusing server never sends it
        reg.mHttpResMap.put("remainday", "0");
        reg.mHttpResMap.put("sessionid", "S0001");
        // onPostExecute runs synchronously on the test thread, with the map filled above.
        reg.new HttpAsync().onPostExecute(200);
        assertEquals(StcCameraActivity.STC_REGIST_STATUS_AUTH_TIME_LIMIT_OVER, (int) results.get(1));
        assertEquals("", tokens.get(1));
    }

    @Test
    public void otherHttpStatusIsSendError() throws Exception {
        register();
        reg.new HttpAsync().onPostExecute(503);
        assertEquals(StcCameraActivity.STC_REGIST_STATUS_SEND_ERROR, (int) results.get(1));
    }
}
