/*
 * Replacement for the Polyv SDK (outside code, not to be had here): checks a downloaded m3u8
 * video, <vid without _x>_<level>.m3u8 in the download folder with the segments it lists.
 */
package com.easefun.polyvsdk.ijk;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class IjkUtil {

    /** 1 when the playlist and all its segments are there, 0 when there is no playlist, else -1. */
    public static int validateM3U8Video(String vid, int level) {
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        File playlist = new File(dir, vid.substring(0, vid.lastIndexOf('_')) + "_" + level + ".m3u8");
        if (dir == null || !playlist.isFile()) {
            return 0;
        }
        try {
            for (String line : Files.readAllLines(playlist.toPath())) {
                if (!line.trim().isEmpty() && !line.startsWith("#") && !new File(dir, line.trim()).isFile()) {
                    return -1;
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return 1;
    }
}
