/*
 * Static helpers that read device, network, telephony and location facts from Android system
 * services, plus the app's manifest meta-data and a few values kept in PrefsHelper prefs. Failures
 * such as missing permissions, missing services or an unknown package are turned into "", null or
 * "none" rather than thrown. An instance is only a bag of public fields that callers fill in.
 * encode is the shared URL-encoding step used by buildAreaParams and by the request builders in
 * this package.
 */
package com.selnofen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device and app facts. The static getters read them: the app key and market id come from the
 * host app's manifest meta-data; user id, user agent and area info are kept in PrefsHelper's
 * prefs. An instance holds the device facts the push services collect for HeartbeatReporter.
 */
public class DeviceInfo {
    /**
     * Meta-data names looked up in the host manifest; the example harness sets both of them.
     */
    public static final String META_APPKEY = "SELNOFEN_APPKEY";
    public static final String META_MARKETID = "SELNOFEN_MARKETID";

    /**
     * Pref keys for the values kept through PrefsHelper; each is read and written as a String.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_AGENT = "user_agent";
    private static final String KEY_AREA_CODE = "area_code";
    private static final String KEY_AREA_IP = "area_ip";
    private static final String KEY_AREA_PROVINCE = "area_province";
    private static final String KEY_AREA_CITY = "area_city";
    private static final String KEY_AREA_COUNTY = "area_county";

    public String platform;
    public String model;
    public String manufacturer;
    public String osVersion;
    public String resolution;
    public String screenLevel;
    public int screenWidth;
    public int screenHeight;
    public String deviceId;
    public String imei;
    public String userId;

    public static String getAppKey(Context context) {
        return getMetaData(context, META_APPKEY);
    }

    public static String getMarketId(Context context) {
        return getMetaData(context, META_MARKETID);
    }

    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null && meta.get(key) != null) {
                // String.valueOf turns a non-string value into text, so a number entered as
                // meta-data comes back as its digits.
                return String.valueOf(meta.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.warn("DeviceInfo", "[getMetaData] " + key, e);
        }
        // Null covers both an absent key and a package lookup that fails.
        return null;
    }

    /** Made once per install and kept in prefs. */
    public static synchronized String getUserId(Context context) {
        // The pref is read with "" as its default, so the length check below catches a value that
        // was never stored.
        String id = getPref(context, KEY_USER_ID);
        // Synchronized together with the write below, so two first callers cannot store two
        // different ids.
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            setPref(context, KEY_USER_ID, id);
        }
        return id;
    }

    public static void setUserAgent(Context context, String userAgent) {
        setPref(context, KEY_USER_AGENT, userAgent);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" rather than null when the package lookup fails.
            return "";
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Type name of the active network ("WIFI", "MOBILE", ...), "" without one. */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Both a missing network and a missing type name give "".
        return info == null || info.getTypeName() == null ? "" : info.getTypeName();
    }

    /** "wifi", "2g", "3g", "4g", "5g", "mobile" for other mobile kinds, "none" without network. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is listed but not connected also counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // WiFi is checked before the mobile subtype, so a WiFi connection never reaches the
        // switch.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Maps the mobile subtype to a generation; for example, HSPA gives "3g", LTE gives "4g",
        // and an unlisted subtype gives "mobile".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // True only for a connected network whose type is WiFi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** IMSI; "" when there is none or the permission is missing. */
    public static String getSubscriberId(Context context) {
        try {
            // A null id or a missing phone permission both end as "".
            String id = telephony(context).getSubscriberId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** IMEI (telephony device id); "" when there is none or the permission is missing. */
    public static String getImei(Context context) {
        try {
            String id = telephony(context).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getCarrierName(Context context) {
        String name = telephony(context).getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // A missing WiFi service, missing connection info or missing address all give "".
            return mac == null ? "" : mac;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        // Null from Settings becomes "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The newest last known fix of any provider, null without one or without permission. */
    public static Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm == null) {
            return null;
        }
        // Only enabled providers are asked; one that throws SecurityException is logged and
        // skipped, so the others still count.
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime, so a provider with a fix from 10 s ago
                // beats one with a fix from an hour ago.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                SdkLog.warn("DeviceInfo", "[getLastKnownLocation] " + provider, e);
            }
        }
        return best;
    }

    public static boolean isRooted() {
        String[] dirs = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"};
        for (String dir : dirs) {
            // Reports true as soon as an su file exists in any of the listed directories; no other
            // check is made.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static String toJson(Map<String, String> map) {
        // Each map entry becomes one member of the JSON object.
        return new JSONObject(map).toString();
    }

    public static String getAreaCode(Context context) { return getPref(context, KEY_AREA_CODE); }
    public static void setAreaCode(Context context, String code) { setPref(context, KEY_AREA_CODE, code); }
    public static String getAreaIp(Context context) { return getPref(context, KEY_AREA_IP); }
    public static void setAreaIp(Context context, String ip) { setPref(context, KEY_AREA_IP, ip); }
    public static String getAreaProvince(Context context) { return getPref(context, KEY_AREA_PROVINCE); }
    public static void setAreaProvince(Context context, String province) { setPref(context, KEY_AREA_PROVINCE, province); }
    public static String getAreaCity(Context context) { return getPref(context, KEY_AREA_CITY); }
    public static void setAreaCity(Context context, String city) { setPref(context, KEY_AREA_CITY, city); }
    public static String getAreaCounty(Context context) { return getPref(context, KEY_AREA_COUNTY); }
    public static void setAreaCounty(Context context, String county) { setPref(context, KEY_AREA_COUNTY, county); }

    /** "&province=..&city=..&county=.." of the kept area, URL-encoded; empty values stay empty. */
    public static String buildAreaParams(Context context) {
        StringBuilder sb = new StringBuilder();
        // An area that was never stored adds its key with an empty value, for example
        // "&province=&city=&county="; a province "A B" is sent as "A+B".
        sb.append("&province=").append(encode(getAreaProvince(context)))
                .append("&city=").append(encode(getAreaCity(context)))
                .append("&county=").append(encode(getAreaCounty(context)));
        return sb.toString();
    }

    /** URL-encodes value as UTF-8; null gives "". */
    static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw value if UTF-8 is not available.
            return value;
        }
    }

    private static String getPref(Context context, String key) {
        // Passes "" as the default, so these getters return "" rather than null when a key was
        // never stored.
        return (String) PrefsHelper.get(context, "String", key, "");
    }

    private static void setPref(Context context, String key, String value) {
        PrefsHelper.put(context, "String", key, value);
    }
}
