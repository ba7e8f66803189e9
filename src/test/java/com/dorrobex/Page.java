package com.dorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** A page of the app with its UZWebView, calling modules as the engine does. */
public class Page {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final UZWebView webView;

    /**
     * secureValues alternate key and value; an odd count throws.
     */
    public Page(String... secureValues) {
        Properties keys = new Properties();
        for (int i = 0; i < secureValues.length; i += 2) {
            keys.setProperty(secureValues[i], secureValues[i + 1]);
        }
        webView = new UZWebView(activity, keys);
        activity.setContentView(webView);
    }

    /**
     * Modules need a public constructor taking the UZWebView.
     */
    public <T extends UZModule> T module(Class<T> type) throws Exception {
        return type.getConstructor(UZWebView.class).newInstance(webView);
    }

    /** Calls jsmethod_<method>; each result {ret, err} of the call is added to the returned list. */
    public List<JSONObject[]> call(UZModule module, String method, String args) throws Exception {
        final List<JSONObject[]> results = new ArrayList<JSONObject[]>();
        UZModuleContext context = new UZModuleContext(method, new JSONObject(args), webView,
                new UZModuleContext.Callback() {
                    @Override
                    public void onResult(JSONObject ret, JSONObject err) {
                        // Callbacks are delivered on the main looper, so the list is filled while
                        // idle or await runs.
                        results.add(new JSONObject[] {ret, err});
                    }
                });
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        // Runs callbacks posted so far. Results from other threads can come later, which is what
        // await is for.
        idle();
        return results;
    }

    /** Runs the main looper until the list holds count results, for at most 5 s. */
    public static void await(List<?> results, int count) throws InterruptedException {
        // await does not fail on timeout; callers assert the size themselves.
        long end = System.currentTimeMillis() + 5000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
