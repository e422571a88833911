/*
 * Stand-in for com.serenegiant.usb.IFrameCallback,
 * part of the outside USB-camera library that no registry serves. No USB camera exists here,
 * so this reports none. Only the members that jp.co.zensavia.stc.sdk.camera.UVCCameraImpl
 * calls or implements.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
