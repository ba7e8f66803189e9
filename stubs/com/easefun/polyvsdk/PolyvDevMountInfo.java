/*
 * Replacement for the Polyv SDK (outside code, not to be had here): the state of the device's
 * external storage (the SD card).
 */
package com.easefun.polyvsdk;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

public class PolyvDevMountInfo {

    public interface OnLoadCallback {
        void callback();
    }

    private static final PolyvDevMountInfo INSTANCE = new PolyvDevMountInfo();

    private volatile boolean sdCardAvailable;
    private volatile String sdCardPath;

    public static PolyvDevMountInfo getInstance() {
        return INSTANCE;
    }

    /** Reads the storage state, then calls back on the main thread. */
    public void init(Context context, final OnLoadCallback callback) {
        sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.callback();
            }
        });
    }

    public boolean isSDCardAvaiable() {
        return sdCardAvailable;
    }

    public String getSDCardPath() {
        return sdCardPath;
    }
}
