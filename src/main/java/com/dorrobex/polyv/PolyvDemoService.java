package com.dorrobex.polyv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's background service, started at app start and stopped when an activity finishes.
 */
public class PolyvDemoService extends Service {

    /**
     * The service is only started, never bound, so there is no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
