/*
 * Stand-in for com.jiangdg.usbcamera.UVCCameraHelper,
 * part of the outside USB-camera library that no registry serves. No USB camera exists here,
 * so this reports none. Only the members that jp.co.zensavia.stc.sdk.camera.UVCCameraImpl
 * calls or implements.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.List;

/**
 * Watches for USB cameras and runs the one that is opened. None can be attached or opened here:
 * a permission request is answered with onCancelDev, and no preview frame ever arrives.
 */
public class UVCCameraHelper {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onCancelDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    private static UVCCameraHelper sInstance;

    private Activity mActivity;
    private CameraViewInterface mCameraView;
    private OnMyDevConnectListener mListener;
    private AbstractUVCCameraHandler.OnPreViewResultListener mPreviewListener;
    private boolean mRegistered;
    private int mFrameFormat = FRAME_FORMAT_MJPEG;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public static synchronized UVCCameraHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UVCCameraHelper();
        }
        return sInstance;
    }

    public void setDefaultFrameFormat(int format) {
        mFrameFormat = format;
    }

    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        mActivity = activity;
        mCameraView = cameraView;
        mListener = listener;
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        mPreviewListener = listener;
    }

    public void registerUSB() {
        mRegistered = true;
    }

    public void unregisterUSB() {
        mRegistered = false;
    }

    /**
     * Kept for the camera once it is open; none is, so no preview starts.
     */
    public void updateResolution(int width, int height, int format, boolean force) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        mFrameFormat = format;
    }

    /**
     * No USB camera can be opened here, so the request is refused.
     */
    public void requestPermission(UsbDevice device) {
        if (mListener != null) {
            mListener.onCancelDev(device);
        }
    }

    public void closeCamera() {
    }

    /**
     * The open camera's sizes: null, as no camera is open.
     */
    public List<Size> getSupportedPreviewSizes() {
        return null;
    }
}
