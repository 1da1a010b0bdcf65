/*
 * Builds string parameter maps for analytics events and passes each to AnalyticsFacade.trackEvent
 * with the given event id. Each report method starts from newParamMap, adds fixed keys such as
 * g_success, e_code and e_what, adds adtype and orderId only when non-empty, and may merge fields
 * parsed from a JSON data string through AdUtils. When the same key is set twice the later put
 * wins, so the order of steps decides which value is sent.
 */
package com.selnofen;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.HashMap;
import java.util.Map;

public class AdReporter {
    /**
     * Sends the ad_space event with only the position key.
     */
    public static void reportAdSpace(Context context, String position) {
        Map<String, String> params = newParamMap();
        params.put("position", position);
        AnalyticsFacade.trackEvent(context, "ad_space", params);
    }

    /**
     * Every top-level key of the JSON data becomes an event parameter; empty or unparseable data
     * sends the event with no parameters.
     */
    public static void reportWithExtras(Context context, String eventId, String data) {
        Map<String, String> params = newParamMap();
        if (!TextUtils.isEmpty(data)) {
            AdUtils.putAllJsonEntries(params, data);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    /**
     * e_code is the four-digit text from errorCodeString, so a null eCode throws before the event
     * is sent.
     */
    public static void reportErrorEvent(Context context, String eventId, String success, ErrorCode eCode, String eWhat, String adType, String orderid) {
        Map<String, String> params = newParamMap();
        params.put("g_success", success);
        params.put("e_code", errorCodeString(eCode));
        params.put("e_what", eWhat);
        // Getting adtype
        if (!TextUtils.isEmpty(adType)) {
            params.put("adtype", adType);
        }
        if (!TextUtils.isEmpty(orderid)) {
            params.put("orderId", orderid);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    /**
     * JSON entries are merged after e_code, e_what and g_success, so data keys with those names
     * replace them, while orderId is put last and overrides any orderId in data.
     */
    public static void reportErrorEventWithExtras(Context context, String eventId, String success, ErrorCode eCode, String eWhat, String data, String orderId) {
        Map<String, String> params = newParamMap();
        params.put("g_success", success);
        params.put("e_code", errorCodeString(eCode));
        params.put("e_what", eWhat);
        params.put("g_success", success);
        if (!TextUtils.isEmpty(data)) {
            AdUtils.putAllJsonEntries(params, data);
        }
        if (!TextUtils.isEmpty(orderId)) {
            params.put("orderId", orderId);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    /**
     * Same shape as reportErrorEvent but takes the error code as ready text, so no enum mapping
     * happens.
     */
    public static void reportResultEvent(Context context, String eventId, String success, String eCode, String eWhat, String adType, String orderId) {
        Map<String, String> params = newParamMap();
        params.put("g_success", success);
        params.put("e_code", eCode);
        params.put("e_what", eWhat);
        if (!TextUtils.isEmpty(adType)) {
            params.put("adtype", adType);
        }
        if (!TextUtils.isEmpty(orderId)) {
            params.put("orderId", orderId);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    public static void reportSuccessEvent(Context context, String eventId, String success, String adType, String orderId) {
        Map<String, String> params = newParamMap();
        params.put("g_success", success);
        // Getting adtype
        if (!TextUtils.isEmpty(adType)) {
            params.put("adtype", adType);
        }
        if (!TextUtils.isEmpty(orderId)) {
            params.put("orderId", orderId);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    /**
     * Only videoid and adtype are taken from data, and they go in first, so the later keys always
     * keep the given arguments; length is sent as r_length.
     */
    public static void reportSessionEvent(Context context, String eventId, String success, String data, String orderId, String length, String adsession) {
        Map<String, String> params = newParamMap();
        if (!TextUtils.isEmpty(data)) {
            AdUtils.putVideoAndAdType(params, data);
        }
        params.put("g_success", success);
        if (!TextUtils.isEmpty(orderId)) {
            params.put("orderId", orderId);
        }
        if (!TextUtils.isEmpty(length)) {
            params.put("r_length", length);
        }
        if (!TextUtils.isEmpty(adsession)) {
            params.put("adsession", adsession);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    /**
     * Like reportSessionEvent without length and adsession.
     */
    public static void reportOrderEvent(Context context, String eventId, String success, String data, String orderId) {
        Map<String, String> params = newParamMap();
        if (!TextUtils.isEmpty(data)) {
            AdUtils.putVideoAndAdType(params, data);
        }
        params.put("g_success", success);
        if (!TextUtils.isEmpty(orderId)) {
            params.put("orderId", orderId);
        }
        AnalyticsFacade.trackEvent(context, eventId, params);
    }

    /**
     * android.util.ArrayMap exists only from API 19, so older devices get a HashMap; callers see
     * only the Map interface.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Map<String, String> newParamMap() {
        Map<String, String> params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params = new ArrayMap<String, String>();
        } else {
            params = new HashMap<String, String>();
        }
        return params;
    }

    /**
     * Maps each listed constant to its digits, for example C2003 to "2003"; a constant with no
     * case gives an empty string and a null argument throws NullPointerException from the switch.
     */
    public static String errorCodeString(ErrorCode eCode) {
        StringBuilder sb = new StringBuilder();
        switch (eCode) {
            case C1001:
                sb.append("1001");
                break;
            case C2001:
                sb.append("2001");
                break;
            case C2002:
                sb.append("2002");
                break;
            case C2003:
                sb.append("2003");
                break;
            case C3001:
                sb.append("3001");
                break;
            case C3002:
                sb.append("3002");
                break;
            case C3003:
                sb.append("3003");
                break;
            case C4001:
                sb.append("4001");
                break;
            case C4002:
                sb.append("4002");
                break;
            case C4003:
                sb.append("4003");
                break;
        }
        return sb.toString();
    }
}
