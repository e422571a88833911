/*
 * Runs the app's relay service against the licence server stub, whose request log is counted
 * before each check so only new requests are compared. The first test writes kept settings, opens
 * the main screen, starts by hand the service that screen asked for, and waits for the stop title
 * in its foreground notification. The second drives ZRMSClient alone through start, stop and start
 * again.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import jp.co.zensavia.stc.sdk.cmhd.service.CommPostService;
import jp.co.zensavia.stc.sdk.cmhd.service.ZRMSClient;
import stubs.server.LicenseServerStub;

/**
 * With a product key kept, the service the app starts asks ZRMS for its configuration; the licence server
 * refuses the key (code 6), and the service shows its stop state and does not ask again at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ZRMSJobTest {
    private static final String KEY = "ZRMSJOBTEST1";
    private ActivityController<MainActivity> activity;
    private ServiceController<CommPostService> service;

    /**
     * Only the first test sets the controllers; the second leaves them null, and only the stub is
     * stopped.
     */
    @After
    public void tearDown() {
        if (activity != null) {
            activity.pause().stop().destroy();
            service.destroy();
        }
        LicenseServerStub.stop();
    }

    private static List<String> configurationRequests() {
        return LicenseServerStub.requests().stream()
                .filter(r -> r.startsWith("GET rms.relay.example /api/v1/transmitter/configuration/"))
                .collect(Collectors.toList());
    }

    @Test
    public void keptKeyIsRefusedByZrmsAndTheServiceStops() throws Exception {
        LicenseServerStub.start();
        // Counted first because the log may already hold requests from earlier tests.
        int before = configurationRequests().size();
        // The settings an earlier run kept, with the key it registered.
        File conf = new File(Environment.getExternalStorageDirectory(), CommPostService.CONF_FILE_PATH);
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), ("{\"productKey\":\"" + KEY + "\"}").getBytes(StandardCharsets.UTF_8));

        activity = Screens.start();
        // The system's part: start the service the app asked for.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records startService, so the intent is taken from the shadow, and the
        // service is built and started with it here, with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CommPostService.class, started).create().startCommand(0, 1);

        String stop = app.getString(R.string.svc_state_stop);
        assertTrue(Screens.until(() -> stop.equals(
                shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title")), 10000));
        // After the stop shows, 1.5 s more pass so that a repeated configuration request, if one
        // were sent, would reach the log before the comparison.
        long end = System.currentTimeMillis() + 1500;
        Screens.until(() -> System.currentTimeMillis() > end, 3000);
        assertEquals(List.of("GET rms.relay.example /api/v1/transmitter/configuration/" + KEY + "?type=Zao-Android"),
                configurationRequests().subList(before, configurationRequests().size()));
        // a closed-network address saved after the refusal is taken
        service.get().setClosedNetFlg(1);
        service.get().setCommPostAddr("127.0.0.1", 0, "", 0, 0, 0);
    }

    @Test
    public void aStoppedRequestLetsTheNextOneStart() throws Exception {
        LicenseServerStub.start();
        ZRMSClient client = new ZRMSClient(status -> { });
        // The first start must succeed; after stopClient, the next start is tried again for up to
        // 10 s until it is accepted.
        assertTrue(client.startClient(KEY));
        client.stopClient();
        assertTrue(Screens.until(() -> client.startClient(KEY), 10000));
    }
}
