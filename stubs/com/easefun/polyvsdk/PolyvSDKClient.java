/*
 * Replacement for the Polyv SDK (outside code, not to be had here): the client holding the
 * account and the download folder. The Polyv cloud is replaced by a folder on this machine named
 * by the system property polyv.server (default stubs/server).
 */
package com.easefun.polyvsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PolyvSDKClient {

    private static final PolyvSDKClient INSTANCE = new PolyvSDKClient();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private volatile String userId;
    private String secretKey;
    private String readToken;
    private String writeToken;
    private volatile File downloadDir;

    public static PolyvSDKClient getInstance() {
        return INSTANCE;
    }

    /** The folder that stands for the Polyv cloud. */
    public static File getServerDir() {
        return new File(System.getProperty("polyv.server", "stubs/server"));
    }

    public void setConfig(String userid, String secretkey, String readtoken, String writetoken) {
        userId = userid;
        secretKey = secretkey;
        readToken = readtoken;
        writeToken = writetoken;
    }

    /**
     * config is base64 of "userid,secretkey,readtoken,writetoken" encrypted with AES-128-CBC and
     * PKCS5 padding under aeskey and iv. A config that does not decrypt to that leaves no account.
     */
    public void setConfig(String config, String aeskey, String iv) {
        String[] values = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aeskey.getBytes(UTF8), "AES"),
                    new IvParameterSpec(iv.getBytes(UTF8)));
            values = new String(cipher.doFinal(Base64.decode(config, Base64.DEFAULT)), UTF8).split(",");
        } catch (Exception e) {
            // wrong key, iv or config
        }
        if (values != null && values.length == 4 && values[0].matches("[0-9a-z]{10}")) {
            setConfig(values[0], values[1], values[2], values[3]);
        } else {
            setConfig(null, null, null, null);
        }
    }

    public String getUserId() {
        return userId;
    }

    /** This replacement keeps its state in files and needs no database. */
    public void initDatabaseService(Context context) {
    }

    /** Crash reports go to the maker's cloud, which is not rebuilt: nothing is collected. */
    public void initCrashReport(Context context) {
    }

    public void startService(Context context, Class<?> service) {
        context.startService(new Intent(context, service));
    }

    public void stopService(Context context, Class<?> service) {
        context.stopService(new Intent(context, service));
    }

    public void setDownloadDir(File dir) {
        downloadDir = dir;
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
