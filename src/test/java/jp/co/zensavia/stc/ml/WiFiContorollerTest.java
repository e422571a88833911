package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

/** connectCamera's results: -1..-4, or the camera network's id + 1 (the id the pairing removes later). */
@RunWith(RobolectricTestRunner.class)
public class WiFiContorollerTest {
    private static final String SSID = SettingEditMM100WifiFragment.CAMERA_AP_SSID;
    private static final String PASSWD = SettingEditMM100WifiFragment.CAMERA_AP_PASSWD;

    @Test
    public void connectCameraResults() throws Exception {
        Screens.start();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadow = shadowOf(wifi);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        wifi.addNetwork(home); // id 0: the camera network gets id 1

        // Wi-Fi that does not come on (after 4.8 s)
        shadow.setWifiState(WifiManager.WIFI_STATE_DISABLED);
        shadow.setWifiModifiable(false);
        assertEquals(-2, WiFiContoroller.connectCamera(SSID, PASSWD));
        shadow.setWifiModifiable(true);
        // a scan that does not start: the results at hand are read
        shadow.setStartScanSucceeds(false);
        // no scan results to read
        assertEquals(-1, WiFiContoroller.connectCamera(SSID, PASSWD));
        // the camera is not in range
        shadow.setScanResults(new ArrayList<>());
        assertEquals(-4, WiFiContoroller.connectCamera(SSID, PASSWD));
        // in range: joined
        ScanResult camera = new ScanResult();
        camera.SSID = SSID;
        shadow.setScanResults(List.of(camera));
        assertEquals(2, WiFiContoroller.connectCamera(SSID, PASSWD));
        assertEquals(Integer.valueOf(1), shadow.getLastEnabledNetwork().first);
        // the camera comes up with the scan started here: its results are waited for
        shadow.setStartScanSucceeds(true);
        ScanResult other = new ScanResult();
        other.SSID = "home";
        shadow.setScanResults(List.of(other));
        FutureTask<Integer> pairing = new FutureTask<>(() -> WiFiContoroller.connectCamera(SSID, PASSWD));
        new Thread(pairing).start();
        // the scan's broadcast comes on the main looper, which runs only from here on
        for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); i++) {
            Thread.sleep(10);
        }
        shadow.setScanResults(List.of(camera));
        assertTrue(Screens.until(pairing::isDone, 10000));
        assertEquals(2, (int) pairing.get());
        // already on the camera network (getSSID puts quotes around the name): no scan needed
        shadow.setScanResults(new ArrayList<>());
        shadowOf(wifi.getConnectionInfo()).setSSID(SSID);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(1);
        assertEquals(2, WiFiContoroller.connectCamera(SSID, PASSWD));
        // the camera network cannot be added
        wifi.removeNetwork(1);
        shadow.setAddNetworkFailure();
        assertEquals(-3, WiFiContoroller.connectCamera(SSID, PASSWD));
    }
}
