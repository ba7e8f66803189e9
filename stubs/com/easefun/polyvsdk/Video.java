/*
 * Replacement for the Polyv SDK (outside code, not to be had here): a video's info as the cloud
 * answers it, read from videojson/<vid>.json of the server folder:
 * {"duration": "00:01:40", "filesize": [level 1 size, level 2 size, level 3 size], "status": 60,
 * "outflow": false, "timeoutflow": false}.
 */
package com.easefun.polyvsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video {

    private final JSONObject json;

    Video(JSONObject json) {
        this.json = json;
    }

    public String getDuration() {
        return json.optString("duration");
    }

    /** The file size of that level, -1 where the level has none. */
    public long getFileSizeMatchVideoType(int level) {
        JSONArray sizes = json.optJSONArray("filesize");
        long size = sizes == null ? 0 : sizes.optLong(level - 1, 0);
        return size > 0 ? size : -1;
    }

    public boolean isOutflow() {
        return json.optBoolean("outflow");
    }

    public boolean isTimeoutFlow() {
        return json.optBoolean("timeoutflow");
    }

    /** 60 and above: published. */
    public int getStatus() {
        return json.optInt("status");
    }
}
