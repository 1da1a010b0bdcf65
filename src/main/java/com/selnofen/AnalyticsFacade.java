/*
 * Facade whose event calls go only to the log, except trackEventWithUrl, which also sends a
 * fire-and-forget GET. init only logs the package name, and start, stop and destroy do nothing.
 */
package com.selnofen;

import android.content.Context;
import android.text.TextUtils;

import com.selnofen.volley.Request;

import java.util.Map;

/**
 * Event tracking of the SDK: events are logged; trackEventWithUrl also reports the event and its
 * params to the given URL.
 */
public class AnalyticsFacade {
    private static final String TAG = "AnalyticsFacade";

    public static void init(Context context) {
        SdkLog.info(TAG, "[init] " + context.getPackageName());
    }

    /**
     * An empty lifecycle hook: calling it has no effect.
     */
    public static void start(Context context) {
    }

    public static void stop(Context context) {
    }

    public static void destroy() {
    }

    public static void trackEvent(Context context, String eventId, Map<String, String> params) {
        SdkLog.info(TAG, "[trackEvent] " + eventId + " " + params);
    }

    /** Tracks the event and sends "event" plus the params as query parameters to url. */
    public static void trackEventWithUrl(Context context, String eventId, Map<String, String> params, String url) {
        trackEvent(context, eventId, params);
        // A null or empty url means the event is only logged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        StringBuilder sb = new StringBuilder(url);
        // A url that already has a query gets "&event=..", any other gets "?event=.."; for
        // example, ".../t?a=1" and event "play" gives ".../t?a=1&event=play".
        sb.append(url.contains("?") ? "&" : "?").append("event=").append(DeviceInfo.encode(eventId));
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Keys and values are URL-encoded, and a null value is sent as an empty string.
                sb.append("&").append(DeviceInfo.encode(e.getKey())).append("=").append(DeviceInfo.encode(e.getValue()));
            }
        }
        // No listener or parser is passed, so the response and any error are ignored.
        NetworkUtils.sendRequestWithoutTag(sb.toString(), Request.Method.GET, null, null, null, false, null);
    }
}
