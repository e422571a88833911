package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live screen: Start to the selected address and port and Stop, each state the core reports on the screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionJobTest {
    private MainActivity activity;

    /** What the screen shows: the status, then which of Start and Stop can be tapped. */
    private String screen() {
        return ((TextView) activity.findViewById(R.id.txt_live_status)).getText()
                + (activity.findViewById(R.id.btn_live_start).isEnabled() ? " start" : "")
                + (activity.findViewById(R.id.btn_live_stop).isEnabled() ? " stop" : "");
    }

    /** Taps a button and collects each new screen until the status is last. */
    private List<String> tapAndFollow(int button, String last) {
        List<String> seen = new ArrayList<>(List.of(screen()));
        activity.findViewById(button).performClick();
        assertTrue(Screens.step(() -> seen.get(seen.size() - 1).startsWith(last + " "), () -> {
            if (!seen.get(seen.size() - 1).equals(screen())) seen.add(screen());
        }, 10000));
        return seen.subList(1, seen.size());
    }

    /** The core keeps its state for the JVM: it is left idle. */
    @After
    public void tearDown() {
        activity.doLiveStop();
        Screens.until(activity::isStcStopped, 10000);
    }

    @Test
    public void startAndStopFollowTheCore() throws Exception {
        activity = Screens.start().get();
        activity.mSetting.addAddress("Studio", "127.0.0.1:5000", true);
        assertTrue(screen().endsWith(" start"));

        assertEquals(List.of("connecting stop", "connected stop"), tapAndFollow(R.id.btn_live_start, "connected"));
        assertTrue(Screens.coreLog(activity).contains(" liveStart 127.0.0.1:5000\n"));
        assertEquals(List.of("disconnecting", "disconnected start"), tapAndFollow(R.id.btn_live_stop, "disconnected"));
        assertTrue(activity.isStcStopped());
    }
}
