package com.selnofen;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs on the cache thread of a {@link RequestQueue2} (see setCacheWarmer): empties the stale
 * cache, then posts the callback, if any, to the main thread.
 */
public class CacheWarmer implements Runnable {
    private final Cache cache;
    private final Runnable callback;

    public CacheWarmer(Cache cache, Runnable callback) {
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void run() {
        cache.clear();
        SdkLog.info("CacheWarmer", "stale cache cleared");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(callback);
        }
    }
}
