/*
 * Script-facing download manager built on PolyvDownloaderManager. One SharedPreferences file holds
 * the queued vids as a string set, plus one int entry per vid with its chosen bit rate.
 * addDownloader writes these entries. Start, stop and delete read them to rebuild the same (vid,
 * rate) pair, and the delete methods remove them. Progress listeners attached in addDownloader
 * keep replying through that call's moduleContext, with progress throttled per vid by the interval
 * from setDownloadingCallbackIntervalTime.
 */
package com.dorrobex.module;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.easefun.polyvsdk.BitRateEnum;
import com.easefun.polyvsdk.PolyvDownloadProgressListener;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.SDKUtil;
import com.easefun.polyvsdk.ijk.IjkUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolyvDownloadModule extends UZModule {

	private static final String SHARED_PREFERENCES_NAME = "download_shared_preferences_key";
	private static final String VIDEO_ID_LIST_KEY = "video_id_list_key";
	
	/**
	 * Time in milliseconds of the last forwarded progress event per vid. It is shared by all
	 * listeners and entries are never removed.
	 */
	private Map<String, Long> lastCallbackProgressTimeMap = new HashMap<String, Long>();
	/**
	 * 0 forwards every progress event. The value is read at event time, so changing it affects
	 * downloads that are already running.
	 */
	private int downloadingCallbackIntervalSeconds = 0;
	
	public PolyvDownloadModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_addDownloader(final UZModuleContext moduleContext) {
		JSONArray downloadArr = moduleContext.optJSONArray("downloadArr");
		SharedPreferences videoPreferences = moduleContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		// Copied into a new TreeSet because Android forbids modifying the set returned by
		// getStringSet. putStringSet also needs a different instance to store the change.
		Set<String> videoIdSet = new TreeSet<String>(videoPreferences.getStringSet(VIDEO_ID_LIST_KEY, new TreeSet<String>()));
		int size = downloadArr == null ? 0 : downloadArr.length();
		JSONObject successObj = new JSONObject();
		JSONObject errorObj = null;
		// Null entries are skipped without a report. An invalid vid goes into errorObj, and every
		// other entry gets a listener and a ready entry in successObj.
		for (int i = 0; i < size; i++) {
			JSONObject videoInfoObj = downloadArr.optJSONObject(i);
			if(videoInfoObj == null){
				continue;
			}
			final String vid = videoInfoObj.optString("vid", "");
			if(!SDKUtil.validateVideoId(vid)){
				if(errorObj == null){
					errorObj = new JSONObject();
				}
				try {
					errorObj.put(vid, "vid错误");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				continue;
			}
			// Both a missing level and a level that getBitRate does not recognise end up as
			// liuChang.
			int level = videoInfoObj.optInt("level", BitRateEnum.liuChang.getNum());
			BitRateEnum bitRate = BitRateEnum.getBitRate(level);
			if(bitRate == null){
				bitRate = BitRateEnum.liuChang;
			}
			
			// A vid already listed at another bit rate is reported as an error and skipped; the
			// stored rate is not changed.
			if(videoIdSet.contains(vid) && videoPreferences.contains(vid)){
				int storedLevel = videoPreferences.getInt(vid, BitRateEnum.liuChang.getNum());
				if(bitRate.getNum() != storedLevel){
					if(errorObj == null){
						errorObj = new JSONObject();
					}
					try {
						errorObj.put(vid, "有其他码率视频在下载列表，请先删除原有的再添加");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					continue;
				}
			}
			// The listener captures vid and moduleContext, so every event for this vid is reported
			// through this call's script callback. addDownloader never starts the downloader; that
			// happens in startDownloader or startALLDownloader.
			PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(vid, bitRate.getNum());
			downloader.setPolyvDownloadProressListener(new PolyvDownloadProgressListener() {
				@Override
				public void onDownloadSuccess() {
					// Shadows the outer successObj, so each event sends a fresh object holding
					// only this vid.
					JSONObject successObj = new JSONObject();
					JSONObject videoInfoObj = new JSONObject();
					try {
						videoInfoObj.put("downloadStatus", "finished");
						videoInfoObj.put("downloadPercentage", 100);
						successObj.put(vid, videoInfoObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(successObj, false);
				}
				
				@Override
				public void onDownloadFail(PolyvDownloaderErrorReason errorReason) {
					JSONObject successObj = new JSONObject();
					JSONObject videoInfoObj = new JSONObject();
					JSONObject errorObj = new JSONObject();
					try {
						videoInfoObj.put("downloadStatus", "failed");
						videoInfoObj.put("downloadPercentage", 0);
						successObj.put(vid, videoInfoObj);
						errorObj.put(vid, errorReason.getCause().getMessage());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The failure reply carries both a failed status at 0 percent and the cause
					// message, keyed by the same vid.
					moduleContext.error(successObj, errorObj, false);
				}
				
				@Override
				public void onDownload(long current, long total) {
					long currentTimeMillis = System.currentTimeMillis();
					// The first event for a vid is always sent. Example with a 3 second interval
					// and the last send at 10000 ms: an event at 12500 gives 2500 < 3000 and is
					// dropped, while one at 13200 is sent and becomes the new mark.
					if(lastCallbackProgressTimeMap.containsKey(vid)){
						if(currentTimeMillis - lastCallbackProgressTimeMap.get(vid) < downloadingCallbackIntervalSeconds * 1000){
							return;
						}
					}
					lastCallbackProgressTimeMap.put(vid, currentTimeMillis);
					// The multiply is done in long, so large byte counts do not overflow. For
					// example, current 50000000 and total 200000000 give 25.
					int downloadPercentage = (int) (current * 100 / total);
					JSONObject successObj = new JSONObject();
					JSONObject videoInfoObj = new JSONObject();
					try {
						videoInfoObj.put("downloadStatus", "downloading");
						videoInfoObj.put("downloadPercentage", downloadPercentage);
						successObj.put(vid, videoInfoObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(successObj, false);
				}
			});
			// Only a new vid is written. An existing vid with the same rate keeps its stored
			// entries, so adding it again just attaches a fresh listener. commit writes
			// synchronously before the reply.
			if (!videoIdSet.contains(vid)) {
				videoIdSet.add(vid);
				Editor editor = videoPreferences.edit();
				editor.putStringSet(VIDEO_ID_LIST_KEY, videoIdSet);
				editor.putInt(vid, bitRate.getNum());
				editor.commit();
			}
			// If the same vid appears twice in downloadArr, the later ready entry replaces the
			// earlier one in successObj.
			videoInfoObj = new JSONObject();
			try {
				videoInfoObj.put("downloadStatus", "ready");
				videoInfoObj.put("downloadPercentage", 0);
				successObj.put(vid, videoInfoObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// One immediate reply for the whole batch: error, carrying both objects, if any entry
		// failed; success otherwise.
		if(errorObj != null){
			moduleContext.error(successObj, errorObj, false);
		}else{
			moduleContext.success(successObj, false);
		}
	}
	
	public void jsmethod_setDownloadingCallbackIntervalTime(UZModuleContext moduleContext){
		int seconds = moduleContext.optInt("seconds", 0);
		// Negative values are clamped to 0, which disables throttling.
		if(seconds < 0){
			seconds = 0;
		}
		downloadingCallbackIntervalSeconds = seconds;
		moduleContext.interrupt();
	}
	
	public void jsmethod_getDownloadList(UZModuleContext moduleContext){
		SharedPreferences videoPreferences = moduleContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		Set<String> videoIdSet = videoPreferences.getStringSet(VIDEO_ID_LIST_KEY, new TreeSet<String>());
		JSONArray downloadListArr = new JSONArray();
		// Each vid is listed with its stored level. A vid with no level entry reports liuChang.
		for(String vid : videoIdSet){
			JSONObject videoObj = new JSONObject();
			try {
				videoObj.put("vid", vid);
				videoObj.put("level", videoPreferences.getInt(vid, BitRateEnum.liuChang.getNum()));
				downloadListArr.put(videoObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject retObj = new JSONObject();
		try {
			retObj.put("downloadList", downloadListArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(retObj, false);
	}
	
	public void jsmethod_startDownloader(UZModuleContext moduleContext){
		String vid = moduleContext.optString("vid", "");
		if(!SDKUtil.validateVideoId(vid)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "vid错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		SharedPreferences videoPreferences = moduleContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		Set<String> videoIdSet = videoPreferences.getStringSet(VIDEO_ID_LIST_KEY, new TreeSet<String>());
		// Only vids registered by addDownloader can be started. The stored rate is used so the
		// (vid, rate) pair matches the one given a listener there.
		if(!videoIdSet.contains(vid)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "下载列表没有此视频");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		int bitrate = videoPreferences.getInt(vid, BitRateEnum.liuChang.getNum());
		PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(vid, bitrate);
		downloader.start();
		moduleContext.interrupt();
	}
	
	public void jsmethod_startALLDownloader(UZModuleContext moduleContext){
		PolyvDownloaderManager.startAll();
		moduleContext.interrupt();
	}
	
	public void jsmethod_stopDownloader(UZModuleContext moduleContext){
		String vid = moduleContext.optString("vid", "");
		if(!SDKUtil.validateVideoId(vid)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "vid错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		SharedPreferences videoPreferences = moduleContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		Set<String> videoIdSet = videoPreferences.getStringSet(VIDEO_ID_LIST_KEY, new TreeSet<String>());
		// Same lookup as startDownloader, so the stop targets the same (vid, rate) pair.
		if(!videoIdSet.contains(vid)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "下载列表没有此视频");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		int bitrate = videoPreferences.getInt(vid, BitRateEnum.liuChang.getNum());
		PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(vid, bitrate);
		downloader.stop();
		moduleContext.interrupt();
	}
	
	public void jsmethod_stopAllDownloader(UZModuleContext moduleContext){
		PolyvDownloaderManager.stopAll();
		moduleContext.interrupt();
	}
	
	public void jsmethod_downloadedVideoExist(UZModuleContext moduleContext){
		String vid = moduleContext.optString("vid", "");
		if(!SDKUtil.validateVideoId(vid)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "vid错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		// A missing level becomes -99 and goes through the same null check as any other unmapped
		// level.
		int level = moduleContext.optInt("level", -99);
		BitRateEnum bitRate = BitRateEnum.getBitRate(level);
		if(bitRate == null){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "码率错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		boolean exist = false;
		if(PolyvSDKClient.getInstance().getDownloadDir() == null){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "下载目录未设置");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		
		// The part before the last underscore, e.g. abc_x gives abc. The MP4 is then looked for as
		// <downloadDir>/abc_<rate>.mp4.
		String originalVid = vid.substring(0, vid.lastIndexOf("_"));
		StringBuilder destMP4SB = new StringBuilder();
		destMP4SB.append(PolyvSDKClient.getInstance().getDownloadDir().getAbsolutePath()).append(File.separator)
				.append(originalVid).append("_").append(bitRate.getNum()).append(".mp4");
		File destMP4File = new File(destMP4SB.toString());
		if (destMP4File.exists()) {
			exist = true;
		} else if (IjkUtil.validateM3U8Video(vid, bitRate.getNum()) == 1){
			exist = true;
		}
		JSONObject retObj = new JSONObject();
		try {
			retObj.put("vid", vid);
			retObj.put("exist", exist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(retObj, false);
	}
	
	public void jsmethod_deleteVideo(UZModuleContext moduleContext){
		String vid = moduleContext.optString("vid", "");
		if(!SDKUtil.validateVideoId(vid)){
			JSONObject retObj = new JSONObject();
			try {
				retObj.put("msg", "vid错误");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, retObj, false);
			return;
		}
		SharedPreferences videoPreferences = moduleContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		Set<String> videoIdSet = new TreeSet<String>(videoPreferences.getStringSet(VIDEO_ID_LIST_KEY, new TreeSet<String>()));
		// A vid not in the stored list still has its files removed via the static deleteVideo,
		// without touching preferences.
		if(!videoIdSet.contains(vid)){
			PolyvDownloader.deleteVideo(vid);
			moduleContext.interrupt();
			return;
		}
		int bitrate = videoPreferences.getInt(vid, BitRateEnum.liuChang.getNum());
		// A null result skips the file deletion, but the vid and its level are still removed from
		// preferences below.
		PolyvDownloader downloader = PolyvDownloaderManager.clearPolyvDownload(vid, bitrate);
		if(downloader != null){
			downloader.deleteVideo(vid, bitrate);
		}
		// Works on the copied set, so the stored list changes only through putStringSet.
		videoIdSet.remove(vid);
		Editor editor = videoPreferences.edit();
		editor.putStringSet(VIDEO_ID_LIST_KEY, videoIdSet);
		editor.remove(vid);
		editor.commit();
		moduleContext.interrupt();
	}
	
	public void jsmethod_deleteAllVideo(UZModuleContext moduleContext){
		SharedPreferences videoPreferences = moduleContext.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		Set<String> videoIdSet = videoPreferences.getStringSet(VIDEO_ID_LIST_KEY, new TreeSet<String>());
		for(String vid : videoIdSet){
			int bitrate = videoPreferences.getInt(vid, BitRateEnum.liuChang.getNum());
			PolyvDownloader downloader = PolyvDownloaderManager.clearPolyvDownload(vid, bitrate);
			if(downloader != null){
				downloader.deleteVideo(vid, bitrate);
			}
		}
		videoIdSet.clear();
		Editor editor = videoPreferences.edit();
		// clear wipes the whole preferences file, meaning the list key and every per-vid level.
		editor.clear();
		editor.commit();
		// Removes the entire download directory, including the directory itself and any files not
		// in the stored list.
		deleteDir(PolyvSDKClient.getInstance().getDownloadDir());
		moduleContext.interrupt();
	}

	private void deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}

		// Depth first: children are removed before their parent, because File.delete does not
		// remove a directory that still has entries.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				deleteDir(new File(dir, children[i]));
			}
		}
		dir.delete();
	}

}
