/*
 * Stand-in for com.serenegiant.usb.widget.CameraViewInterface,
 * part of the outside USB-camera library that no registry serves. No USB camera exists here,
 * so this reports none. Only the members that jp.co.zensavia.stc.sdk.camera.UVCCameraImpl
 * calls or implements.
 */
package com.serenegiant.usb.widget;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * The view a USB camera's preview is drawn into.
 */
public interface CameraViewInterface {
    interface Callback {
    }

    void onPause();

    void onResume();

    void setCallback(Callback callback);

    SurfaceTexture getSurfaceTexture();

    Surface getSurface();

    boolean hasSurface();

    Bitmap captureStillImage(int width, int height);
}
