/*
 * Stand-in for com.serenegiant.utils.HandlerThreadHandler,
 * part of the outside USB-camera library that no registry serves. No USB camera exists here,
 * so this reports none. Only the members that jp.co.zensavia.stc.sdk.camera.UVCCameraImpl
 * calls or implements.
 */
package com.serenegiant.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler on its own started HandlerThread.
 */
public class HandlerThreadHandler extends Handler {
    public static HandlerThreadHandler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new HandlerThreadHandler(thread.getLooper());
    }

    private HandlerThreadHandler(Looper looper) {
        super(looper);
    }
}
