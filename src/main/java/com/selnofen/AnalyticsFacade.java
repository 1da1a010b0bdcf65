package com.selnofen;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Event tracking of the SDK. Events are counted per id for the session that start begins and
 * stop ends; trackEventWithUrl also reports the event and its params to the given URL.
 */
public class AnalyticsFacade {
    private static final String TAG = "AnalyticsFacade";
    private static final Map<String, Integer> eventCounts = new HashMap<String, Integer>();
    private static long sessionStart;

    public static synchronized void init(Context context) {
        eventCounts.clear();
        SdkLog.info(TAG, "[init] " + context.getPackageName());
    }

    public static synchronized void start(Context context) {
        sessionStart = System.currentTimeMillis();
    }

    public static synchronized void stop(Context context) {
        if (sessionStart > 0) {
            SdkLog.info(TAG, "[stop] session ms:" + (System.currentTimeMillis() - sessionStart) + " events:" + eventCounts);
        }
        sessionStart = 0;
    }

    public static synchronized void destroy() {
        eventCounts.clear();
        sessionStart = 0;
    }

    public static synchronized void trackEvent(Context context, String eventId, Map<String, String> params) {
        Integer count = eventCounts.get(eventId);
        eventCounts.put(eventId, count == null ? 1 : count + 1);
        SdkLog.info(TAG, "[trackEvent] " + eventId + " " + params);
    }

    /** Tracks the event and sends "event" plus the params as query parameters to url. */
    public static void trackEventWithUrl(Context context, String eventId, Map<String, String> params, String url) {
        trackEvent(context, eventId, params);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? "&" : "?").append("event=").append(encode(eventId));
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append("&").append(encode(e.getKey())).append("=").append(encode(e.getValue()));
            }
        }
        NetworkUtils.sendRequestWithoutTag(sb.toString(), 0, null, null, null, false, null);
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
