/*
 * Opens the SDK camera screen with no preview added, briefly pauses and resumes it, and checks
 * what its JPEG send task has queued and how a preview position is refused.
 */
package jp.co.zensavia.stc.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** The SDK's camera screen as an app that has not yet added its preview. */
@RunWith(RobolectricTestRunner.class)
public class StcCameraActivityTest {

    @Test
    public void quickPauseKeepsOneCaptureSendAndAPositionWaitsForThePreview() throws Exception {
        ActivityController<StcCameraActivity> controller = Robolectric.buildActivity(StcCameraActivity.class).setup();
        controller.pause().resume(); // e.g. a dialog covering it briefly
        // Reflection reaches the private send task's handler, whose looper queue must hold exactly
        // one message, so the pause and resume must not leave a second send queued.
        Field task = StcCameraActivity.class.getDeclaredField("jpegSendTask_");
        task.setAccessible(true);
        Field handler = task.getType().getDeclaredField("mHandler");
        ShadowPausedMessageQueue queue = Shadow.extract(((Handler) handler.get(task.get(controller.get()))).getLooper().getQueue());
        assertEquals(1, queue.internalGetSize());

        assertEquals(-1, controller.get().setPreviewPosition(10, 20)); // no camera yet
        // Runs whatever is still due on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
