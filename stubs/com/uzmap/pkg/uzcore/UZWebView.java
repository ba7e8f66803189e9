/*
 * Stand-in for the APICloud engine (the host program, not to be had here): a page of the app. It
 * holds the views that modules put in it and the app's secure values, which the host loads.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.Properties;

public class UZWebView extends RelativeLayout {

    private final Activity activity;
    private final Properties secureValues;

    public UZWebView(Activity activity, Properties secureValues) {
        super(activity);
        this.activity = activity;
        this.secureValues = secureValues;
        UZResourcesIDFinder.context = activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity;
    }

    public String getSecureValue(String key) {
        return secureValues.getProperty(key, "");
    }
}
