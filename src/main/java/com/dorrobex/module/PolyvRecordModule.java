/*
 * Opens RecordActivity from script with a save directory and a file name. An empty or missing
 * value for either is answered with an error message, and no activity starts.
 */
package com.dorrobex.module;

import android.content.Intent;
import android.text.TextUtils;

import com.dorrobex.polyv.RecordActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PolyvRecordModule extends UZModule {

	public PolyvRecordModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_record(UZModuleContext moduleContext){
		String savePath = moduleContext.optString("saveDir", "");
		if(TextUtils.isEmpty(savePath)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "保存路径错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		String fileName = moduleContext.optString("fileName", "");
		if(TextUtils.isEmpty(fileName)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "文件名错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		// The extra keys differ from the script parameter names: saveDir travels as dir, while
		// fileName keeps its name.
		Intent intent = new Intent(getContext(), RecordActivity.class);
		intent.putExtra("dir", savePath);
		intent.putExtra("fileName", fileName);
		startActivity(intent);
	}
	
}
