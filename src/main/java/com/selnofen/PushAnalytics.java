/*
 * Lazy singleton that holds the application context so static sendEvent can forward events to
 * AnalyticsFacade; all three methods lock on the class.
 */
package com.selnofen;

import android.content.Context;

import java.util.Map;

/**
 * Event tracking of the push services, between getInstance and release, through AnalyticsFacade.
 */
public class PushAnalytics {
    private static PushAnalytics instance;
    private Context context;

    private PushAnalytics(Context context) {
        // The application context keeps the singleton from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new PushAnalytics(context);
        }
        return instance;
    }

    public static synchronized void sendEvent(String eventId, Map<String, String> params) {
        // Events sent before getInstance or after release are dropped.
        if (instance != null) {
            AnalyticsFacade.trackEvent(instance.context, eventId, params);
        }
    }

    public static synchronized void release() {
        instance = null;
    }
}
