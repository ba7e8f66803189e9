/*
 * Four static logging calls, each forwarding its tag and text to one android.util.Log level: a to
 * info, b to debug, c to warn and d to error.
 */
package com.uzmap.pkg.a.d;

import android.util.Log;

/**
 * Thin wrappers around {@link Log}.
 */
public class d {

    public static void a(final String tag, final String log) {
        Log.i(tag, log);
    }

    public static void b(final String tag, final String log) {
        Log.d(tag, log);
    }

    public static void c(final String tag, final String log) {
        Log.w(tag, log);
    }

    public static void d(final String tag, final String log) {
        Log.e(tag, log);
    }

}
