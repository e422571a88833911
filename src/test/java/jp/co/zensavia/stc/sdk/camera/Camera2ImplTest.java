package jp.co.zensavia.stc.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** The Camera2 capture: opening, recording and its configuration, on a back camera without flash. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ImplTest {

    private static Looper background(Camera2Impl camera) throws Exception {
        Field thread = Camera2Impl.class.getDeclaredField("mBackgroundThread");
        thread.setAccessible(true);
        return ((HandlerThread) thread.get(camera)).getLooper();
    }

    /** Lets 300 ms pass and the camera's thread run what is due. */
    private static void idle(Camera2Impl camera) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(background(camera)).idle();
    }

    /** A checker that lists the back camera "0" for the api, at 1920x1080 and 30 fps. */
    static DeviceCheckerBase checker(int api) {
        DeviceCheckerBase checker = new DeviceCheckerBase(null, null) { };
        DeviceCheckerBase.CameraDeviceInfo info = checker.new CameraDeviceInfo();
        info.mCameraAPI = api;
        info.mCameraId = "0";
        info.mSizeList.add(new Size(1920, 1080));
        info.mFPSList.add(checker.new FrameRates(30, 30));
        checker.mDeviceList.add(info);
        return checker;
    }

    /** A Camera2 capture of that camera when withDevice; else its checker lists only a Camera1 one. */
    private static Camera2Impl camera(boolean withDevice) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (withDevice) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {1});
            shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
            shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
        }
        return new Camera2Impl(activity, 1, null, 3, checker(withDevice ? 2 : 1), null);
    }

    @Test
    public void withoutDeviceOpenFailsAndAnUnsupportedConfigIsRefused() {
        Camera2Impl camera = camera(false);
        assertFalse(camera.open(false));
        assertEquals(-1, camera.setCaptureConfig(1280, 720, CameraCharacteristics.LENS_FACING_FRONT, 30));
    }

    @Test
    public void recordingStartsOnceAndAgainAfterAQuickStop() throws Exception {
        Camera2Impl camera = camera(true);
        assertTrue(camera.open(true));
        idle(camera);
        assertFalse(camera.isSupportTorch()); // no flash, though it lists AE modes
        // the platform reports the session active (Robolectric does not)
        camera.mCameraCaptureSessionCallback.onActive(null);
        ShadowPausedMessageQueue queue = Shadow.extract(background(camera).getQueue());
        assertEquals(1, queue.internalGetSize()); // one encoder start
        camera.RecStop();
        idle(camera);
        camera.RecStart();
        assertTrue(camera.isStarted());
        camera.close();
    }
}
