/*
 * Stand-in for com.serenegiant.usb.Size,
 * part of the outside USB-camera library that no registry serves. No USB camera exists here,
 * so this reports none. Only the members that jp.co.zensavia.stc.sdk.camera.UVCCameraImpl
 * calls or implements.
 */
package com.serenegiant.usb;

/**
 * One preview size of a USB camera. type is the UVC format code (4 uncompressed, 6 MJPEG).
 */
public class Size {
    public int type;
    public int width;
    public int height;
    public int frameIntervalType;
    public int frameIntervalIndex;

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
