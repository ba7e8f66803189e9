/*
 * Replacement for the Polyv SDK (outside code, not to be had here): one uploader per file.
 */
package com.easefun.polyvsdk.upload;

import java.util.HashMap;
import java.util.Map;

public class PolyvUploaderManager {

    private static final Map<String, PolyvUploader> UPLOADERS = new HashMap<String, PolyvUploader>();

    public static synchronized PolyvUploader getPolyvUploader(String path, String title, String desc) {
        PolyvUploader uploader = UPLOADERS.get(path);
        if (uploader == null) {
            uploader = new PolyvUploader(path, title, desc);
            UPLOADERS.put(path, uploader);
        }
        return uploader;
    }
}
