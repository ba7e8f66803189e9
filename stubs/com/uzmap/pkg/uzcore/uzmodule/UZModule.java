/*
 * Stand-in for the APICloud engine (the host program, not to be had here): the base of a module,
 * created once per page with that page.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

    protected Activity mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.getActivity();
    }

    public Activity getContext() {
        return mContext;
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    public String getSecureValue(String key) {
        return mWebView.getSecureValue(key);
    }

    /**
     * Puts the view in the page; the params' size and margins are in dip. This page is the only
     * frame and does not scroll, so fixedOn, fixed and the last flag change nothing here.
     */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed,
            boolean flag) {
        float density = mContext.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams px = new RelativeLayout.LayoutParams(Math.round(params.width * density),
                Math.round(params.height * density));
        px.leftMargin = Math.round(params.leftMargin * density);
        px.topMargin = Math.round(params.topMargin * density);
        mWebView.addView(view, px);
    }

    public void removeViewFromCurWindow(View view) {
        mWebView.removeView(view);
    }

    /**
     * widget:// is the app's packaged folder, which stays a file:// URL; fs:// is the app's
     * storage on the SD card. Other paths are returned as they are.
     */
    public String makeRealPath(String path) {
        if (path.startsWith("widget://")) {
            return "file:///android_asset/widget/" + path.substring(9);
        }
        if (path.startsWith("fs://")) {
            return new File(mContext.getExternalFilesDir(null), path.substring(5)).getAbsolutePath();
        }
        return path;
    }

    protected void onClean() {
    }
}
