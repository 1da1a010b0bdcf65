/*
 * Fetches an image over the project's Volley-style request queue and decodes the body into a
 * Bitmap. When a maximum width or height is set, the image is shrunk to fit while keeping its
 * aspect ratio. Decoding is serialized on one lock, and memory or null-pointer failures are turned
 * into error responses. Request headers come from a map the caller may set.
 */
package com.selnofen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapRequest extends Request<Bitmap> {
    /** Decoding lock so that we don't decode more than one image at a time (to avoid OOM's) */
    private static final Object DECODE_LOCK = new Object();

    private final Response.Listener<Bitmap> listener;

    private final android.graphics.Bitmap.Config config;

    /** Maximum width to decode this bitmap to, or zero for none */
    private final int maxWidth;

    /** Maximum height to decode this bitmap to, or zero for none */
    private final int maxHeight;
    private Map<String, Object> extraHeaders;
    public BitmapRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                        android.graphics.Bitmap.Config config, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);

        setRetryPolicy(new RetryPolicy(1000, 2, 2.0F));

        this.listener = listener;
        this.config = config;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Low priority lets other requests waiting in the same queue be dispatched ahead of image
     * loads.
     */
    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }


    /**
     * Computes one side of the target size. Example: a 400x300 image with limits 200x100. The
     * width call gets ratio 300/400 = 0.75; since 200 * 0.75 = 150 exceeds 100, width becomes
     * (int)(100 / 0.75) = 133. The height call gets ratio 1.33; since 100 * 1.33 = 133 is under
     * 200, height stays 100. The result 133x100 keeps the 4:3 ratio.
     */
    private static int computeTargetSize(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary){
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        // With only the primary limit set, that limit is returned as is, even when it exceeds the
        // actual size. No enlargement follows, because the final scaling step only runs when the
        // decoded bitmap is larger than the target.
        if (maxSecondary == 0) {
            return maxPrimary;
        }

        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;

        // If the resized image would be larger than maxSecondary, then constrain
        // against maxSecondary instead of maxPrimary.
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    /**
     * Catches OutOfMemoryError and NullPointerException during decoding and turns them into error
     * responses for the error listener instead of letting them propagate.
     */
    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (DECODE_LOCK) {
            try {
                return doParse(response);
            } catch (OutOfMemoryError e) {
                SdkLog.error("BitmapRequest", String.format("Caught OOM for %d byte image, url=%s", response.data.length, getUrl()));
                return Response.error(new VolleyError(e));
            } catch (NullPointerException pointerException){
                SdkLog.error("BitmapRequest", String.format("Caught nullpointexception image, url=%s", getUrl()));
                return Response.error(new VolleyError(pointerException));
            }
        }
    }

    /**
     * The real guts of parseNetworkResponse. Broken out for readability.
     */
    private Response<Bitmap> doParse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap = null;
        // With no limits, the bytes are decoded once at full size using the requested config.
        if (maxWidth == 0 && maxHeight == 0) {
            decodeOptions.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // If we have to resize this image, first get the natural bounds.
            decodeOptions.inJustDecodeBounds = true;
            // This pass only fills outWidth and outHeight; no pixels are allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = computeTargetSize(maxWidth, maxHeight,actualWidth, actualHeight);
            int desiredHeight = computeTargetSize(maxHeight, maxWidth,actualHeight, actualWidth);

            // Decode to the nearest power of two scaling factor.
            decodeOptions.inJustDecodeBounds = false;
            // Example: a 4000x3000 source with limits 500x400 targets 500x375. Both ratios are
            // then 8, so the sample size is 8 and the decode comes out at 500x375, needing no
            // further scaling.
            decodeOptions.inSampleSize = calculateInSampleSize(actualWidth, actualHeight,desiredWidth, desiredHeight);
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth ||
                    tempBitmap.getHeight() > desiredHeight) && desiredWidth * desiredHeight>0) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight,true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }

        // A null bitmap means the bytes could not be decoded. The network response is wrapped in
        // the error so listeners can inspect it.
        if (bitmap == null) {
            return Response.error(new VolleyError(response));
        } else {
            // Cache metadata for the result is taken from the response headers.
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        listener.onResponse(response);
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth Actual width of the bitmap
     * @param actualHeight Actual height of the bitmap
     * @param desiredWidth Desired width of the bitmap
     * @param desiredHeight Desired height of the bitmap
     */
    static int calculateInSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // Scale down in sampleSize increments since
        // BitmapFactory.Options.inSampleSize only handles power-of-two
        // factors.
        double ratio = Math.min((double) actualWidth / desiredWidth, (double) actualHeight / desiredHeight);
        // Example: a 4000x3000 source with desired 500x400 gives ratio min(8, 7.5) = 7.5. n
        // doubles 1, 2, 4 and stops because 8 > 7.5, so the result is 4. That decodes at 1000x750,
        // which doParse then scales to 500x400. A ratio below 2 yields 1.
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }
    /**
     * Stores the caller's map itself. getHeaders reads it on every call, so later changes to the
     * map apply.
     */
    public void setExtraHeaders(Map<String, Object> extraHeaders){
        this.extraHeaders = extraHeaders;
    }


    /**
     * Builds a fresh map on each call and skips entries whose key or value is null. Values become
     * text through String.valueOf, so Integer 5 becomes "5". Without an extra map the headers are
     * empty.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (this.extraHeaders == null)
            return headers;
        Iterator<Map.Entry<String, Object>> iterator = this.extraHeaders.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getKey() != null && entry.getValue() != null){
                headers.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return headers;
    }
}
