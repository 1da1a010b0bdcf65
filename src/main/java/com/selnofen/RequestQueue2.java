/*
 * Dispatches requests: cacheable ones go to a single cache thread that answers from unexpired
 * entries or forwards misses to a priority queue drained by four network threads, which fetch,
 * parse, store fresh entries and report. Every result, success or error, reaches the request on
 * the main looper. start must run before add so that cache.initialize is the first task on the
 * cache thread; requests put on the network queue earlier simply wait for the dispatchers.
 */
package com.selnofen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request dispatch queue: one cache thread (lookups, then the network for misses) and a pool of
 * network threads. Responses are delivered on the main thread.
 */
public class RequestQueue2 {
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Numbers requests in add order, so equal priorities leave the queue first-in first-out.
     */
    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<Request<?>>();
    /**
     * One thread, so initialization, lookups and the warmer run strictly in submission order.
     */
    private final ExecutorService cacheExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Cache cache;
    private final HttpNetwork network;
    private Context context;

    public RequestQueue2(Cache cache, HttpNetwork network) {
        this.cache = cache;
        this.network = network;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Starts the dispatchers; the cache is read in first, on the cache thread. */
    public void start() {
        cacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cache.initialize();
            }
        });
        for (int i = 0; i < DEFAULT_NETWORK_THREAD_POOL_SIZE; i++) {
            Thread dispatcher = new Thread("volley-network-" + i) {
                @Override
                public void run() {
                    // take blocks while the queue is empty; an interrupt is the only way the
                    // thread ends.
                    while (true) {
                        try {
                            performNetwork(networkQueue.take());
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            dispatcher.start();
        }
    }

    /** Runs the warmer on the cache thread, after the lookups queued before it. */
    public void setCacheWarmer(CacheWarmer cacheWarmer) {
        cacheExecutor.execute(cacheWarmer);
    }

    /** Adds a request: cacheable ones are looked up in the cache first. */
    public <T> Request<T> add(final Request<T> request) {
        // The sequence is set before queueing because the priority queue compares it.
        request.setSequence(sequenceGenerator.incrementAndGet());
        if (!request.shouldCache()) {
            networkQueue.add(request);
        } else {
            cacheExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    performCache(request);
                }
            });
        }
        return request;
    }

    private <T> void performCache(Request<T> request) {
        if (request.isCanceled()) {
            return;
        }
        Cache.Entry entry = cache.get(request.getCacheKey());
        // Misses and expired entries fall through to the network queue.
        if (entry == null || entry.isExpired()) {
            networkQueue.add(request);
            return;
        }
        // Hits are parsed on the cache thread with status 200.
        post(request, request.parse(new NetworkResponse(entry.data, entry.responseHeaders)));
    }

    private <T> void performNetwork(Request<T> request) {
        if (request.isCanceled()) {
            return;
        }
        Response<T> response;
        try {
            response = request.parse(network.performRequest(request));
            // Only cacheable requests whose parsed entry is not already expired are stored, from
            // whichever network thread ran them.
            if (request.shouldCache() && response.cacheEntry != null && !response.cacheEntry.isExpired()) {
                cache.put(request.getCacheKey(), response.cacheEntry);
            }
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (Exception e) {
            SdkLog.error("RequestQueue2", "Unhandled exception for " + request.getUrl() + ": " + e);
            response = Response.error(new VolleyError(e));
        }
        post(request, response);
    }

    private <T> void post(final Request<T> request, final Response<T> response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // deliver checks cancellation again, so a request canceled while in flight gets no
                // callback.
                request.deliver(response);
            }
        });
    }
}
