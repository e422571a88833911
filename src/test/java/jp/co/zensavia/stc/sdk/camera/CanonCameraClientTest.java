package jp.co.zensavia.stc.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.zensavia.stc.sdk.camera.ExternalCameraProxy.ExternalCameraStatus;
import stubs.server.CameraServerStub;

/** The pairing commands' replies, against the camera stand-in on 127.0.0.1 (no discovery). */
@RunWith(RobolectricTestRunner.class)
public class CanonCameraClientTest {
    /** Statuses and error codes in the order the client reports them. */
    private final List<Object> reports = new ArrayList<>();
    private final ExternalCameraProxy proxy = new ExternalCameraProxy() {
        @Override public void onStatusChange(ExternalCameraStatus status) { reports.add(status); }
        @Override public void onFrameData(byte[] buffer, int streamId) { }
        @Override public void onError(int errCode) { reports.add(errCode); }
    };

    @After
    public void tearDown() {
        CameraServerStub.stop();
    }

    /** Waits for the n-th report (at most 10 s). */
    private Object report(int n) throws InterruptedException {
        for (int i = 0; i < 500 && reports.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, reports.size());
        return reports.get(n - 1);
    }

    @Test
    public void pairingCommandsThenTheCameraLeaves() throws Exception {
        CameraServerStub.start();
        CanonCameraClient client = new CanonCameraClient(RuntimeEnvironment.getApplication(), proxy);

        // The description gives the uuid and the host the relative commands go to.
        client.getDeviceInfoXml(CameraServerStub.DESCRIPTION_URL, proxy);
        assertEquals(ExternalCameraStatus.success, report(1));
        // A refusal (400) is an error; 200 reports the change.
        client.setWiFiAPConfig("0000000000000000", "studio-ap", "password123", proxy);
        assertEquals(-1, report(2));
        client.setWiFiAPConfig(client.getUUID(), "studio-ap", "password123", proxy);
        assertEquals(ExternalCameraStatus.wifichanged, report(3));
        assertEquals("studio-ap/password123", CameraServerStub.network());
        // 202 without a body: disconnected. Then the camera is gone: no answer is an error.
        client.wifiDisconnect();
        assertEquals(ExternalCameraStatus.wifidisconnect, report(4));
        client.wifiDisconnect();
        assertEquals(-1, report(5));
    }

    @Test
    public void accessUrlWithoutAPortStillNamesTheHost() throws Exception {
        CameraServerStub.start();
        CanonCameraClient client = new CanonCameraClient(RuntimeEnvironment.getApplication(), proxy);
        client.new GetDeviceXML(proxy, "").onRemoteCameraSuccess(
                "<root><device><X_accessURL>http://127.0.0.1/ccapi</X_accessURL></device></root>");
        assertEquals(ExternalCameraStatus.success, report(1));
        // The commands go to that host, on the camera's port.
        client.wifiDisconnect();
        assertEquals(ExternalCameraStatus.wifidisconnect, report(2));
    }
}
