/*
 * Replacement for the Polyv SDK (outside code, not to be had here): what a download reports.
 */
package com.easefun.polyvsdk;

public interface PolyvDownloadProgressListener {

    void onDownload(long current, long total);

    void onDownloadSuccess();

    void onDownloadFail(PolyvDownloaderErrorReason errorReason);
}
