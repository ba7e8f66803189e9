/*
 * Replacement for the Polyv SDK (outside code, not to be had here): vid checks and the video info
 * from the server folder.
 */
package com.easefun.polyvsdk;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKUtil {

    /** 32 lowercase letters or digits, whose first 10 are the owner's user id, "_" and one more. */
    public static boolean validateVideoId(String vid) {
        return vid != null && vid.matches("[0-9a-z]{32}_[0-9a-z]");
    }

    /** null when the cloud has no such video. */
    public static Video loadVideoJSON2Video(String vid) throws IOException, JSONException {
        File file = new File(PolyvSDKClient.getServerDir(), "videojson/" + vid + ".json");
        if (!file.exists()) {
            return null;
        }
        return new Video(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
    }

    /** The stack trace of e, cut to maxLength characters unless maxLength is negative. */
    public static String getExceptionFullMessage(Throwable e, int maxLength) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        return maxLength < 0 || message.length() <= maxLength ? message : message.substring(0, maxLength);
    }
}
