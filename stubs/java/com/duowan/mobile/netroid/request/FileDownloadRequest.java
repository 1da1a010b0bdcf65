// Stand-in for the netroid library's FileDownloadRequest: downloads a URL over HTTP
// (HttpURLConnection, so the JVM proxy settings apply) into "<path>.tmp", resuming it with a
// Range header, and renames it to the store path when complete.
package com.duowan.mobile.netroid.request;

import android.os.Handler;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileDownloadRequest {
    private final String url;
    private final File storeFile;
    private final File temporaryFile;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Listener<Void> listener;
    private Runnable whenDone;
    private volatile boolean canceled;

    public FileDownloadRequest(String url, String storeFilePath) {
        this.url = url;
        this.storeFile = new File(storeFilePath);
        this.temporaryFile = new File(storeFilePath + ".tmp");
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void prepare() {
        if (temporaryFile.length() > 0) {
            addHeader("Range", "bytes=" + temporaryFile.length() + "-");
        }
    }

    public void setListener(Listener<Void> listener, Runnable whenDone) {
        this.listener = listener;
        this.whenDone = whenDone;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        if (Thread.currentThread().isInterrupted()) {
            canceled = true;
        }
        return canceled;
    }

    public void perform(Handler delivery) {
        final Listener<Void> l = listener;
        if (isCanceled()) {
            if (whenDone != null) {
                whenDone.run();
            }
            return;
        }
        if (l != null) {
            deliver(delivery, new Runnable() {
                @Override
                public void run() {
                    l.onPreExecute();
                }
            });
        }
        HttpURLConnection conn = null;
        NetroidError error = null;
        try {
            prepare();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (l != null) {
                deliver(delivery, new Runnable() {
                    @Override
                    public void run() {
                        l.onNetworking();
                    }
                });
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long downloaded = append ? temporaryFile.length() : 0;
            long length = conn.getContentLengthLong();
            long fileSize = length < 0 ? -1 : downloaded + length;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temporaryFile, append);
            try {
                byte[] buffer = new byte[8192];
                long lastPost = 0;
                int n;
                while (!isCanceled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (l != null && (now - lastPost >= 100 || downloaded == fileSize)) {
                        lastPost = now;
                        postProgress(delivery, l, fileSize, downloaded);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCanceled()) {
                return;
            }
            if (fileSize >= 0 && downloaded < fileSize) {
                throw new IOException("download ended at " + downloaded + " of " + fileSize);
            }
            if (storeFile.exists()) {
                storeFile.delete();
            }
            if (!temporaryFile.renameTo(storeFile)) {
                throw new IOException("cannot rename " + temporaryFile + " to " + storeFile);
            }
        } catch (IOException e) {
            error = new NetroidError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (!canceled && l != null) {
                final NetroidError failure = error;
                deliver(delivery, new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            l.onSuccess(null);
                        } else {
                            l.onError(failure);
                        }
                        l.onFinish();
                    }
                });
            }
            if (whenDone != null) {
                whenDone.run();
            }
        }
    }

    /** Runs the callback on the delivery thread unless the request is cancelled by then: a cancelled request calls back nothing. */
    private void deliver(Handler delivery, final Runnable callback) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    callback.run();
                }
            }
        });
    }

    private void postProgress(Handler delivery, final Listener<Void> l, final long fileSize, final long downloaded) {
        deliver(delivery, new Runnable() {
            @Override
            public void run() {
                l.onProgressChange(fileSize, downloaded);
            }
        });
    }
}
