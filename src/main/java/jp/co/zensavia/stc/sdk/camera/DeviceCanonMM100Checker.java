/*
 * Reports a fixed pair of camera devices for camera API 3 instead of probing hardware: one
 * outward-facing and one inward-facing, each at 1280x720 with 30 and 25 fps.
 * getSupportCameraDevice fills mDeviceList on first use and then leaves the matching to the base
 * class.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.util.Size;

public class DeviceCanonMM100Checker extends  DeviceCheckerBase {

    public DeviceCanonMM100Checker(DeviceLogger logger){
        // The base class receives a null activity.
        super(null, logger);
    }

    @Override
    public CameraDeviceInfo getSupportCameraDevice(int api_type, int position, int w, int h, double framerate) {
        // Filling only while the list is empty keeps repeated calls from adding duplicate entries.
        if(mDeviceList.size() == 0){
            CameraDeviceInfo devinfo_rx = new CameraDeviceInfo();
            devinfo_rx.mCameraAPI = 3;
            devinfo_rx.mInOut = CameraDeviceInfo.CAMERA_FACE_OUT;
            devinfo_rx.mFPSList.add(new FrameRates(30.0, 30.0));
            devinfo_rx.mFPSList.add(new FrameRates(25.0, 25.0));
            devinfo_rx.mSizeList.add(new Size(1280, 720));


            devinfo_rx.mFocusMan = "";
            devinfo_rx.mFocusAuto = "";
            mDeviceList.add(devinfo_rx);


            CameraDeviceInfo devinfo_tx = new CameraDeviceInfo();
            devinfo_tx.mCameraAPI = 3;
            devinfo_tx.mInOut = CameraDeviceInfo.CAMERA_FACE_IN;
            devinfo_tx.mFPSList.add(new FrameRates(30.0, 30.0));
            devinfo_tx.mFPSList.add(new FrameRates(25.0, 25.0));
            devinfo_tx.mSizeList.add(new Size(1280, 720));


            devinfo_tx.mFocusMan = "";
            devinfo_tx.mFocusAuto = "";
            mDeviceList.add(devinfo_tx);
        }
        return super.getSupportCameraDevice(api_type, position, w, h, framerate);
    }

    @Override
    public int getRecommendCameraAPI(){
        // Matches the API number given to both device entries and the one CanonCameraImpl.open
        // requests.
        return 3;
    }
}
