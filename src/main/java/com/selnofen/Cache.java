/*
 * Contract for a string-keyed byte cache whose entries carry the body, the response headers and an
 * absolute expiry time in milliseconds.
 */
package com.selnofen;

import java.util.Collections;
import java.util.Map;

/**
 * An interface for a cache keyed by a String with a byte array as data.
 */
public interface Cache {
    /** Retrieves an entry from the cache, or null in the event of a cache miss. */
    Entry get(String key);

    /** Adds or replaces an entry to the cache. */
    void put(String key, Entry entry);

    /** Performs any potentially long-running actions needed to initialize the cache. */
    void initialize();

    /** Removes an entry from the cache. */
    void remove(String key);

    /** Empties the cache. */
    void clear();

    /**
     * Data and metadata for an entry returned by the cache.
     */
    class Entry {
        /** The data returned from cache. */
        public byte[] data;

        /** TTL for this record (absolute time in ms). */
        public long ttl;

        /** Response headers as received from server; must be non-null. */
        public Map<String, String> responseHeaders = Collections.emptyMap();

        /** True if the entry is expired. */
        public boolean isExpired() {
            // Strict less-than, so an entry is still fresh in the exact millisecond of its ttl,
            // while a ttl of 0 always counts as expired.
            return ttl < System.currentTimeMillis();
        }
    }
}
