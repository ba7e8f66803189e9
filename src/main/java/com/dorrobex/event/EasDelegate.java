/*
 * Connects application and activity lifecycle events to the Polyv SDK. On application creation it
 * sets up the SDK database, starts PolyvDemoService, turns on crash reporting and asynchronously
 * picks a download directory once mount info has loaded. When no usable directory can be made, a
 * message is kept in notice. The next onActivityResume shows it as a modal dialog and clears it,
 * so it appears once. Each activity finish asks the SDK to stop the same service class.
 */
package com.dorrobex.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.dorrobex.polyv.PolyvDemoService;
import com.easefun.polyvsdk.PolyvDevMountInfo;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

import java.io.File;

public class EasDelegate extends ApplicationDelegate {
	
    private static final String TAG = EasDelegate.class.getSimpleName();

    // A dialog needs an activity's window, which the application context has not, so the notice
    // waits here for the next activity that resumes.
    private String notice;

    public EasDelegate() {
        Log.d(TAG, "EasDelegate : instance");
    }

    @Override
    public void onApplicationCreate(final Context context) {
        Log.d(TAG, "EasDelegate : onApplicationCreate");
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        // 初始化数据库
        client.initDatabaseService(context);
        // 启动服务
        client.startService(context, PolyvDemoService.class);
        // 初始化崩溃日志收集
        client.initCrashReport(context);
        // 检测SD卡状态，可用时设置下载目录，否则出现提示框
        PolyvDevMountInfo.getInstance().init(context, new PolyvDevMountInfo.OnLoadCallback() {
			@Override
			public void callback() {
				// Runs once the mount info has loaded; with no SD card a non-cancelable notice is
				// kept for the next activity that resumes and no download directory is set.
				if (!PolyvDevMountInfo.getInstance().isSDCardAvaiable()) {
		            notice = "没有SD卡，不能使用缓存功能";
		        } else {
		            StringBuilder downloadDirSB = new StringBuilder();
                    // The first choice is polyvdownload directly under the SD card path. The
                    // result of mkdir is ignored; the exists check below decides whether it
                    // worked.
                    downloadDirSB.append(PolyvDevMountInfo.getInstance().getSDCardPath()).append(File.separator)
                    .append("polyvdownload");
                    File downloadDir = new File(downloadDirSB.toString());
                    if (!downloadDir.exists()) {
                    	downloadDir.mkdir();
                    }
                    
                    // Fallback to the app-specific folder, e.g.
                    // <sd>/Android/data/<package>/polyvdownload. mkdirs also creates missing
                    // parent folders, which mkdir above would not.
                    if (!downloadDir.exists()) {
                        downloadDirSB.delete(0, downloadDirSB.length());
                        downloadDirSB.append(PolyvDevMountInfo.getInstance().getSDCardPath()).append(File.separator)
                                .append("Android").append(File.separator).append("data").append(File.separator)
                                .append(context.getPackageName()).append(File.separator).append("polyvdownload");
                        downloadDir = new File(downloadDirSB.toString());
                        // 判断应用的私有存储中下载目录是否存在，如果存在则把该目录作为下载目录，不存在的话创建应用的私有存储中的下载目录作为下载目录
                        context.getExternalFilesDir(null);
                        downloadDir.mkdirs();
                    }
                    // The SDK only gets a directory that exists. If both attempts failed,
                    // setDownloadDir is never called, and later code that reads getDownloadDir
                    // sees whatever the SDK held before.
                    if (!downloadDir.exists()) {
                        notice = "没有SD卡可供保存文件，不能使用缓存功能";
                    } else {
                        PolyvSDKClient.getInstance().setDownloadDir(downloadDir);
                    }
		        }
			}
        });
    }

    @Override
    public void onActivityResume(Activity activity) {
        Log.d(TAG, "EasDelegate : onActivityResume");
        // The notice is null unless the mount callback stored one, so most resumes show nothing.
        if (notice != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage(notice);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
            // Clearing the notice after show means later resumes, including the one after the
            // dialog closes, do not open it again.
            notice = null;
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        Log.d(TAG, "EasDelegate : onActivityPause");
    }

    @Override
    public void onActivityFinish(Activity activity) {
        Log.d(TAG, "EasDelegate : onActivityFinish");
        // Runs on every activity finish, not only the last one.
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        // stop polyv service
        client.stopService(activity, PolyvDemoService.class);
    }
    
}
