/*
 * Replacement for the Polyv SDK (outside code, not to be had here): one downloader per vid and
 * level.
 */
package com.easefun.polyvsdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class PolyvDownloaderManager {

    private static final Map<String, PolyvDownloader> DOWNLOADERS = new LinkedHashMap<String, PolyvDownloader>();

    public static synchronized PolyvDownloader getPolyvDownloader(String vid, int level) {
        PolyvDownloader downloader = DOWNLOADERS.get(vid + "_" + level);
        if (downloader == null) {
            downloader = new PolyvDownloader(vid, level);
            DOWNLOADERS.put(vid + "_" + level, downloader);
        }
        return downloader;
    }

    /** Stops and forgets that downloader; null when there is none. */
    public static synchronized PolyvDownloader clearPolyvDownload(String vid, int level) {
        PolyvDownloader downloader = DOWNLOADERS.remove(vid + "_" + level);
        if (downloader != null) {
            downloader.stop();
        }
        return downloader;
    }

    public static synchronized void startAll() {
        for (PolyvDownloader downloader : DOWNLOADERS.values()) {
            downloader.start();
        }
    }

    public static synchronized void stopAll() {
        for (PolyvDownloader downloader : DOWNLOADERS.values()) {
            downloader.stop();
        }
    }
}
