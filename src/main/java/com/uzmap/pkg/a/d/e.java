/*
 * Shares one lazily built Handler on the main looper among all the static helpers, guarded by lock
 * a. The helpers post, delay, cancel or run a task inline. b() drops the handler so that the next
 * call builds a fresh one.
 */
package com.uzmap.pkg.a.d;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers for posting work to the main thread.
 */
public class e {
    private static final Object a = new Object();
    private static boolean b = false;
    private static Handler c = null;

    // Lazily creates the main-looper handler.
    private static Handler c() {
        synchronized (a) {
            if (c == null) {
                if (b) throw new RuntimeException("Did not yet override the UI thread");
                c = new Handler(Looper.getMainLooper());
            }
            return c;
        }
    }

    /**
     * Runs the task at once when already on the main thread; otherwise it is queued and runs
     * later.
     */
    public static void a(Runnable r) {
        if (a()) {
            // Fast-path
            r.run();
        } else {
            c().post(r);
        }
    }

    public static void b(Runnable task) {
        c().post(task);
    }

    public static void a(Runnable task, long delayMillis) {
        c().postDelayed(task, delayMillis);
    }

    public static void c(Runnable task) {
        c().removeCallbacks(task);
    }

    /**
     * True only when the calling thread's looper is the main looper; creates the handler if
     * needed.
     */
    public static boolean a() {
        return c().getLooper() == Looper.myLooper();
    }

    public static void b() {
        synchronized (a) {
            if (c != null) {
                // Clears messages with what 0 from the old handler before it is discarded.
                c.removeMessages(0);
            }
            c = null;
        }
    }
}
