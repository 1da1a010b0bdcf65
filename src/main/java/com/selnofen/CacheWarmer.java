/*
 * Empties the whole cache and logs it; the constructor keeps only the cache.
 */
package com.selnofen;

/**
 * Runs on the cache thread of a {@link RequestQueue2} (see setCacheWarmer): empties the stale
 * cache. The callback is not used.
 */
public class CacheWarmer implements Runnable {
    private final Cache cache;

    public CacheWarmer(Cache cache, Runnable callback) {
        this.cache = cache;
    }

    @Override
    public void run() {
        // Clears every entry, fresh or expired alike.
        cache.clear();
        SdkLog.info("CacheWarmer", "stale cache cleared");
    }
}
