/*
 * Holds a status code, the body bytes and a header map, built either by the HTTP layer or, in
 * RequestQueue2, from a cache entry's data and headers alone.
 */
package com.selnofen;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Data and headers returned from the network or read back from the cache.
 */
public class NetworkResponse {
    /** The HTTP status code. */
    public final int statusCode;

    /** Raw data from this response. */
    public final byte[] data;

    /** Response headers (case-insensitive keys). */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }

    /**
     * Cache hits have no stored status, so they count as 200.
     */
    public NetworkResponse(byte[] data, Map<String, String> headers) {
        this(HttpURLConnection.HTTP_OK, data, headers);
    }
}
