/*
 * Stand-in for com.serenegiant.usb.common.AbstractUVCCameraHandler,
 * part of the outside USB-camera library that no registry serves. No USB camera exists here,
 * so this reports none. Only the members that jp.co.zensavia.stc.sdk.camera.UVCCameraImpl
 * calls or implements.
 */
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {
    /**
     * Called once for each preview frame of the open camera.
     */
    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] nv21Yuv);
    }
}
