/*
 * Replacement for the Polyv SDK (outside code, not to be had here): why a download failed.
 */
package com.easefun.polyvsdk;

public class PolyvDownloaderErrorReason {

    private final Throwable cause;

    PolyvDownloaderErrorReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
