/*
 * Exposes a JavaScript-callable video upload to script pages. jsmethod_upload checks its
 * arguments, stores the calling context in mJsCallback and starts VideoUploadTask. The task builds
 * a PolyvUploader for the file and attaches a listener that turns progress, success and failure
 * into JSON replies on whatever context mJsCallback holds when each event fires. onClean clears
 * that field, after which the listener drops its reports.
 */
package com.dorrobex.module;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.easefun.polyvsdk.upload.PolyvUploader;
import com.easefun.polyvsdk.upload.PolyvUploaderManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptProperty;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PolyvUploadModule extends UZModule {

	private static final int UPLOAD_SUCCESS_CODE = 0x01;
	private static final int UPLOAD_PROGRESS_CODE = 0x02;

	/**
	 * The context that upload events reply to; each new upload call replaces it, and onClean
	 * resets it to null.
	 */
	private UZModuleContext mJsCallback;

	public PolyvUploadModule(UZWebView webView) {
		super(webView);
		mJsCallback = null;
	}

	/**
	 * Checks run in order saveDir, fileName, uploadTitle, and the first empty one gets an error
	 * reply with no task started; uploadDesc may be empty.
	 */
	public void jsmethod_upload(UZModuleContext moduleContext) {
		String saveDir = moduleContext.optString("saveDir", "");
		if (TextUtils.isEmpty(saveDir)) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", "目录错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, errObj, false);
			return;
		}

		String fileName = moduleContext.optString("fileName", "");
		if (TextUtils.isEmpty(fileName)) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", "文件名错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, errObj, false);
			return;
		}

		String title = moduleContext.optString("uploadTitle", "");
		if (TextUtils.isEmpty(title)) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg", "标题不能为null");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, errObj, false);
			return;
		}

		String desc = moduleContext.optString("uploadDesc", "");

		// default cataid 0
		int cataid = moduleContext.optInt("uploadCataid", 0);

		// Must be set before the task starts, since the listener reads this field rather than
		// holding the context itself.
		mJsCallback = moduleContext;
		// AsyncTask varargs are all strings, so cataid travels as text and is parsed back in
		// doInBackground.
		new VideoUploadTask().execute(saveDir, fileName, title, desc, String.valueOf(cataid));
	}

	/**
	 * Lets scripts compare the "type" field of a reply against this value (1) to spot the finished
	 * upload.
	 */
	@UzJavascriptProperty
	public int jsget_uploadSuccessCode() {
		return UPLOAD_SUCCESS_CODE;
	}

	/**
	 * Value 2, the "type" of each progress reply.
	 */
	@UzJavascriptProperty
	public int jsget_uploadProgressCode() {
		return UPLOAD_PROGRESS_CODE;
	}

	private class VideoUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			String saveDir = strings[0];
			String fileName = strings[1];
			String title = strings[2];
			String desc = strings[3];
			int cataid = Integer.parseInt(strings[4]);

			// Joins directory and name, e.g. saveDir "/sdcard/v" and fileName "a.mp4" give
			// /sdcard/v/a.mp4.
			File uploadFile = new File(saveDir, fileName);
			PolyvUploader polyvUploader = PolyvUploaderManager.getPolyvUploader(uploadFile.getAbsolutePath(), title, desc);

			polyvUploader.setUploadListener(new PolyvUploader.UploadListener() {
				@Override
				public void upCount(long upCount, long totalCount) {
					JSONObject res = new JSONObject();
					try {
						res.put("type", UPLOAD_PROGRESS_CODE);
						res.put("progress", upCount);
						res.put("total", totalCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// onClean may clear the field while this thread reports, so it is read once.
					UZModuleContext callback = mJsCallback;
					if (callback != null) {
						callback.success(res, false);
					}
				}

				@Override
				public void success(long videoSize, String vid) {
					JSONObject res = new JSONObject();
					try {
						res.put("type", UPLOAD_SUCCESS_CODE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UZModuleContext callback = mJsCallback;
					if (callback != null) {
						callback.success(res, false);
					}
				}

				@Override
				public void fail(int code) {
					// The failure answers the caller's error with the uploader's code.
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg", "上传失败");
						errObj.put("code", code);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UZModuleContext callback = mJsCallback;
					if (callback != null) {
						callback.error(null, errObj, false);
					}
				}
			});
			polyvUploader.start();

			// The returned string is unused, because results reach the script only through the
			// listener.
			return "";
		}

		@Override
		protected void onPostExecute(String s) {

		}
	}

	@Override
	protected void onClean() {
		mJsCallback = null;
	}
}
