/*
 * Replacement for the Polyv SDK (outside code, not to be had here): uploads a file to the cloud,
 * here the folder upload/<new vid>/ of the server folder, which receives the file under its own
 * name and info.json with its title and description.
 */
package com.easefun.polyvsdk.upload;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PolyvUploader {

    /** fail codes */
    public static final int FILE_NOT_FOUND = 1, IO_ERROR = 2, NO_ACCOUNT = 3;

    public interface UploadListener {
        void upCount(long upCount, long totalCount);

        void success(long videoSize, String vid);

        void fail(int code);
    }

    private final String path;
    private final String title;
    private final String desc;
    private volatile UploadListener listener;

    PolyvUploader(String path, String title, String desc) {
        this.path = path;
        this.title = title;
        this.desc = desc;
    }

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    /** Uploads on a background thread. */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }).start();
    }

    private void upload() {
        File source = new File(path);
        String userId = PolyvSDKClient.getInstance().getUserId();
        if (!source.isFile()) {
            listener.fail(FILE_NOT_FOUND);
            return;
        }
        if (userId == null || userId.length() != 10) {
            listener.fail(NO_ACCOUNT);
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String vid = userId + id.substring(0, 22) + "_" + id.charAt(22);
        File dir = new File(PolyvSDKClient.getServerDir(), "upload/" + vid);
        long total = source.length();
        long sent = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            dir.mkdirs();
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(new File(dir, source.getName()));
            try {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    sent += read;
                    listener.upCount(sent, total);
                }
            } finally {
                in.close();
                out.close();
            }
            JSONObject info = new JSONObject().put("title", title).put("desc", desc);
            OutputStream infoOut = new FileOutputStream(new File(dir, "info.json"));
            infoOut.write(info.toString().getBytes("UTF-8"));
            infoOut.close();
        } catch (IOException e) {
            listener.fail(IO_ERROR);
            return;
        } catch (JSONException e) {
            listener.fail(IO_ERROR);
            return;
        }
        listener.success(sent, vid);
    }
}
