/*
 * Sends one GET to an external ad server, with the app's query parameters and app key appended. It
 * hands the parsed ExternalAdResponse to the caller's callback and keeps the time from send to
 * answer for getElapsedTime.
 */
package com.selnofen;

import android.content.Context;
import android.os.SystemClock;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

/**
 * One request to an external ad server. Setting the callback sends it; the callback gets the
 * parsed answer, or null when the request or the parse fails.
 */
public class ExternalAdRequest {

    private static final String TAG = "ExternalAdRequest";

    public interface Callback {
        public void onResponse(ExternalAdResponse response);
    }

    private Context context;
    private String url;
    private String appId;
    private String appKey;
    private long startTime;
    private long elapsedTime;

    public ExternalAdRequest(Context context, String url, String appId, String appKey) {
        this.context = context;
        this.url = url;
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setCallback(final Callback callback) {
        // A '?' is always inserted before the query, so url should carry no query string of its
        // own. appkey always comes last.
        String requestUrl = url + "?" + AdUtils.buildQueryParams(context, appId) + "&appkey=" + appKey;
        SdkLog.info(TAG, "[send] url:" + requestUrl);
        // Set just before sending; calling setCallback again sends another request and restarts
        // the timing.
        startTime = SystemClock.elapsedRealtime();
        NetworkUtils.sendRequestWithoutTag(requestUrl, Request.Method.GET, null, new Response.Listener<ExternalAdResponse>() {

            @Override
            public void onResponse(ExternalAdResponse response) {
                elapsedTime = SystemClock.elapsedRealtime() - startTime;
                // ExternalAdResponse.parse returns null when the XML cannot be read, so the
                // callback can receive null on this success path too.
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                elapsedTime = SystemClock.elapsedRealtime() - startTime;
                SdkLog.error(TAG, "[send] error:" + error);
                callback.onResponse(null);
            }
        }, false, new Parser<ExternalAdResponse>() {

            @Override
            public ExternalAdResponse parse(String response) {
                return ExternalAdResponse.parse(response);
            }
        });
    }

    /**
     * Zero until the first answer or error arrives. Measured on the elapsedRealtime clock, so time
     * the device spends asleep is counted.
     */
    public long getElapsedTime() {
        return elapsedTime;
    }
}
