/*
 * Downloads newer native library builds into files/dynamiclib/<name>.so in the background and
 * reports where an already downloaded one sits. checkUpdate compares the server's version string
 * with the one passed in and, on any difference, fetches the file to a .tmp path before renaming
 * it into place. locate is what a later start calls, so a download has no effect on a library that
 * is already loaded.
 */
package com.lanrorex.update;

import android.content.Context;
import com.selnofen.SdkLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps updated native libraries in the app's files dir. checkUpdate asks updateUrl
 * (?name=&version=&abi=) for the latest build, answered as {"version":"..","url":".."}; when its
 * version differs from the running one it downloads the url to where locate looks next start.
 */
public class DynamicLibManager {

    private static final String TAG = "DynamicLibManager";

    /**
     * Mutable static, so it has to be changed before checkUpdate builds its query for the new
     * value to be used.
     */
    public static String updateUrl = "http://update.service.example/lib/update";

    private Context mContext;

    public DynamicLibManager(Context aContext) {
        mContext = aContext;
    }

    private File libFile(String aName) {
        return new File(new File(mContext.getFilesDir(), "dynamiclib"), aName + ".so");
    }

    public String locate(String aName) {
        File file = libFile(aName);
        // Null means no download has finished yet, so the caller keeps using its bundled library.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public void checkUpdate(final String aName, final String aVersion, final String aAbi) {
        // Returns at once; the result is only logged, and every exception, including a bad JSON
        // answer, is caught and logged as a warning.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // String.valueOf turns a null aVersion into "null", and each value is
                    // URL-encoded, so "arm64 v8" becomes "arm64+v8".
                    String query = "?name=" + URLEncoder.encode(aName, "UTF-8") + "&version=" + URLEncoder.encode(String.valueOf(aVersion), "UTF-8")
                            + "&abi=" + URLEncoder.encode(aAbi, "UTF-8");
                    JSONObject latest = new JSONObject(new String(get(updateUrl + query), "UTF-8"));
                    String version = latest.optString("version");
                    String url = latest.optString("url");
                    // Any difference counts, not only a newer version: running "1.2" against an
                    // answer of "1.3" or "1.1" downloads, while "1.2" or a missing field does
                    // nothing.
                    if (version.length() == 0 || url.length() == 0 || version.equals(aVersion)) {
                        return;
                    }
                    File target = libFile(aName);
                    target.getParentFile().mkdirs();
                    // Writing to name.so.tmp first and renaming afterwards means locate only ever
                    // finds a fully written file.
                    File tmp = new File(target.getPath() + ".tmp");
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        out.write(get(url));
                    } finally {
                        out.close();
                    }
                    if (!tmp.renameTo(target)) {
                        throw new IOException("cannot rename " + tmp);
                    }
                    SdkLog.info(TAG, aName + " " + version + " downloaded to " + target);
                } catch (Exception e) {
                    SdkLog.warn(TAG, "update check of " + aName + " failed", e);
                }
            }
        }).start();
    }

    /**
     * Reads the whole body into memory, waiting at most 15 s to connect and 30 s between reads;
     * any status other than 200 throws, and the caller logs it.
     */
    private static byte[] get(String aUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(aUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + aUrl);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            // Disconnects in finally, so the connection is released on both success and error.
            conn.disconnect();
        }
    }
}
