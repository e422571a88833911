/*
 * Checker for an external camera that probes nothing: it passes no activity, so the base
 * constructor skips all probing and tracing. In place of probed cameras it serves a fixed pair of
 * camera entries, and it always recommends API 4.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.util.Size;

public class DeviceUVCChecker extends DeviceCheckerBase {

    public DeviceUVCChecker(DeviceLogger logger) {
        super(null, logger);
    }

    @Override
    public CameraDeviceInfo getSupportCameraDevice(int cameraApi, int position, int vWidth, int vHeight, double fps){

        // The fixed entries are added on the first call only, while the list is empty, so queries
        // made before that see no cameras. Each entry offers fixed 30 and 25 fps and sizes
        // 1920x1080, 1280x720 and 640x480 under API 4, so requests with other API numbers find
        // nothing.
        if( mDeviceList.size() == 0 ){
            CameraDeviceInfo info = new CameraDeviceInfo();
            info.mCameraAPI = 4;
            info.mInOut = CameraDeviceInfo.CAMERA_FACE_OUT;
            info.mFPSList.add( new FrameRates(30, 30) );
            info.mFPSList.add( new FrameRates(25, 25) );
            info.mSizeList.add( new Size(1920,1080));
            info.mSizeList.add( new Size(1280,720));
            info.mSizeList.add( new Size(640,480));
            info.mFocusMan = "";
            info.mFocusAuto = "";
            mDeviceList.add(info);

            info = new CameraDeviceInfo();
            info.mCameraAPI = 4;
            info.mInOut = CameraDeviceInfo.CAMERA_FACE_IN;
            info.mFPSList.add( new FrameRates(30, 30) );
            info.mFPSList.add( new FrameRates(25, 25) );
            info.mSizeList.add( new Size(1920,1080));
            info.mSizeList.add( new Size(1280,720));
            info.mSizeList.add( new Size(640,480));
            info.mFocusMan = "";
            info.mFocusAuto = "";
            mDeviceList.add(info);
        }
        return super.getSupportCameraDevice(cameraApi, position, vWidth, vHeight, fps);
    }

    @Override
    public int getRecommendCameraAPI(){
        return 4; // api 4固定
    }
}
