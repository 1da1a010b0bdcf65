/*
 * Generic ad loader that is also its own listener: load sends a GET to EnvConfig.adApiUrl built
 * from the stored AdParams and runs the body through the ResponseParser. Results come back through
 * onReceiveData or onFinish, which store the data and forward each callback to the outer listener.
 * loadAd and setResponseParser must both be called before load, and destroy stops later network
 * results from reaching the listener.
 */
package com.selnofen;

import android.content.Context;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

/**
 * Requests an ad for the given AdParams from EnvConfig.adApiUrl and parses it with the response
 * parser. The parsed data goes to onReceiveData; a null parse or a failed request ends in
 * onFinish("null response").
 */
public class AdController<T> implements AdControllerListener<T> {

    private static final String TAG = "AdController";

    protected Context hostContext;

    /**
     * The wildcard lets a listener for a supertype, such as an AdListener that takes Object,
     * receive T results.
     */
    protected AdControllerListener<? super T> externalControllerListener;

    /**
     * Set only in onReceiveData, so getData returns null until a non-null parse arrives.
     */
    protected T adResponse;

    private ResponseParser<T> responseParser;

    private AdParams adParams;

    /**
     * Checked in both network callbacks, so a response that lands after destroy is dropped
     * silently.
     */
    private boolean destroyed = false;

    public AdController(Context context) {
        this.hostContext = context;
    }

    public void setResponseParser(ResponseParser<T> parser) {
        this.responseParser = parser;
    }

    public void setAdListener(AdControllerListener<? super T> listener) {
        this.externalControllerListener = listener;
    }

    /**
     * Only stores the params; no request is sent until load is called.
     */
    public void loadAd(AdParams params) {
        this.adParams = params;
    }

    public void load() {
        String url = buildUrl();
        SdkLog.info(TAG, "[load] url=>" + url);
        NetworkUtils.sendRequest(url, Request.Method.GET, null, new Response.Listener<T>() {

            @Override
            public void onResponse(T response) {
                // A result that lands after destroy is dropped here, so neither the stored data
                // nor the listener changes.
                if (destroyed) {
                    return;
                }
                if (response == null) {
                    onFinish("null response");
                } else {
                    onReceiveData(response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLog.error(TAG, "[load] error=>" + error);
                if (!destroyed) {
                    onFinish("null response");
                }
            }
        }, false, new Parser<T>() {

            @Override
            public T parse(String response) {
                // Runs on the parse path of the request; a null return here reaches onResponse as
                // null and ends in onFinish.
                return responseParser.parse(response);
            }
        }, TAG);
    }

    private String buildUrl() {
        StringBuilder sb = new StringBuilder(EnvConfig.adApiUrl);
        // Strings are URL-encoded, with null giving "", and the booleans are sent as 1 or 0; for
        // example, width 640, html5 true and gdt false give "&width=640&height=..&html5=1&gdt=0".
        sb.append("?a=ad&appKey=").append(DeviceInfo.encode(adParams.appKey))
                .append("&adPlacementId=").append(DeviceInfo.encode(adParams.adPlacementId))
                .append("&adType=").append(DeviceInfo.encode(adParams.adType))
                .append("&videoId=").append(DeviceInfo.encode(adParams.videoId))
                .append("&width=").append(adParams.width)
                .append("&height=").append(adParams.height)
                .append("&html5=").append(adParams.html5 ? 1 : 0)
                .append("&gdt=").append(adParams.gdt ? 1 : 0);
        return sb.toString();
    }

    public T getData() {
        return adResponse;
    }

    /**
     * Does not cancel the request that is in flight; it only marks the controller and drops the
     * listener, so every later forward is a no-op.
     */
    public void destroy() {
        destroyed = true;
        externalControllerListener = null;
    }

    @Override
    public void onReceiveData(T bindAdResponse) {
        // Stores the result before forwarding it, so a listener that calls getData inside the
        // callback already sees it.
        this.adResponse = bindAdResponse;
        if (externalControllerListener != null) {
            externalControllerListener.onReceiveData(bindAdResponse);
        }
    }

    @Override
    public void onReceiveMaterial(float aspectRatio) {
        if (externalControllerListener != null) {
            externalControllerListener.onReceiveMaterial(aspectRatio);
        }
    }

    @Override
    public void onFinish(String description) {
        if (externalControllerListener != null) {
            externalControllerListener.onFinish(description);
        }
    }

    @Override
    public void onTick(int secondsUntilFinished) {
        if (externalControllerListener != null) {
            externalControllerListener.onTick(secondsUntilFinished);
        }
    }
}
