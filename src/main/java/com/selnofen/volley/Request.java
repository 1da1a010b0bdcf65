/*
 * Holds what a request needs to travel through RequestQueue2: method, URL, headers, cache flag,
 * retry policy and a cancel flag. The queue sets a sequence on add, orders requests by priority
 * then sequence, calls parse on a worker thread and calls deliver on the main thread; deliver
 * routes success to deliverResponse and failure to deliverError. Subclasses supply parsing and
 * delivery, and may override headers, body and priority.
 */
package com.selnofen.volley;

import android.content.Context;

import com.selnofen.AuthFailureError;
import com.selnofen.NetworkResponse;
import com.selnofen.Priority;
import com.selnofen.RetryPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all network requests.
 *
 * @param <T> The type of parsed response this request expects.
 */
public abstract class Request<T> implements Comparable<Request<T>> {

    /**
     * Supported request methods.
     */
    public interface Method {
        /**
         * These codes also index the HTTP stack's method names, so 0 and 1 must stay GET and POST.
         */
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private Map<String, Object> headers;
    private Object tag;
    private Context context;
    /**
     * Defaults to true, so requests go through the cache thread unless turned off.
     */
    private boolean shouldCache = true;
    /**
     * volatile because cancel and the checks may run on different threads.
     */
    private volatile boolean canceled = false;
    private int sequence;
    private RetryPolicy retryPolicy;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
        // Every request starts with its own default policy: 2500 ms, one retry, multiplier 1.
        setRetryPolicy(new RetryPolicy(RetryPolicy.DEFAULT_TIMEOUT_MS, RetryPolicy.DEFAULT_MAX_RETRIES,
                RetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** Returns the cache key for this request: the URL, prefixed by the method unless GET. */
    public String getCacheKey() {
        // For example, POST to u gives "1:u", keeping it apart from GET on u.
        return method == Method.GET ? url : method + ":" + url;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /** Returns the socket timeout in milliseconds for this request (changes on each retry). */
    public final int getTimeoutMs() {
        return retryPolicy.getCurrentTimeout();
    }

    public Priority getPriority() {
        // Always NORMAL unless a subclass overrides it.
        return Priority.NORMAL;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /** Mark this request as canceled. No callback will be delivered. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Headers to send, as set by setHeaders (values as String.valueOf). */
    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    /**
     * Builds a fresh map on each call, so callers may change it freely.
     */
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> result = new HashMap<String, String>();
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // Null keys and values are skipped; an Integer 3 is sent as "3".
                if (entry.getKey() != null && entry.getValue() != null) {
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    /** The body of a POST; null sends an empty one. */
    public byte[] getBody() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        // OkHttpStack uses this as the POST media type.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** Subclasses parse the raw network response here; called on a worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Subclasses deliver the parsed response to their listeners here; called on the main thread. */
    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /** Parses a response for the request queue (parseNetworkResponse is protected). */
    public final Response<T> parse(NetworkResponse response) {
        return parseNetworkResponse(response);
    }

    /** Hands a parsed response or its error to the listeners, unless canceled meanwhile. */
    public final void deliver(Response<T> response) {
        // The queue may finish a request canceled after it was dispatched; this check drops that
        // result.
        if (canceled) {
            return;
        }
        if (response.isSuccess()) {
            deliverResponse(response.result);
        } else {
            deliverError(response.error);
        }
    }

    /** Higher priority first, then FIFO by sequence number. */
    @Override
    public int compareTo(Request<T> other) {
        Priority left = getPriority();
        Priority right = other.getPriority();
        // Sequences 5 and 7 at equal priority give -2, so 5 goes first; NORMAL against LOW gives 0
        // - 1 = -1, so NORMAL goes first.
        return left == right ? sequence - other.sequence : right.ordinal() - left.ordinal();
    }
}
