/*
 * Stand-in for the APICloud engine (the host program, not to be had here): one JavaScript call,
 * its arguments and its callback. Results reach the host's callback on the main thread through
 * the engine's helper e, and are logged through its helper d.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;

import com.uzmap.pkg.a.d.d;
import com.uzmap.pkg.a.d.e;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The JavaScript callback(ret, err) of the call. */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err);
    }

    private final String name;
    private final JSONObject args;
    private final Activity context;
    private volatile Callback callback;

    public UZModuleContext(String name, JSONObject args, UZWebView page, Callback callback) {
        this.name = name;
        this.args = args;
        this.context = page.getActivity();
        this.callback = callback;
    }

    public String optString(String key, String fallback) {
        return args.optString(key, fallback);
    }

    public int optInt(String key, int fallback) {
        return args.optInt(key, fallback);
    }

    public long optLong(String key, long fallback) {
        return args.optLong(key, fallback);
    }

    public double optDouble(String key, double fallback) {
        return args.optDouble(key, fallback);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return args.optBoolean(key, fallback);
    }

    public JSONObject optJSONObject(String key) {
        return args.optJSONObject(key);
    }

    public JSONArray optJSONArray(String key) {
        return args.optJSONArray(key);
    }

    public Activity getContext() {
        return context;
    }

    /** With delete true the callback is dropped after this result. */
    public void success(JSONObject ret, boolean delete) {
        deliver(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        deliver(ret, err, delete);
    }

    /** Drops the callback: later results of this call go nowhere. */
    public void interrupt() {
        callback = null;
    }

    private void deliver(final JSONObject ret, final JSONObject err, boolean delete) {
        final Callback target = callback;
        if (delete) {
            callback = null;
        }
        if (target == null) {
            return;
        }
        d.a(name, "ret=" + ret + " err=" + err);
        e.a(new Runnable() {
            @Override
            public void run() {
                target.onResult(ret, err);
            }
        });
    }
}
