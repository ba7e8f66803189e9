/*
 * Exposes setConfig to script, which passes account settings to PolyvSDKClient in one of two
 * forms. The first is four separate values. The second is one config string with its aeskey and
 * iv.
 */
package com.dorrobex.module;

import android.text.TextUtils;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class PolyvConfigModule extends UZModule {

	public PolyvConfigModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_setConfig(UZModuleContext moduleContext) {
		PolyvSDKClient client = PolyvSDKClient.getInstance();
		String config = getSecureValue("config");
		// An empty or missing config selects the four-value form. The SDK call takes secretkey
		// before readtoken and writetoken last, which differs from the order the values are read.
		if(TextUtils.isEmpty(config)){
			String userid = getSecureValue("userid");
			String writetoken = getSecureValue("writetoken");
			String readtoken = getSecureValue("readtoken");
			String secretkey = getSecureValue("secretkey");
			client.setConfig(userid, secretkey, readtoken, writetoken);
		}else{
			// A missing aeskey or iv falls back to the fixed strings below rather than failing.
			String aeskey = getSecureValue("aeskey");
			if(TextUtils.isEmpty(aeskey)){
				aeskey = "YOUR_AES_KEY";
			}
			String iv = getSecureValue("iv");
			if(TextUtils.isEmpty(iv)){
				iv = "YOUR_AES_IV";
			}
			client.setConfig(config, aeskey, iv);
		}
	}
}
