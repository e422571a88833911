/*
 * Registers a shadow that counts open Camera objects, then builds a DeviceAutoChecker on a back
 * camera with a null second argument. Construction must release each camera it opens, and
 * getDeviceInfo(1) must list two capture sizes.
 */
package jp.co.zensavia.stc.sdk.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The camera probe at construction, on a back camera with no separate video sizes (as the stand-in has). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCheckerBaseTest.CountedCamera.class)
public class DeviceCheckerBaseTest {

    /** Counts the cameras open. */
    @Implements(Camera.class)
    public static class CountedCamera extends ShadowCamera {
        /**
         * Static and never reset: open adds one and release takes one away, so 0 means every open
         * was released.
         */
        static int mOpen = 0;

        @Implementation
        protected static Camera open(int cameraId) {
            mOpen++;
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void release() {
            mOpen--;
            super.release();
        }
    }

    @Test
    public void probeWithoutALoggerListsAndReleasesTheCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        DeviceCheckerBase checker = new DeviceAutoChecker(Robolectric.buildActivity(Activity.class).get(), null);
        // A nonzero count would mean the probe left a camera open.
        assertEquals(0, CountedCamera.mOpen);
        // Video takes the preview sizes.
        assertEquals(2, checker.getDeviceInfo(1).getCaptureSize().length);
    }
}
