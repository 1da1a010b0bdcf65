/*
 * Tracks one request's timeout and retry count; each retry call grows the timeout and either
 * allows another attempt or rethrows the error.
 */
package com.selnofen;

import com.selnofen.volley.VolleyError;

/**
 * Retry policy for a request: timeout, number of retries and timeout backoff multiplier.
 */
public class RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxNumRetries;
    /**
     * A multiplier of 0 keeps the timeout unchanged between retries.
     */
    private final float backoffMultiplier;

    public RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @throws VolleyError the given error, when no retry is left
     */
    public void retry(VolleyError error) throws VolleyError {
        currentRetryCount++;
        // Growth comes before the limit check; defaults give 2500, then 5000 on the first retry
        // (count 1, allowed), then 10000 on the second, which throws.
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxNumRetries) {
            throw error;
        }
    }
}
