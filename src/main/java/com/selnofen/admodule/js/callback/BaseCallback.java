/*
 * Bridges a WebView's JavaScript to native code. Methods marked @JavascriptInterface give the page
 * device details, keep small per-key text files in the helper's cache directory, and run HTTP
 * requests described by a JSON string. A request's outcome goes through loadCallback, which picks
 * the success or error JavaScript function named in that same JSON and optionally Base64-decodes
 * or encodes the body. The three-argument loadUrl then builds a javascript: call and runs it in
 * the WebView. The device-info, request and report entry points act only when the owning
 * BaseWebView reports an SDK page. For the ad type "snmi", loadUrl stores the first ad's page HTML
 * in mPage, which webViewLoadPage later renders, so that callback must run first.
 */
package com.selnofen.admodule.js.callback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.selnofen.admodule.BaseWebView;
import com.selnofen.AdData;
import com.selnofen.AnalyticsFacade;
import com.selnofen.AppConfig;
import com.selnofen.Base64Codec;
import com.selnofen.DeviceInfo;
import com.selnofen.DnsUtils;
import com.selnofen.FileCacheHelper;
import com.selnofen.NetworkUtils;
import com.selnofen.ResponseCallbacks;
import com.selnofen.SdkLog;
import com.selnofen.TimeoutError;
import com.selnofen.volley.Request;
import com.selnofen.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one BaseWebView; mDeviceInfo and mPage are cached per instance, so a new
 * instance starts without either.
 */
public class BaseCallback {
    final private static String TAG = BaseCallback.class.getSimpleName();


    public static final String JS_INTERFACE_NAME = "AdInterface";
    public static final String KEY_DEVICEID = "deviceid";
    public static final String KEY_APP_TOKEN = "app_key";
    public static final String KEY_APP_VERSION_CODE = "app_ver";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_DMODEL = "dmodel";
    public static final String KEY_APP_VERSION_NAME = "appver";
    public static final String KEY_OSVERSION = "osver";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_RESLEVEL = "reslevel";
    public static final String KEY_NETWORK = "net";
    public static final String KEY_IMSI = "imsi";
    public static final String KEY_MAC = "mac";
    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_MARKET_ID = "marketid";
    public static final String KEY_PKGNAME = "pkgname";
    public static final String KEY_IP = "ip";
    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_IS_BROKEN = "isbroken";

    public static final String ENCODE_FORMAT = "UTF-8";
    public static final String UNKNOWN = "UNKNOWN";
    protected static final String UNDEFINED = "undefined";


    protected Context mCtx;
    /**
     * HTML of the first ad, set only by the snmi branch of loadUrl and read by webViewLoadPage; it
     * stays null until such a response arrives.
     */
    private String mPage;
    /**
     * JSON of device details built on the first allowed getPhoneInfo call and returned unchanged
     * afterwards, so later changes such as the network type are not reflected.
     */
    private String mDeviceInfo;
    private final static String DOT_TXT = ".txt";

    private BaseWebView mBaseWebView;
    private FileCacheHelper mFileHelper ;
    /**
     * Cache directory taken once at construction; every cache file name is resolved against it and
     * checked by isInCacheDir before use.
     */
    private String mFilePath;


    public BaseCallback(Context context, BaseWebView baseWebView) {

        mCtx = context;
        mFileHelper = new FileCacheHelper(mCtx);
        mFilePath = mFileHelper.getCacheDirPath();
        mBaseWebView = baseWebView;
    }

    @JavascriptInterface
    public String getPhoneInfo() {
        // Only pages the WebView marks as SDK pages get device data; any other caller, or a
        // missing WebView, receives the string undefined.
        if (mBaseWebView == null || !mBaseWebView.isSdkPage()) {
            SdkLog.error(TAG, "[getPhoneInfo] not a page of the SDK");
            return UNDEFINED;
        }

        if (mDeviceInfo == null) {

            try {
                mCtx.getPackageManager()
                        .getPackageInfo(mCtx.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            // Metrics are read from the default display in pixels, so the resolution reflects the
            // current orientation at the time of the first call.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            int w = metrics.widthPixels;
            int h = metrics.heightPixels;

            SdkLog.info(TAG, "[getPhoneInfo]"
                    + " density:" + metrics.density + "\n"
                    + "densityDpi:" + metrics.densityDpi + "\n"
                    + "w:" + w + "\n"
                    + "h:" + h + "\n");

            Map<String, String> map = new HashMap<String, String>();
            map.put(KEY_DEVICEID, String.valueOf(0));
            map.put(KEY_APP_TOKEN, AppConfig.getAppKey());
            map.put(KEY_UUID, DeviceInfo.getUserId(mCtx));
            map.put(KEY_DMODEL, Build.MODEL.replace(" ", ""));
            map.put(KEY_APP_VERSION_NAME, DeviceInfo.getVersionName(mCtx));
            map.put(KEY_OSVERSION, Build.VERSION.RELEASE);
            map.put(KEY_PLATFORM, "android");
            map.put(KEY_MANUFACTURER, Build.MANUFACTURER);
            // Height comes first, so a screen 1080 pixels wide and 1920 tall is reported as
            // 1920x1080.
            map.put(KEY_RESOLUTION, h + "x" + w);

            // Level 3 needs at least 153600 pixels in total: 1080x1920 gives 2073600 and so 3,
            // while 240x320 gives 76800 and stays at 2.
            int reslevel = 2;
            if (w * h >= 480 * 320) {
                reslevel = 3;
            }
            map.put(KEY_RESLEVEL, reslevel + "");

            map.put(KEY_NETWORK, DeviceInfo.getNetworkType(mCtx));
            map.put(KEY_IMSI, DeviceInfo.getSubscriberId(mCtx));
            map.put(KEY_MAC, DeviceInfo.getMacAddress(mCtx));
            map.put(KEY_ANDROID_ID, DeviceInfo.getAndroidId(mCtx));
            map.put(KEY_IMEI, DeviceInfo.getImei(mCtx));
            map.put(KEY_MARKET_ID, DeviceInfo.getMarketId(mCtx));
            map.put(KEY_PKGNAME, mCtx.getPackageName());
            map.put(KEY_IP, DeviceInfo.getAreaIp(mCtx));
            // The areaCode key is added only when a non-empty code exists, so the page must treat
            // it as optional.
            if (!TextUtils.isEmpty(DeviceInfo.getAreaCode(mCtx))) {
                map.put("areaCode", DeviceInfo.getAreaCode(mCtx));
            }
            map.put(KEY_OPERATOR, DeviceInfo.getCarrierName(mCtx));
            map.put(KEY_IS_BROKEN, String.valueOf(DeviceInfo.isRooted()));
            mDeviceInfo = DeviceInfo.toJson(map);
        }

        return mDeviceInfo;

    }

    @JavascriptInterface
    public void setDataCache(String key, String json) {
        SdkLog.info(TAG, "[setDataCache] key:" + key + " json:" + json);
        // The key becomes a file name by appending .txt, so key ads maps to ads.txt inside the
        // cache directory.
        String fileName = new StringBuilder(key).append(DOT_TXT).toString();
        // Keys that would resolve outside the cache directory are rejected before any file is
        // touched.
        if (!isInCacheDir(fileName)) {
            SdkLog.error(TAG, "[setDataCache] invalid key:" + key);
            return;
        }
        // The old file is deleted and a new one created before writing, so the value is replaced
        // rather than appended; a failed create is only printed, and the write is still attempted.
        mFileHelper.deleteFile(mFilePath, fileName);
        try {
            mFileHelper.createFile(mFilePath, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mFileHelper.writeFile(json, mFilePath, fileName);

    }

    @JavascriptInterface
    public String getDataCache(String key) {
        String fileName = new StringBuilder(key).append(DOT_TXT).toString();
        if (!isInCacheDir(fileName)) {
            SdkLog.error(TAG, "[getDataCache] invalid key:" + key);
            return UNDEFINED;
        }
        // A missing or empty file is reported to JavaScript as the string undefined, matching the
        // answer for an invalid key.
        String json = mFileHelper.readFile(mFilePath, fileName);
        if(TextUtils.isEmpty(json)) {
            json = UNDEFINED;
        }

        SdkLog.info(TAG, "[getDataCache] key:" + key + " value:" + json);
        return json;
    }

    @JavascriptInterface
    public boolean removeDataCache(String key) {
        String fileName = new StringBuilder(key).append(DOT_TXT).toString();
        if (!isInCacheDir(fileName)) {
            SdkLog.error(TAG, "[removeDataCache] invalid key:" + key);
            return false;
        }
        // The result is whatever the helper's delete returns; an invalid key returns false without
        // touching any file.
        boolean ret = mFileHelper.deleteFile(mFilePath, fileName);
        SdkLog.info(TAG, "[removeDataCache] key:" + key + " ret:" + ret);

        return ret;
    }

    /**
     * Resolves the name against the cache directory with canonical paths, so ".." segments and
     * links are followed before comparing: "ads.txt" stays inside and passes, while "../x.txt"
     * lands in the parent and fails; an IOException also fails.
     */
    private boolean isInCacheDir(String fileName) {
        try {
            // An empty cache path falls back to the working directory "." as the base.
            File base = new File(TextUtils.isEmpty(mFilePath) ? "." : mFilePath).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            // The separator is appended so that a sibling such as cache2 does not match a base of
            // cache, and the base directory itself is never accepted as a target.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Call a request described by the JSON parameters
     *
     * @param urlParams request parameters as JSON
     */
    @JavascriptInterface
    public void requestUrl(final String urlParams) {
        // Requests are only run for SDK pages; other callers are logged and get no callback at
        // all.
        if (mBaseWebView == null || !mBaseWebView.isSdkPage()) {
            SdkLog.error(TAG, "[requestUrl] not a page of the SDK");
            return;
        }
        SdkLog.info(TAG, "requestUrl urlParams" + urlParams);
        //get the request type
        final int requestType = DnsUtils.getMethodType(urlParams);
        //get the url
        final String actionUrl = DnsUtils.getUrlByType(urlParams, requestType);
        //get the ads value
        DnsUtils.getAdType(urlParams);

        // Without a URL the request is not sent, and the page's error callback receives "url is
        // null".
        if (TextUtils.isEmpty(actionUrl)) {
            loadCallback(urlParams, null, "url is null", 1);
        } else {
            //http request
            String successCallback = DnsUtils.getResultValue(urlParams, 0);
            // When the JSON names no success callback, nobody waits for an answer, so the URL is
            // fired as a plain GET through reportAdData, which repeats the SDK-page check.
            if (TextUtils.isEmpty(successCallback)) {
                //don't send request
                reportAdData(actionUrl);
            } else {
                //get the request tag
                String postTag = getTag(this.getClass().getSimpleName());
                //get the request params
                final Map<String, Object> params = DnsUtils.getRequestParams(requestType, urlParams);
                //get the request header
                final Map<String, Object> headers = DnsUtils.getHeadersFromJson(urlParams);
                //set the Host header from the url
                headers.put("Host", DnsUtils.getUrlHost(actionUrl));

                // The params and headers were pulled from the same JSON, and the Host header is
                // set from the URL. The tag is the runtime class's simple name plus ".getApi", for
                // example BaseCallback.getApi. The timeout is the JSON's timeout string or null,
                // and both outcomes go back through loadCallback with result type 0 or 1.
                DnsUtils.getDataFromDns(actionUrl, requestType, params, headers, new ResponseCallbacks.SuccessCallback<String>() {

                    @Override
                    public void onSuccess(String response) {
                        SdkLog.info(TAG, "requestUrl onSuccess:" + response);
                        //call the success callback
                        loadCallback(urlParams, response, null, 0);

                    }
                }, new ResponseCallbacks.ErrorCallback() {

                    @Override
                    public void onError(VolleyError error) {
                        SdkLog.error(TAG, "[requestUrl.getDataFromDns.onErrorResponse]");
                        // A TimeoutError is reported to the page as "timeout"; every other failure
                        // is reported as "error".
                        if (error instanceof TimeoutError) {
                            loadCallback(urlParams, null, "timeout", 1);
                        } else {
                            loadCallback(urlParams, null, "error", 1);
                        }

                    }
                }, false, null, postTag, getTimeOut(urlParams), true);
            }
        }
    }

    @JavascriptInterface
    public void reportAdData(String actionUrl) {
        if (mBaseWebView == null || !mBaseWebView.isSdkPage()) {
            SdkLog.error(TAG, "[reportAdData] not a page of the SDK");
            return;
        }
        SdkLog.info(TAG, "requestUrl reportAdData url:" + actionUrl);
        // A GET with no callbacks, so its outcome is never passed back to the page.
        NetworkUtils.sendRequestWithoutTag(actionUrl, Request.Method.GET, null, null, null, false, null);
    }

    /**
     * do load url
     *
     * @param urlParams
     * @param data
     * @param errorMessage
     * @param resultType 0 for the success callback, 1 for the error callback
     */
    private void loadCallback(String urlParams, String data, String errorMessage, int resultType) {
        // The result type chooses which callback name is taken from the JSON: 0 gives the success
        // function, 1 gives the error function.
        String javaScriptCall = DnsUtils.getResultValue(urlParams, resultType);
        String ads = DnsUtils.getAdType(urlParams);

        //call java script method
        if (0 == resultType) {
            // Without a callback name nothing is run in the page, even when data arrived.
            if (!TextUtils.isEmpty(javaScriptCall)) {
                if (!TextUtils.isEmpty(data)) {
                    // These are raw substring tests on the JSON text, and the lowercase "base64"
                    // test runs first; "resBase64" has a capital B and does not match it. JSON
                    // containing both takes only the decode branch, and the DnsUtils flag then
                    // decides whether decoding happens.
                    if (urlParams.contains("base64")) {
                        boolean isBase64 = DnsUtils.isBase64(urlParams);
                        if (isBase64) {
                            try {
                                // If decoding throws, the success callback is skipped and the
                                // error callback receives "base64 parse error" instead.
                                String base64Decode = Base64Codec.decodeString(data);
                                loadUrl(ads, javaScriptCall, base64Decode);
                            } catch (Exception e) {
                                String errorValue = DnsUtils.getResultValue(urlParams, 1);
                                loadUrl(ads, errorValue, "base64 parse error");
                            }

                        } else {
                            loadUrl(ads, javaScriptCall, data);
                        }
                    } else if (urlParams.contains("resBase64")) {
                        boolean isResBase64 = DnsUtils.isResBase64(urlParams);
                        SdkLog.debug(TAG, "base64 encode");
                        if (isResBase64) {
                            try {
                                // Encoding the body before handing it over keeps its characters
                                // intact inside the quoted script argument; a failure sends
                                // "base64 encode error" to the error callback.
                                String base64Encode = Base64Codec.encodeString(data);
                                SdkLog.debug(TAG, "base64 result:" + base64Encode);
                                loadUrl(ads, javaScriptCall, base64Encode);
                            } catch (Exception e) {
                                String errorValue = DnsUtils.getResultValue(urlParams, 1);
                                loadUrl(ads, errorValue, "base64 encode error");
                            }
                        } else {
                            loadUrl(ads, javaScriptCall, data);
                        }
                    } else {
                        loadUrl(ads, javaScriptCall, data);
                    }
                } else {
                    // An empty response body counts as a failure and goes to the error callback
                    // with "response is null".
                    String errorCall = DnsUtils.getResultValue(urlParams, 1);
                    loadUrl(ads, errorCall, "response is null");
                }
            }
        } else if (1 == resultType) {
            if (!TextUtils.isEmpty(javaScriptCall)) {
                // Without a message, the error callback gets "request is null" as a default.
                if (!TextUtils.isEmpty(errorMessage)) {
                    loadUrl(ads, javaScriptCall, errorMessage);
                } else {
                    loadUrl(ads, javaScriptCall, "request is null");
                }
            }
        }

    }

    /**
     * @param ads
     * @param javaScriptCall
     * @param data
     */
    @SuppressLint("NewApi")
    private void loadUrl(String ads, String javaScriptCall, String data) {
        //the try is avoid JSONObject Exception
        try {
            StringBuilder script = new StringBuilder();
            // For snmi the page receives only "true" or "false", not the data. For
            // {"ads":[{"page":"<html>..."}]}, mPage takes the HTML and the result is true. A
            // missing page sets mPage to empty and gives false, while invalid JSON or a missing
            // ads array gives false and leaves mPage unchanged.
            if (ads.equals("snmi")) {      //do snmi judgment
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray jsonArray = jsonObject.getJSONArray("ads");
                    JSONObject arrayObject = jsonArray.getJSONObject(0);
                    mPage = arrayObject.optString("page");

                    if (!TextUtils.isEmpty(mPage)) {
                        script.append(DnsUtils.buildJavascriptCall(javaScriptCall, "true"));
                    } else {
                        script.append(DnsUtils.buildJavascriptCall(javaScriptCall, "false"));
                    }
                } catch (Exception e) {
                    script.append(DnsUtils.buildJavascriptCall(javaScriptCall, "false"));
                }
            } else {
                // Every other ad type passes the data unchanged as the callback argument.
                script.append(DnsUtils.buildJavascriptCall(javaScriptCall, data));
            }
            SdkLog.error(TAG, "[loadUrl :]" + script.toString());
            // Nothing is loaded when there is no WebView or the built script is empty.
            if (mBaseWebView != null) {
                String check = script.toString();
                if (!TextUtils.isEmpty(check)) {
                    SdkLog.error(TAG, "[loadUrl javascript]");
                    mBaseWebView.loadUrl(script.toString());
                }
            }
        } catch (Exception e) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("position", "js callback");
            map.put("errorstr", e.getMessage());
            AnalyticsFacade.trackEvent(mCtx, "exception_log", map);
        }

    }

    /**
     * call webView load page
     *
     * @param adData
     * @param ads
     */
    public void webViewLoadPage(final AdData adData, final String ads) {
        // Renders only after an snmi response has filled mPage; View.post queues the work on the
        // UI thread, where the ad is set on the WebView before the stored HTML is loaded with no
        // base URL.
        if (mBaseWebView != null && !TextUtils.isEmpty(mPage)) {
            mBaseWebView.post(new Runnable() {

                @Override
                public void run() {
                    mBaseWebView.setAd(adData, true, ads);
                    mBaseWebView.loadDataWithBaseURL(null, mPage, "text/html", "utf-8", null);
                }
            });
        }
    }

    /**
     * get the request tag
     *
     * @param className
     * @return
     */
    private String getTag(String className) {
        // For a class named BaseCallback the tag is BaseCallback.getApi; an empty name gives null.
        if (!TextUtils.isEmpty(className)) {
            return className + ".getApi";
        }
        return null;
    }

    /**
     * get the request headers from the "headers" object of the json
     *
     * @param jsonUrl
     * @return
     */
    public Map<String, Object> getRequestHeadParams(String jsonUrl) {
        // Returns null when the input is empty, when the text lacks "headers", or when parsing
        // fails, including when "headers" is not an object. Every value is read as a string with
        // optString.
        if (!TextUtils.isEmpty(jsonUrl)) {
            SdkLog.error("TAG", "jsonUrl ：　" + jsonUrl);
            if (jsonUrl.contains("headers")) {
                SdkLog.error("TAG", "jsonUrl ：　headers");
                Map<String, Object> headers = new HashMap<String, Object>();
                try {
                    JSONObject jsonObject = new JSONObject(jsonUrl);
                    JSONObject headerObject = jsonObject.getJSONObject("headers");
                    Iterator<String> iterator = headerObject.keys();
                    while (iterator.hasNext()) {
                        String param = iterator.next();
                        String value = headerObject.optString(param);
                        headers.put(param, value);
                    }
                    SdkLog.error("TAG", "jsonUrl ：　执行");
                } catch (JSONException e) {
                    SdkLog.error("TAG", "jsonUrl ：　异常");
                    return null;
                }
                SdkLog.error("TAG", "jsonUrl ：　返回");
                return headers;
            }
        }
        return null;
    }

    /**
     * build a key=value&... query string from the json object
     *
     * @param jsonUrl
     * @return
     */
    public String getRequestParams(String jsonUrl) {
        // {"a":"1","b":"2"} becomes a=1&b=2, with pairs in the JSONObject's key order and values
        // not URL-encoded; the trailing & is removed.
        String request = "";
        if (!TextUtils.isEmpty(jsonUrl)) {
            StringBuilder builder = new StringBuilder();
            try {
                JSONObject jsonObject = new JSONObject(jsonUrl);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String param = it.next();
                    String paramValue = jsonObject.optString(param);
                    builder.append(param);
                    builder.append("=");
                    builder.append(paramValue);
                    builder.append("&");
                }
                int length = builder.toString().length();
                // An empty object leaves the builder empty, so the result is an empty string; a
                // parse failure also gives an empty string.
                request = length > 0 ? builder.toString().substring(0, length - 1) : "";
                SdkLog.error("requestUrl", "request : " + request);
            } catch (JSONException e) {
                request = "";
            }
            return !TextUtils.isEmpty(request) ? request : "";
        } else {
            return "";
        }
    }

    /**
     * get the success or error callback name from the json
     *
     * @param jsonUrl
     * @param index 0 for success, otherwise error
     * @return
     */
    public String getJsCallBackResult(String jsonUrl, int index) {
        // The text must contain "success" even when the error callback is asked for. Index 0 reads
        // success and any other index reads error; a missing key gives an empty string.
        if (!TextUtils.isEmpty(jsonUrl) && jsonUrl.contains("success")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonUrl);
                String result = null;
                if (0 == index) {
                    result = jsonObject.optString("success");
                } else {
                    result = jsonObject.optString("error");
                }
                return result;
            } catch (JSONException e) {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * build a javascript: call of the given function
     *
     * @param javaScriptClass
     * @param result          success or error brief
     * @return
     */
    public String getJsMethod(String javaScriptClass, String result) {
        // getJsMethod("onDone", "ok") gives javascript:onDone('ok'); the result is inserted as is
        // between single quotes.
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append(javaScriptClass);
        builder.append("('");
        builder.append(result);
        builder.append("');");
        return builder.toString();
    }

    /**
     * do load url
     *
     * @param params
     * @param objectValue
     * @param index
     */
    private void loadUrl(String params, String objectValue, int index) {
        // The callback name comes from the JSON in objectValue, while params is the text passed to
        // it; nothing runs when either is empty.
        String javaScriptCall = getJsCallBackResult(objectValue, index);
        if (!TextUtils.isEmpty(params) && !TextUtils.isEmpty(javaScriptCall)) {
            String loadUrl = getJsMethod(javaScriptCall, params);
            SdkLog.error("requestUrl", "{requestUrl loadUrl} : " + loadUrl);
            mBaseWebView.loadUrl(loadUrl);
        }
    }

    /**
     * @param urlParams
     * @return
     */
    public String getTimeOut(String urlParams) {
        // Returns the timeout as a string, an empty string when "timeout" appears in the text but
        // is not a key, and null when it is absent or the JSON does not parse.
        if (!TextUtils.isEmpty(urlParams) && urlParams.contains("timeout")) {
            try {
                JSONObject jsonObject = new JSONObject(urlParams);
                return jsonObject.optString("timeout");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @JavascriptInterface
    public void log(String event, String result) {
        // Lets page scripts write an event and result pair to the SDK log.
        SdkLog.error(TAG, "event : " + event + ",result : " + result);
    }
}
