/*
 * Checks that the JPEG-file camera client survives start, stop and start again when it has no
 * frames to play. After the restart its timer must still accept a task, which fails if the timer's
 * thread has ended.
 */
package jp.co.zensavia.stc.sdk.camera;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.zensavia.stc.sdk.camera.ExternalCameraProxy.ExternalCameraStatus;

/** Playback of the test frames, of which there are none here. */
@RunWith(RobolectricTestRunner.class)
public class JpegFileCameraClientTest {

    @Test
    public void restartsAndItsTimerOutlivesAnEmptyFrameList() throws Exception {
        JpegFileCameraClient client = new JpegFileCameraClient(RuntimeEnvironment.getApplication(), new ExternalCameraProxy() {
            @Override public void onStatusChange(ExternalCameraStatus status) { }
            @Override public void onFrameData(byte[] buffer, int streamId) { }
            @Override public void onError(int errCode) { }
        });
        client.start();
        client.stop();
        client.start();
        // The pause lets the timer's thread run its work on the empty frame list before the check.
        Thread.sleep(100);
        // A timer whose thread died takes no more tasks.
        client.mTimer.schedule(new TimerTask() {
            @Override public void run() { }
        }, 0);
        client.stop();
    }
}
