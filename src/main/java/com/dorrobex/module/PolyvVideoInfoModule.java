/*
 * Answers two script queries about a hosted video, its duration and its file size for one bit-rate
 * level. Both check the vid on the calling thread through validateVid and then load the video
 * record on a new thread. validateVideo screens that record before any value is read. Failures
 * with a message go back through error. A failed load or JSON write calls interrupt instead.
 */
package com.dorrobex.module;

import android.text.TextUtils;

import com.easefun.polyvsdk.BitRateEnum;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.SDKUtil;
import com.easefun.polyvsdk.Video;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PolyvVideoInfoModule extends UZModule {

    public static final String TAG = PolyvVideoInfoModule.class.getSimpleName();

    public PolyvVideoInfoModule(UZWebView uzWebView) {
        super(uzWebView);
    }

    /**
     * Replies {"duration": ...} with whatever getDuration returns.
     */
    public void jsmethod_getDuration(final UZModuleContext moduleContext) {
        final String vid = moduleContext.optString("vid", "");
        if (!validateVid(vid, moduleContext)) {
            return;
        }
        // The load runs on its own thread so the calling thread does not wait for it, and the
        // reply is sent from that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Video video;
                try {
                    video = SDKUtil.loadVideoJSON2Video(vid);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    moduleContext.interrupt();
                    return;
                }
                if (!validateVideo(video, moduleContext)) {
                    return;
                }
                JSONObject res = new JSONObject();
                try {
                    res.put("duration", video.getDuration());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    moduleContext.interrupt();
                    return;
                }
                moduleContext.success(res, false);
            }
        });
        thread.start();
    }

    /**
     * Needs a nonzero "level" that BitRateEnum.getBitRate maps to a bit rate; both checks run
     * before any thread starts.
     */
    public void jsmethod_getFileSize(final UZModuleContext moduleContext) {
        final String vid = moduleContext.optString("vid", "");
        if (!validateVid(vid, moduleContext)) {
            return;
        }
        // get level
        int level = moduleContext.optInt("level", 0);
        // 0 is the default when "level" is absent, so a missing level and an explicit 0 get the
        // same error.
        if (level == 0) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", "请设置码率");
            } catch (JSONException ex) {
                ex.printStackTrace();
                moduleContext.interrupt();
                return;
            }
            moduleContext.error(null, errObj, false);
            return;
        }
        final BitRateEnum bitRate = BitRateEnum.getBitRate(level);
        if (bitRate == null) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", "码率错误");
            } catch (JSONException ex) {
                ex.printStackTrace();
                moduleContext.interrupt();
                return;
            }
            moduleContext.error(null, errObj, false);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Video video;
                try {
                    video = SDKUtil.loadVideoJSON2Video(vid);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    moduleContext.interrupt();
                    return;
                }
                if (!validateVideo(video, moduleContext)) {
                    return;
                }
                // A result of -1 means the record holds no size for that bit rate and gets its own
                // error reply; any other value is returned as {"fileSize": n}.
                long fileSize = video.getFileSizeMatchVideoType(bitRate.getNum());
                if (fileSize == -1) {
                    JSONObject errObj = new JSONObject();
                    try {
                        errObj.put("msg", "没有文件大小信息");
                        moduleContext.error(null, errObj, false);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        moduleContext.interrupt();
                    }
                    return;
                }
                JSONObject res = new JSONObject();
                // add success result
                try {
                    res.put("fileSize", fileSize);
                    moduleContext.success(res, false);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    moduleContext.interrupt();
                }
            }
        });
        thread.start();
    }

    /**
     * Four checks run in order: the vid is non-empty, SDKUtil accepts its format, the client has a
     * user id, and the vid starts with that id. The first one that fails sends an error reply and
     * returns false, so callers only need to return.
     */
    private boolean validateVid(String vid, UZModuleContext moduleContext) {
        if (TextUtils.isEmpty(vid)) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", "请设置vid");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            moduleContext.error(null, errObj, false);
            return false;
        }

        if (!SDKUtil.validateVideoId(vid)) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", "vid错误");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            moduleContext.error(null, errObj, false);
            return false;
        }

        String userId = PolyvSDKClient.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", "没有设置用户token");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            moduleContext.error(null, errObj, false);
            return false;
        }

        // By this point SDKUtil has accepted the format, and the first ten characters are taken as
        // the owning user's id. The check passes only if they exactly equal the client's user id.
        String vidUserId = vid.substring(0, 10);
        if (!userId.equals(vidUserId)) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", "没有权限");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            moduleContext.error(null, errObj, false);
            return false;
        }
        return true;
    }

    /**
     * Only the first failing condition is reported: a missing record, then out-flow, then
     * timeout-flow, then a status below 60. For status 50 the message ends in "50".
     */
    private boolean validateVideo(Video video, UZModuleContext moduleContext) {
        String errMsg = "";
        if (video == null) {
            errMsg = "video is null";
        } else if (video.isOutflow()) {
            errMsg = "error out flow";
        } else if (video.isTimeoutFlow()) {
            errMsg = "error timeout flow";
        } else if (video.getStatus() < 60) {
            errMsg = String.format("视频未发布 %d", video.getStatus());
        }

        // error
        if (!TextUtils.isEmpty(errMsg)) {
            JSONObject errObj = new JSONObject();
            try {
                errObj.put("msg", errMsg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            moduleContext.error(null, errObj, false);
            return false;
        }
        return true;
    }
}
