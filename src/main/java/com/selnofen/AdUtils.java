/*
 * Assembles request data for ad servers and handles small JSON and caching tasks. reportStats and
 * buildQueryParams build query strings from device, screen, app and identifier values, with
 * composeRequestParams doing the URL encoding for the former, and buildVideoInfoJson builds a
 * request body from an AdRequestInfo. The JSON helpers copy fields from an event data string into
 * a parameter map for AdReporter, and cacheAdHtml downloads a page on a new thread and writes it
 * into the app's files directory under a file lock.
 */
package com.selnofen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selnofen.volley.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {
    private static final String TAG = AdUtils.class.getName();

    /**
     * Null cpid, vid or time are sent as "0"; the final URL is url, then the "?"-prefixed query
     * from composeRequestParams, then "&" and the caller's raw params, handed to NetworkUtils as a
     * GET request.
     */
    public static void  reportStats(String action, String url, String cpid, String vid, String time, String params, Context con){

        HashMap<String, String> requestParams = new HashMap<String, String>();

        if(cpid == null){
            cpid = String.valueOf(0);
        }

        if(vid == null){
            vid = String.valueOf(0);
        }

        if(time == null){
            time = String.valueOf(0);
        }

        requestParams.put("a", action);
        requestParams.put("cpid", cpid);
        requestParams.put("videoid", vid);
        requestParams.put("time", time);

        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append(composeRequestParams(requestParams, con));

        stringBuilder.append("&").append(params);



        String statsUrl = stringBuilder.toString();
        SdkLog.info(TAG, "[reportStatsData] url:" + statsUrl);
        NetworkUtils.sendRequestWithoutTag(statsUrl, Request.Method.GET, null, null, null, false, null);


    }


    /**
     * Adds app, device, network and identifier entries to the caller's map, so that map is
     * changed, then joins every entry as key=value& with values URL-encoded and null values
     * written as UNKNOWN. Keys are not encoded, and HashMap iteration decides the order of pairs.
     */
    public static String composeRequestParams(HashMap<String, String> requestParams, Context con) {



        // builder uri for package name, app version
        String packageName = con.getPackageName();
        // Stays null if the package lookup fails, which makes both version entries UNKNOWN.
        PackageInfo packageInfo = null;
        try {
            packageInfo = con.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // get screen width and height
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metric);
        int width = metric.widthPixels; // 宽度（PX）
        int height = metric.heightPixels; // 高度（PX）

        // deviceid is always sent as "0".
        requestParams.put("deviceid", String.valueOf(0));

        requestParams.put("app_key", AppConfig.getAppKey());
        requestParams.put("app_ver", packageInfo == null ? "UNKNOWN" : String.valueOf(packageInfo.versionCode));


        // put parameters into hash map

        requestParams.put("uuid", DeviceInfo.getUserId(con));
        requestParams.put("dmodel", Build.MODEL);
        requestParams.put("appver", packageInfo == null ? "UNKNOWN" : packageInfo.versionName);
        requestParams.put("osver", Build.VERSION.RELEASE);
        requestParams.put("platform", "android");
        requestParams.put("manufacturer", Build.MANUFACTURER);
        // Written height first: a 1080-wide, 1920-high portrait screen gives "1920x1080".
        requestParams.put("resolution", height + "x" + width);
        // Pixel count decides the level: 480 by 320 is exactly 153600 and gives "3", while 320 by
        // 240 is 76800 and gives "2".
        requestParams.put("reslevel", width * height >= 153600 ? "3" : "2");

        requestParams.put("net", DeviceInfo.getNetworkTypeName(con));

        requestParams.put("imsi", DeviceInfo.getSubscriberId(con));

        requestParams.put("mac", DeviceInfo.getMacAddress(con));

        requestParams.put("android_id", DeviceInfo.getAndroidId(con));

        requestParams.put("imei", DeviceInfo.getImei(con));

        requestParams.put("marketid", DeviceInfo.getMarketId(con));
        // format into query format

        StringBuilder postData = new StringBuilder("?");
        try {

            for (Map.Entry<String, String> item : requestParams.entrySet()) {
                postData.append(item.getKey()).append("=");
                if (item.getValue() != null) {
                    postData.append(URLEncoder.encode(item.getValue(), "UTF-8")).append("&");
                } else {
                    postData.append("UNKNOWN").append("&");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Drops the trailing ampersand left by the loop; the map always has entries here, so the
        // removed character is never the leading question mark.
        if (postData.length() > 0) {
            postData = postData.deleteCharAt(postData.length() - 1);
        }

        String urlData = postData.toString();
        SdkLog.info(TAG, "[composeAndEncodeRequestParams] requestParams:" + urlData);

        return urlData;
    }



    /**
     * Builds a plain query string with id, model, OS, screen sides, optional location, a feature
     * flag string and one device identifier. Values other than ua and osv are appended unencoded,
     * and any exception stops the build and returns what was appended so far.
     */
    public static String buildQueryParams(Context context, String cpid) {
        StringBuffer params = new StringBuffer();
        try {
            // 渠道id
            params.append("id=" + cpid);

            // 客户端型号信息
            String ua = Build.MODEL;
            byte[] array = ua.getBytes();
            byte[] newarr = null;
            // Keeps at most the first 32 bytes of the model name in the platform charset before
            // decoding them as UTF-8 and URL-encoding.
            if (array.length > 32) {
                newarr = new byte[32];
                System.arraycopy(array, 0, newarr, 0, newarr.length);
            } else {
                newarr = new byte[array.length];
                System.arraycopy(array, 0, newarr, 0, newarr.length);
            }
            params.append("&ua=" + URLEncoder.encode(new String(newarr, "UTF-8"), "UTF-8"));

            // 客户端操作系统类型
            params.append("&os=1");

            // 操作系统版本信息
            String osv = Build.VERSION.RELEASE;
            // The OS release string is cut to 20 characters.
            if (osv.length() > 20) {
                osv = osv.substring(0, 20);
            }
            params.append("&osv=" + URLEncoder.encode(new String(osv.getBytes(), "UTF-8"), "UTF-8"));

            // Short and long side are sent regardless of orientation, so 1920x1080 in landscape
            // and 1080x1920 in portrait both give scrn-w=1080 and scrn-h=1920.
            int shortSide = getShortSide(context);
            // 客户端屏幕短边
            params.append("&scrn-w=" + shortSide);

            int longSide = getLongSide(context);
            // 客户端屏幕长边
            params.append("&scrn-h=" + longSide);

            // 格式：经度，纬度。定位的经纬度
            Location gps = DeviceInfo.getLastKnownLocation(context);
            if (gps != null) {

                double longitude = gps.getLongitude();
                double latitude = gps.getLatitude();
                // Ten fixed decimals, longitude first: a point at 116.4, 39.9 is sent as
                // 116.4000000000,39.9000000000.
                DecimalFormat df = new DecimalFormat("######0.0000000000");

                params.append("&gps=" + df.format(longitude) + "," + df.format(latitude));
            }

            // 客户端的功能
            params.append("&funcs=");
            // The feature string always starts with vtg, then gets s, c and w when the SMS
            // manager, telephony service and Wi-Fi connection are present.
            params.append("v");
            params.append("t");
            params.append("g");
            if (SmsManager.getDefault() != null)
                params.append("s");

            if (context.getSystemService(Context.TELEPHONY_SERVICE) != null)
                params.append("c");

            if (DeviceInfo.isWifiConnected(context)) {
                params.append("w");
            }

            // 获取设备信息imei/androidid
            String imei = DeviceInfo.getImei(context);
            String androidid = DeviceInfo.getAndroidId(context);
            String mac = DeviceInfo.getMacAddress(context);

            // 验证信息imei 或者androidid 或mac地址
            if (imei != null) {
                params.append("&imei=" + imei);
            } else if (androidid != null) {
                params.append("&androidid=" + androidid);
            } else if (mac != null) {
                params.append("&mac=" + mac);
            }

            params.append("&sub-id=imocha");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * Returns the smaller of the display's pixel width and height; getLongSide returns the larger.
     */
    private static int getShortSide(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (width > height) {
            return height;
        } else {
            return width;
        }

    }

    private static int getLongSide(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (width > height) {
            return width;
        } else {
            return height;
        }

    }

    /**
     * The screen is sent in density-independent units as floats: 1080 by 1920 pixels at density
     * 3.0 gives "360.0X640.0". A JSONException leaves the keys put so far and still returns the
     * object text.
     */
    public static String buildVideoInfoJson(Context con, AdRequestInfo adRequestInfo) {
        JSONObject root = new JSONObject();
        try {

            root.put(AdRequestInfo.keyName, adRequestInfo.name);
            DisplayMetrics metric = new DisplayMetrics();
            ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;
            int height = metric.heightPixels;
            String screen = (width / metric.density )+ "X" + (height / metric.density);


            root.put(AdRequestInfo.keyScreen, screen);


            JSONObject params = new JSONObject();
            params.put(AdRequestInfo.keyVideoId, adRequestInfo.videoId);
            params.put(AdRequestInfo.keyVideoType, adRequestInfo.videoType);

            root.put(AdRequestInfo.keyParams, params);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * Copies every top-level key as text, so nested objects arrive as their JSON string, and
     * existing entries with the same key are replaced; empty or unparseable data leaves the map as
     * it was.
     */
    public static void putAllJsonEntries(Map<String, String> params, String data) {
        if (!TextUtils.isEmpty(data)) {
            JSONObject attributes = null;
            try {
                attributes = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (attributes != null) {
                Iterator<String> it = attributes.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    params.put(key, attributes.optString(key));
                }
            }
        }
    }

    /**
     * Puts only videoid and adtype; when data parses but lacks them, optString writes empty
     * strings.
     */
    public static void putVideoAndAdType(Map<String, String> params, String data) {
        JSONObject attributes = null;
        if (!TextUtils.isEmpty(data)) {

            try {
                attributes = new JSONObject(data);
            } catch (JSONException e) {
                SdkLog.error(TAG, "fillAnalyticsAttributes: exception");
            }
            if (attributes != null) {
                SdkLog.error(TAG, "fillAnalyticsAttributesSingle: " + attributes.optString("videoid"));
                SdkLog.error(TAG, "fillAnalyticsAttributesSingle: " + attributes.optString("adtype"));

                params.put("videoid", attributes.optString("videoid"));
                params.put("adtype", attributes.optString("adtype"));
            }
        }
    }

    /**
     * Returns null for empty or unparseable data and an empty string when the JSON has no adtype
     * key.
     */
    public static String extractAdType(String data) {
        String adType = null;
        JSONObject attributes = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                attributes = new JSONObject(data);
            } catch (JSONException e) {
                SdkLog.error(TAG, "fillAnalyticsAttributes: exception");
            }
            if (attributes != null) {
                adType = attributes.optString("adtype");
                SdkLog.error(TAG, "fillAnalyticsAttributesCustom: - adType - " + adType);
            }
        }
        return adType;
    }

    /**
     * Returns at once; the download, the file write and any failure all stay on the new thread.
     */
    public static void cacheAdHtml(final Context context, final String url, final String resCharSet) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                StringBuilder htmlBuffer = new StringBuilder();
                // Declared outside the try so the catch can disconnect a connection that failed
                // after opening.
                HttpURLConnection conn = null;

                // http 请求获得广告页面
                try {
                    URL curl = new URL(url);
                    conn = (HttpURLConnection) curl.openConnection();
                    // Connect and read each wait at most 20 seconds.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setReadTimeout(20 * 1000);

                    InputStreamReader is = new InputStreamReader(conn.getInputStream(), resCharSet);

                    BufferedReader br = new BufferedReader(is);
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line endings, so every line, the last one included, is
                        // rejoined with CRLF.
                        htmlBuffer.append(line).append("\r\n");
                    }

                    br.close();
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // a failed download keeps the page cached before
                    return;
                }

                String htmlStr = htmlBuffer.toString();

                SdkLog.info(TAG, "[checkAdHtml] htmlStr:" + htmlStr);

                //cache the html in local file system
                String filepath = context.getFilesDir().getAbsolutePath();
                // The file name is everything after the last slash, query included: a URL ending
                // in /ads/page.html is stored as page.html.
                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

                SdkLog.info(TAG, "[checkAdHtml] begin fileName:" + fileName);
                try {
                    File file = new File(filepath + "//" + fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    RandomAccessFile raf = null;
                    raf = new RandomAccessFile(file, "rw");
                    if (raf != null) {
                        FileChannel channel = raf.getChannel();
                        FileLock lock = null;
                        // an interrupt while waiting stops retrying and writes without the lock
                        try {
                            while (true) {
                                try {
                                    // OverlappingFileLockException means this process already
                                    // holds a lock on the file, so the loop retries every 5
                                    // seconds; tryLock returning null when another process holds
                                    // the lock also ends the loop.
                                    lock = channel.tryLock();
                                    break;
                                } catch (IOException | OverlappingFileLockException e) {
                                    SdkLog.info(TAG, "有其他线程正在操作" + fileName);
                                    Thread.sleep(5000);
                                }
                            }
                        } catch (InterruptedException e1) {
                        }

                        try {
                            // Truncating first makes file.length() zero, so the seek goes to the
                            // start and the new page replaces the old content instead of
                            // appending.
                            raf.setLength(0);
                            raf.seek(file.length());
                            // getBytes uses the platform default charset, not resCharSet.
                            raf.write(htmlStr.getBytes());
                            if (lock != null) {
                                lock.release();
                            }
                        } finally {
                            // The finally closes the file even if the write throws; that
                            // IOException is then logged by the outer catch.
                            raf.close();
                        }
                        channel.close();
                    }
                } catch (IOException e) {
                    SdkLog.info(TAG, "IOException occured !");
                }
                SdkLog.info(TAG, "[checkAdHtml] end fileName:" + fileName);
            }

        }).start();
    }
}
