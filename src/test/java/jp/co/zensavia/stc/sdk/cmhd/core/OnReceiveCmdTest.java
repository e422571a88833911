/*
 * Drives CommPostBase's private static onReceiveCmd by reflection with JSON command lines and
 * records what the request receiver is told. setUp puts a recording receiver on the shared client
 * instance, and tearDown puts the earlier one back, so each test sees only its own calls. Each
 * callback appends a short name to calls, and the two that carry a CommPostTargetInfo also append
 * it to targets in arrival order.
 */
package jp.co.zensavia.stc.sdk.cmhd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.stc.sdk.cmhd.service.CommPostClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The command lines the agent hands to CommPostBase.onReceiveCmd, and what reaches the receiver. */
@RunWith(RobolectricTestRunner.class)
public class OnReceiveCmdTest {
    /**
     * The body of a start command's data object, without braces or codec; tests append the codec
     * to complete it.
     */
    private static final String START_DATA = "\"slave_level\":2,\"target\":\"\",\"addr\":\"127.0.0.1\",\"port\":5000,"
            + "\"audio_frequency\":48000,\"audio_stereo\":1,\"audio_band\":128,\"encryption\":0,\"automatic_recording\":1,"
            + "\"mixing_local_audio\":0,\"channel\":3,\"frame_frequency\":1";

    private final List<String> calls = new ArrayList<>();
    private final List<CommPostTargetInfo> targets = new ArrayList<>();
    private CommPostBase base;
    private CommPostRequestReceiver previous;

    @Before
    public void setUp() {
        base = CommPostClient.getInstance(null);
        // Kept so tearDown can restore it; otherwise the recording receiver would stay on the
        // shared instance for later tests.
        previous = base.mReceiver;
        base.setRequestReceiver(new CommPostRequestReceiver() {
            public void onLiveStartRequest(CommPostTargetInfo pt) { calls.add("start"); targets.add(pt); }
            public void onLiveStopRequest() { calls.add("stop"); }
            public void onReceiveSlaveLevel(int level) { calls.add("slave " + level); }
            public void onGetConnectInfo(CommPostTargetInfo pt) { calls.add("info"); targets.add(pt); }
            public void wakeup() { calls.add("wakeup"); }
            public void onGPSSendError() { calls.add("gps error"); }
        });
    }

    @After
    public void tearDown() {
        base.setRequestReceiver(previous);
    }

    private static void receive(String line) throws Exception {
        Method m = CommPostBase.class.getDeclaredMethod("onReceiveCmd", String.class);
        m.setAccessible(true);
        // The target is null because the method is static; an exception it throws arrives wrapped
        // in InvocationTargetException and fails the test.
        m.invoke(null, line);
    }

    @Test
    public void startWithAllKeysGivesSlaveLevelThenTargetNamedByAddr() throws Exception {
        receive("{\"action\":\"start\",\"data\":{" + START_DATA + ",\"codec\":2}}");
        assertEquals(List.of("slave 2", "start"), calls);
        CommPostTargetInfo t = targets.get(0);
        // target is empty in the command, so the view name is taken from addr.
        assertEquals("127.0.0.1", t.mViewName);
        assertEquals(5000, t.mViewPort);
        assertEquals(48000, t.mAudioFrequency);
        assertEquals(3, t.mChannel);
        assertEquals(2, t.mCodec);
        // frame_frequency 1 arrives as mFrameType.
        assertEquals(1, t.mFrameType);
    }

    @Test
    public void startMissingAKeyDeliversOnlyTheSlaveLevel() throws Exception {
        receive("{\"action\":\"start\",\"data\":{" + START_DATA + "}}");
        // The slave level is reported before the target is complete, so a missing codec still lets
        // it through but no start follows.
        assertEquals(List.of("slave 2"), calls);
    }

    @Test
    public void stopReachesTheReceiver() throws Exception {
        receive("{\"action\":\"stop\"}");
        assertEquals(List.of("stop"), calls);
    }

    @Test
    public void getConnectInfoGivesAFreshTargetWithOnlyItsFourFields() throws Exception {
        receive("{\"action\":\"start\",\"data\":{" + START_DATA + ",\"codec\":2}}");
        receive("{\"action\":\"getconnectinfo\",\"data\":{\"target\":\"Viewer\",\"addr\":\"127.0.0.1\",\"port\":6000,"
                + "\"frame_frequency\":0}}");
        CommPostTargetInfo t = targets.get(1);
        assertEquals("Viewer", t.mViewName);
        assertEquals(6000, t.mViewPort);
        // Fields that getconnectinfo does not carry stay zero instead of coming from the earlier
        // start.
        assertEquals(0, t.mAudioFrequency);
        assertEquals(0, t.mCodec);
        assertNotSame(targets.get(0), t);
        assertEquals(5000, targets.get(0).mViewPort);
    }

    @Test
    public void unknownOrMissingActionAndBadJsonAreIgnored() throws Exception {
        receive("{\"action\":\"reboot\",\"data\":{}}");
        receive("{\"data\":{\"slave_level\":1}}");
        receive("{\"action\":\"start\"");
        // None of the three lines reaches the receiver, and none throws out of onReceiveCmd.
        assertEquals(List.of(), calls);
    }
}
