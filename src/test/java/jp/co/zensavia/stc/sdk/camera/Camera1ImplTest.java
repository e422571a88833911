/*
 * Opens Camera1Impl on a registered camera 0, reaches its Camera object by reflection, and gives
 * it zoom parameters. It then checks zoom, capture configuration and a restart. The proxy given to
 * the capture answers false to every boolean method and null to any other, so its callbacks do
 * nothing.
 */
package jp.co.zensavia.stc.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import jp.co.zensavia.stc.sdk.CameraBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** The legacy Camera capture on a device with one back camera (1920x1080 at 30 fps, zoom up to 4x). */
@RunWith(RobolectricTestRunner.class)
public class Camera1ImplTest {

    private Camera1Impl mCamera;
    private Camera mDevice;

    private void open() throws Exception {
        // A default CameraInfo has facing 0, the back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        StcCameraProxy proxy = (StcCameraProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StcCameraProxy.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        mCamera = new Camera1Impl(Robolectric.buildActivity(Activity.class).setup().get(), 1, proxy, 3, Camera2ImplTest.checker(1), null);
        assertTrue(mCamera.open(false));
        Field device = Camera1Impl.class.getDeclaredField("mCamera");
        device.setAccessible(true);
        mDevice = (Camera) device.get(mCamera);
        // Four ratios cover indices 0 to 3 with max-zoom 3, so a ratio of 400 maps to index 3 and
        // 100 to index 0, as the asserts below read back.
        Camera.Parameters params = mDevice.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "3");
        params.set("zoom-ratios", "100,200,300,400");
        mDevice.setParameters(params);
        // Lets 150 ms of main-looper time pass so that what the open posted gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // ready
    }

    @Test
    public void zoomSetsTheDeviceIndexAndAnUnsupportedConfigIsRefused() throws Exception {
        open();
        assertEquals(0, mCamera.setCameraZoom(400));
        assertEquals(3, mDevice.getParameters().getZoom());
        assertEquals(0, mCamera.setCameraZoom(100));
        assertEquals(0, mDevice.getParameters().getZoom());
        // no front camera
        assertEquals(-1, mCamera.setCaptureConfig(1920, 1080, Camera.CameraInfo.CAMERA_FACING_FRONT, 30));
    }

    @Test
    public void restartStartsTheEncoderOnce() throws Exception {
        open();
        mCamera.requestAction(CameraBase.EncodeAction.Restart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // ready again
        // After the restart and 150 ms, one message must remain on the main queue; a second would
        // mean the encoder start was posted twice.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        assertEquals(1, queue.internalGetSize()); // the encoder start
    }
}
