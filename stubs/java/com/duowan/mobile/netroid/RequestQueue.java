// Stand-in for the netroid library's RequestQueue: worker threads that run download requests,
// their callbacks delivered on the main looper.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.request.FileDownloadRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService executor;
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final String userAgent;

    public RequestQueue(int threadPoolSize, String userAgent) {
        this.executor = Executors.newFixedThreadPool(threadPoolSize);
        this.userAgent = userAgent;
    }

    public void add(final FileDownloadRequest request) {
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.perform(delivery);
            }
        });
    }

    public void stop() {
        executor.shutdownNow();
    }
}
