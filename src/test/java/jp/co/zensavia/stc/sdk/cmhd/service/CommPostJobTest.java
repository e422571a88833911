/*
 * Runs the app and its CommPost service against a local server stub. setUp builds MainActivity,
 * takes the service intent it started, creates and starts the service, and passes the binder from
 * onBind to the activity's recorded connection. The tests then drive the activity or send server
 * commands, and wait for the agent's lines at the stub. tearDown must exit the activity and unbind
 * before it destroys the service, and it stops the stub last.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import jp.co.zensavia.stc.ml.MainActivity;
import jp.co.zensavia.stc.ml.R;
import jp.co.zensavia.stc.ml.Screens;
import jp.co.zensavia.stc.ml.SettingContent;
import jp.co.zensavia.stc.sdk.cmhd.core.CommPostBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.CommPostServerStub;

/**
 * The CommPost jobs through the app as it joins: the activity starts and binds the service, saves the server
 * address and hands it on, follows the server's start/stop commands and uploads a captured image. The test plays
 * the system's part of starting and binding the service (Robolectric records those calls only); it alone puts the
 * service in the state a granted licence gives (closed network, a product id), through the service's public methods.
 */
@RunWith(RobolectricTestRunner.class)
public class CommPostJobTest {
    /**
     * Product id put in place by grantLicenceState; the agent's report carries it under key 2, and
     * the image upload uses it as its key.
     */
    private static final String PRODUCT = "JOBTEST00001";
    private static final String START = "{\"action\":\"start\",\"data\":{\"slave_level\":1,\"target\":\"\","
            + "\"addr\":\"127.0.0.1\",\"port\":5000,\"audio_frequency\":48000,\"audio_stereo\":1,\"audio_band\":128,"
            + "\"encryption\":1,\"automatic_recording\":1,\"mixing_local_audio\":1,\"channel\":3,\"codec\":1,"
            + "\"frame_frequency\":1}}";

    private Application app;
    private File conf;
    private CommPostServerStub server;
    private ActivityController<MainActivity> activity;
    private ServiceController<CommPostService> service;
    private ServiceConnection connection;
    /**
     * The service start intent the activity issued; it is reused to build, bind and unbind the
     * service.
     */
    private Intent started;
    /**
     * Set by the first exit, so a test that exits early is not torn down twice.
     */
    private boolean exited;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A fresh install: no settings file yet, the app writes it.
        conf = new File(Environment.getExternalStorageDirectory(), CommPostService.CONF_FILE_PATH);
        // The tests read its ports back through tcpPort and httpsPort and never fix them.
        server = CommPostServerStub.start(0, 0);

        // setup drives the activity through create, start and resume, during which it starts and
        // binds the service.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The system's part: start the service the app asked for, bind it, hand the app the binder.
        started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CommPostService.class, started).create().startCommand(0, 1);
        // The first recorded connection is taken as the activity's.
        connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(started.getComponent(), service.get().onBind(started));
        // Runs the work that setup and the binding posted to the paused main looper.
        idle();
    }

    @After
    public void tearDown() {
        // Exit goes first, so the activity is gone and the service unbound before the service is
        // destroyed.
        exit();
        Idling.destroy(service);
        server.stop();
    }

    private void exit() {
        if (!exited) {
            exited = true;
            activity.pause().stop().destroy();
            service.get().onUnbind(started);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next line the agent sends that holds part, or null after 10 s. */
    private String awaitAgent(String part) {
        // An array because the lambda cannot assign a local.
        String[] line = new String[1];
        // Each poll waits briefly for a matching line. An interruption stops the polling and
        // returns the line as it stands, and 10000 ms without a match leaves it null.
        Screens.until(() -> {
            try {
                line[0] = server.awaitLine(l -> l.contains(part), 20);
            } catch (InterruptedException e) {
                return true;
            }
            return line[0] != null;
        }, 10000);
        return line[0];
    }

    /** The state a granted licence gives: closed network and a product id. */
    private void grantLicenceState() {
        CommPostService svc = service.get();
        svc.setClosedNetFlg(1);
        CommPostBase.CamDeviceInfo info = svc.getClient().getDviceInfoData();
        // Only the product id changes; the other device info values are written back as read.
        svc.setAppSetting(info.mCamName, PRODUCT, info.mReso, info.mStandard, info.mVersion);
    }

    @Test
    public void appStartsAndBindsTheServiceWhoseReceiversReportAndUnbindsOnExit() {
        assertEquals(CommPostService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.svc_state_init),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set on the system, then the broadcast the system would send follows; after
        // idle the service's receiver has copied it into the device status.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(7, service.get().getClient().getDviceStatus().mAudioLevel);
        exit();
        // The activity's teardown in exit unbinds the connection it bound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void changedSettingsReachTheServiceDeviceInfo() {
        activity.get().mSetting.setSettingString(MainActivity.STC_CONFIG_CAM_NAME, "JobCam");
        // No idle is needed: the setting reaches the service's device info within the call.
        assertEquals("JobCam", service.get().getClient().getDviceInfoData().mCamName);
    }

    @Test
    public void savedServerAddressIsKeptAndHandedToTheService() throws Exception {
        service.get().setClosedNetFlg(1);
        MainActivity main = activity.get();
        main.findViewById(R.id.btn_setting).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.list);
        int row = SettingContent.getItemPosition("CommPostAddr");
        // Scrolling first lays the row out, as findViewHolderForAdapterPosition finds only rows
        // that are laid out.
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        ((EditText) main.findViewById(R.id.edt_cmhd_address_value1)).setText("127.0.0.1");
        ((EditText) main.findViewById(R.id.edt_cmhd_port_value1)).setText(String.valueOf(server.tcpPort()));
        ((EditText) main.findViewById(R.id.edt_cmhd_rest_port_value1)).setText(String.valueOf(server.httpsPort()));
        main.findViewById(R.id.btn_save).performClick();
        idle();

        // The settings file is JSON whose CommPostAddr value is itself a JSON string, so it is
        // parsed twice.
        JSONObject saved = new JSONObject(new JSONObject(new String(Files.readAllBytes(conf.toPath()),
                StandardCharsets.UTF_8)).getString("CommPostAddr"));
        assertEquals(server.tcpPort(), saved.getInt("Port1"));
        // Saving also handed the address to the service, whose primary entry carries the REST
        // port.
        CommPostInfo primary = service.get().mZRMS.getPrimaryAddr();
        assertEquals("127.0.0.1", primary.mAddr);
        assertEquals(server.httpsPort(), primary.mRestApiPort);
    }

    @Test
    public void serverStartAndStopCommandsRunTheLiveSession() throws Exception {
        grantLicenceState();
        // Points the app at the stub; the agent then connects and reports itself.
        activity.get().setCommPostAddr("127.0.0.1", server.tcpPort(), "", 0, server.httpsPort(), 0);
        // The agent's report carries the product id under key 2 and 1.4.4 under key 5.
        String line = awaitAgent("\"2\":\"" + PRODUCT + "\"");
        assertTrue(line, line.contains("\"5\":\"1.4.4\""));
        TextView status = activity.get().findViewById(R.id.txt_live_status);

        server.sendCommand(START);
        // The agent reports connected under key 7 once the live session is up, and the app's
        // status view shows the same word.
        assertNotNull(awaitAgent("\"7\":\"connected\""));
        assertEquals("connected", status.getText().toString());
        // the command's values reached the core before the session started, not the saved settings
        String log = Screens.coreLog(activity.get());
        // (?s) lets .* span lines, so the three calls must appear in this order, with other lines
        // allowed between them.
        assertTrue(log, log.matches("(?s).* setChannel 3\n.* setCodec 1\n.* liveStart 127.0.0.1:5000\n.*"));

        server.sendCommand("{\"action\":\"stop\"}");
        assertNotNull(awaitAgent("\"7\":\"disconnected\""));
        assertEquals("disconnected", status.getText().toString());
    }

    @Test
    public void connectInfoFromTheServerPresetsTheDestinationOfStart() {
        grantLicenceState();
        activity.get().setCommPostAddr("127.0.0.1", server.tcpPort(), "", 0, server.httpsPort(), 0);
        assertNotNull(awaitAgent("\"2\":\"" + PRODUCT + "\""));
        server.sendCommand("{\"action\":\"getconnectinfo\",\"data\":{\"target\":\"\",\"addr\":\"127.0.0.1\","
                + "\"port\":5000,\"frame_frequency\":1}}");
        // The agent's reply to getconnectinfo is recognised by PAL under key 4.
        assertNotNull(awaitAgent("\"4\":\"PAL\""));
        // the app takes the destination and tells the service it has (resetUpdateIntent)
        assertTrue(Screens.until(() -> !service.get().isIntentRunning(), 3000));

        // no address is kept in the list: Start goes to the preset destination
        activity.get().findViewById(R.id.btn_live_start).performClick();
        assertNotNull(awaitAgent("\"7\":\"connected\""));
        activity.get().doLiveStop();
        assertNotNull(awaitAgent("\"7\":\"disconnected\""));
    }

    @Test
    public void startWhileTheAppIsGoneLaunchesIt() {
        grantLicenceState();
        activity.get().setCommPostAddr("127.0.0.1", server.tcpPort(), "", 0, server.httpsPort(), 0);
        assertNotNull(awaitAgent("\"2\":\"" + PRODUCT + "\""));
        // The activity is destroyed and unbound before the commands arrive.
        exit();
        server.sendCommand("{\"action\":\"getconnectinfo\",\"data\":{\"target\":\"\",\"addr\":\"127.0.0.1\","
                + "\"port\":5000,\"frame_frequency\":1}}");
        server.sendCommand(START);
        // A start with no app bound makes the service launch MainActivity; the poll checks each
        // recorded activity start for it.
        assertTrue(Screens.until(() -> {
            Intent launch = shadowOf(app).getNextStartedActivity();
            return launch != null && MainActivity.class.getName().equals(launch.getComponent().getClassName());
        }, 10000));
        // the app binds again: the service hands it each command it kept, once
        shadowOf(app).clearBroadcastIntents();
        service.get().onBind(started);
        // Broadcasts without a Command extra are dropped, so the list holds only the commands
        // handed over, in the order the server sent them.
        assertEquals(List.of("GetConnectInfo", "Start"), shadowOf(app).getBroadcastIntents().stream()
                .map(i -> i.getStringExtra("Command")).filter(Objects::nonNull).collect(Collectors.toList()));
    }

    @Test
    public void restartFromTheLockViewClosesIt() {
        service.get().showLockView();
        assertTrue(service.get().isLockViewVisible());
        // the lock view relaunches the app every 5 s; the system hands the launch to the running activity
        Intent[] restart = new Intent[1];
        // The assignment inside the condition keeps the matching intent for the delivery below.
        assertTrue(Screens.until(() -> (restart[0] = shadowOf(app).getNextStartedActivity()) != null
                && "Restart".equals(restart[0].getStringExtra("StcCommand")), 10000));
        // newIntent delivers the relaunch to the running activity, which closes the lock view.
        activity.newIntent(restart[0]);
        assertFalse(service.get().isLockViewVisible());
    }

    @Test
    public void capturedImageIsUploadedToTheServer() throws Exception {
        grantLicenceState();
        activity.get().setCommPostAddr("127.0.0.1", server.tcpPort(), "", 0, server.httpsPort(), 0);
        Bitmap image = Bitmap.createBitmap(240, 135, Bitmap.Config.RGB_565);
        image.eraseColor(Color.BLUE);
        activity.get().onCaptureImage(image);
        assertTrue(Screens.until(() -> server.lastImage() != null, 10000));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The expected bytes come from compressing the same bitmap as JPEG at quality 80, so the
        // upload must use that format and quality unchanged.
        image.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        assertArrayEquals(jpeg.toByteArray(), server.lastImage());
        // The upload's key is the product id set by grantLicenceState.
        assertEquals(PRODUCT, server.lastKey());
    }
}
