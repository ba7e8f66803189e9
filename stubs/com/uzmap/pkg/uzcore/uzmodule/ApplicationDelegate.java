/*
 * Stand-in for the APICloud engine (the host program, not to be had here): the app-wide hooks a
 * module package may name in module.json. The engine calls them at app start and per activity.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {

    public void onApplicationCreate(Context context) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityFinish(Activity activity) {
    }
}
