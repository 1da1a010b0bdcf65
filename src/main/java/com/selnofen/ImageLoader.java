/*
 * Loads bitmaps by URL with a memory cache in front, and merges concurrent requests for the same
 * URL into one network request. get answers a cache hit at once. On a miss it reports an empty
 * container at once, then joins the batch already in flight for that URL or starts a new request.
 * When the request finishes, the bitmap is cached and every waiting container gets it, or every
 * one gets the error. inFlightRequests is a plain HashMap shared by all these paths.
 */
package com.selnofen;

import android.graphics.Bitmap;

import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads images from URLs through a {@link RequestQueue2}, with a memory cache in front and one
 * request per URL however many views ask. Call from the main thread.
 */
public class ImageLoader {
    private final RequestQueue2 requestQueue;
    private final ImageCache cache;
    /**
     * Keyed by URL. An entry exists from the first cache miss until the request succeeds, fails or
     * loses its last container.
     */
    private final HashMap<String, BatchedImageRequest> inFlightRequests = new HashMap<String, BatchedImageRequest>();

    /** A memory cache of decoded bitmaps. */
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    /**
     * Gets the container once at once (isImmediate true, bitmap possibly null) and again when the
     * image has loaded, or onErrorResponse when it failed.
     */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public ImageLoader(RequestQueue2 queue, ImageCache imageCache) {
        requestQueue = queue;
        cache = imageCache;
    }

    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        // The URL alone is the key for both the memory cache and the in-flight map.
        final String cacheKey = requestUrl;
        Bitmap cachedBitmap = cache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            // A null key and a null listener make cancelRequest on this container do nothing.
            ImageContainer container = new ImageContainer(cachedBitmap, requestUrl, null, null);
            imageListener.onResponse(container, true);
            return container;
        }

        ImageContainer imageContainer = new ImageContainer(null, requestUrl, cacheKey, imageListener);
        // Called before any request starts, so the caller can show a placeholder; the listener is
        // called again later with isImmediate false.
        imageListener.onResponse(imageContainer, true);

        BatchedImageRequest request = inFlightRequests.get(cacheKey);
        if (request != null) {
            // Joins the existing request, so no second request is sent.
            request.containers.add(imageContainer);
            return imageContainer;
        }

        BitmapRequest newRequest = new BitmapRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        });
        newRequest.setExtraHeaders(new HashMap<String, Object>());
        // Registered before the request is queued, so a result delivered for this key finds its
        // batch.
        inFlightRequests.put(cacheKey, new BatchedImageRequest(newRequest, imageContainer));
        requestQueue.add(newRequest);
        return imageContainer;
    }

    private void onGetImageSuccess(String cacheKey, Bitmap response) {
        // Cached before listeners run, so a get for the same URL made from inside a listener hits
        // the cache.
        cache.putBitmap(cacheKey, response);
        // The batch is removed before the loop, so a cancelRequest from a listener finds nothing
        // to cancel. Containers are notified in the order get added them.
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);
        if (request != null) {
            for (ImageContainer container : request.containers) {
                container.bitmap = response;
                container.listener.onResponse(container, false);
            }
        }
    }

    private void onGetImageError(String cacheKey, VolleyError error) {
        // Errors are not cached, so the next get for this URL sends a new request.
        BatchedImageRequest request = inFlightRequests.remove(cacheKey);
        if (request != null) {
            for (ImageContainer container : request.containers) {
                container.listener.onErrorResponse(error);
            }
        }
    }

    /**
     * The bitmap (once loaded) and request of one get call.
     */
    public class ImageContainer {
        /**
         * Set by onGetImageSuccess for containers that waited on a request; stays null after an
         * error.
         */
        private Bitmap bitmap;
        private final ImageListener listener;
        private final String cacheKey;
        private final String requestUrl;

        public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        /** Drops this listener; the request is canceled when no listener is left. */
        public void cancelRequest() {
            // Containers from a cache hit have no listener and nothing to cancel.
            if (listener == null) {
                return;
            }
            // ImageContainer is an inner class, so this reads the owning loader's map.
            BatchedImageRequest request = inFlightRequests.get(cacheKey);
            // remove returns false once the batch has finished or this container has already left
            // it, so canceling twice or after delivery does nothing. The shared request is
            // canceled only when its last waiter leaves.
            if (request != null && request.containers.remove(this) && request.containers.isEmpty()) {
                request.request.cancel();
                inFlightRequests.remove(cacheKey);
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }
    }

    /** One in-flight request and the containers waiting for it. */
    private static class BatchedImageRequest {
        private final BitmapRequest request;
        /**
         * Never empty while in inFlightRequests: it starts with the first container, and the batch
         * is removed when its last container is canceled.
         */
        private final List<ImageContainer> containers = new ArrayList<ImageContainer>();

        BatchedImageRequest(BitmapRequest request, ImageContainer container) {
            this.request = request;
            containers.add(container);
        }
    }
}
