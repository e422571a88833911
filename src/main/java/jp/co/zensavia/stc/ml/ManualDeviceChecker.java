/*
 * Supplies camera devices from the device list the base class keeps, filling it from the activity
 * on the first query that finds it empty. The camera API chosen through setCameraAPI, 1 until set,
 * is reported as the recommended one.
 */
package jp.co.zensavia.stc.ml;

import android.app.Activity;

import jp.co.zensavia.stc.sdk.camera.DeviceCheckerBase;
import jp.co.zensavia.stc.sdk.camera.DeviceLogger;

public class ManualDeviceChecker extends DeviceCheckerBase {

    private Activity mActivity = null;

    private int mSelectedCameraAPI = 1;

    public ManualDeviceChecker(Activity activity, DeviceLogger logger) {
        super(null, logger );
        mActivity = activity;
    }

    @Override
    public CameraDeviceInfo getSupportCameraDevice( int mode, int direction, int width, int height, double rate) {
        if( mDeviceList.size() == 0 ) {
            makeDevicdeInfo(mActivity);
        }
        return super.getSupportCameraDevice(mode, direction, width, height, rate);
    }

    @Override
    public int getRecommendCameraAPI() {
        return mSelectedCameraAPI;
    }

    public void setCameraAPI(int api){
        mSelectedCameraAPI = api;
    }

}
