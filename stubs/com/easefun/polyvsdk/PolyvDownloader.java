/*
 * Replacement for the Polyv SDK (outside code, not to be had here): downloads a video level,
 * <vid without its _x suffix>_<level>.mp4, from the server folder into the download folder.
 */
package com.easefun.polyvsdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PolyvDownloader {

    private final String vid;
    private final int level;
    private volatile PolyvDownloadProgressListener listener;
    private Thread thread;

    PolyvDownloader(String vid, int level) {
        this.vid = vid;
        this.level = level;
    }

    public void setPolyvDownloadProressListener(PolyvDownloadProgressListener listener) {
        this.listener = listener;
    }

    /** Starts copying on a background thread, unless a copy is running. */
    public synchronized void start() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
        thread.start();
    }

    /** Ends a running copy; what it had written is dropped. */
    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void deleteVideo(String vid, int level) {
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        if (dir == null) {
            return;
        }
        String name = fileName(vid, level);
        new File(dir, name + ".mp4").delete();
        new File(dir, name + ".m3u8").delete();
        File[] segments = new File(dir, name).listFiles();
        for (int i = 0; segments != null && i < segments.length; i++) {
            segments[i].delete();
        }
        new File(dir, name).delete();
    }

    /** Deletes every level of that video. */
    public static void deleteVideo(String vid) {
        for (BitRateEnum bitRate : BitRateEnum.values()) {
            new PolyvDownloader(vid, bitRate.getNum()).deleteVideo(vid, bitRate.getNum());
        }
    }

    static String fileName(String vid, int level) {
        return vid.substring(0, vid.lastIndexOf('_')) + "_" + level;
    }

    private void download() {
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        File source = new File(PolyvSDKClient.getServerDir(), fileName(vid, level) + ".mp4");
        if (dir == null) {
            fail(new IOException("download dir not set"));
            return;
        }
        if (!source.isFile()) {
            fail(new FileNotFoundException("no such video: " + vid + " level " + level));
            return;
        }
        File dest = new File(dir, fileName(vid, level) + ".mp4");
        File part = new File(dir, dest.getName() + ".part");
        long total = source.length();
        long current = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(part);
            try {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    PolyvDownloadProgressListener l = listener;
                    if (l != null) {
                        l.onDownload(current, total);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            part.delete();
            fail(e);
            return;
        }
        if (current < total || !part.renameTo(dest)) {
            part.delete();
            return;
        }
        PolyvDownloadProgressListener l = listener;
        if (l != null) {
            l.onDownloadSuccess();
        }
    }

    private void fail(Throwable cause) {
        PolyvDownloadProgressListener l = listener;
        if (l != null) {
            l.onDownloadFail(new PolyvDownloaderErrorReason(cause));
        }
    }
}
