/*
 * Sends data and image requests through an HTTPDNS step. When no system proxy is set, a domain URL
 * is rewritten to point at a resolved IP address, and the original URL is used if the IP attempts
 * fail or return nothing. getDataFromDns and getImageFromDns read a comma-separated IP list cached
 * in preferences under protocol plus host, try up to two cached IPs in turn, and send a DNS query
 * whose parseIp result refreshes that cache. When no usable cache exists, that query also carries
 * out the request. The fallback chain runs from the Once step (first IP) to the Twice step (second
 * IP) to the plain-URL request, and the caller's error callback is reached only from that last
 * step. The remaining members split URLs, keep the list of cached hosts in a second preference
 * entry, read request fields from a JSON description and build a JavaScript callback string.
 */
package com.selnofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.selnofen.ResponseCallbacks.ErrorCallback;
import com.selnofen.ResponseCallbacks.SuccessCallback;
import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and shares appContext, so setAppContext has to run before any call that
 * reads or writes the preference cache or checks for a proxy on old platforms. Until then those
 * calls receive a null Context.
 */
public class DnsUtils {

    /**
     * Selectors for getUrlPart; any other value makes it return an empty string, because none of
     * its branches matches.
     */
    public static final int URL_HOST = 0;
    public static final int URL_FILE = 1;
    public static final int URL_PROTOCOL = 2;

    /**
     * The one Context handed to every PrefsHelper read and write and to the pre-API-14 proxy
     * lookup; it holds whatever setAppContext last stored.
     */
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Entry point for data requests. The callbacks, parser, tag and timeout pass unchanged through
     * every step of the chain. isEnabled turns both the cache lookup and the cache write in
     * parseIp on or off. Depending on the cache, one call can start an IP request and a separate
     * DNS refresh at the same time; only the IP request chain ever reports to success or error in
     * that case.
     */
    public static <T> void getDataFromDns(String url, int method, Map<String, Object> params, Map<String, Object> headParams,
                                          SuccessCallback<T> success, ErrorCallback error, boolean isCache, Parser<T> parser,
                                          String tag, String timeout, boolean isEnabled) {
        SdkLog.error("DnsUtils", "[getDataFromDns] : start ");
        String protocol = getUrlPart(url, URL_PROTOCOL);
        String mainHost = getUrlPart(url, URL_HOST);
        String file = getUrlPart(url, URL_FILE);
        String host = getUrlHost(url);
        // With a proxy set, the IP rewrite is skipped entirely and the original URL goes straight
        // to getDataFromNet.
        if (!DnsUtils.isProxySet(appContext)) {
            SdkLog.error("DnsUtils", "[getDataFromDns] - 手机无代理，开启Dns加速服务");
            //无代理，进行加速访问
            if (isEnabled) {
                String[] ips = getCachedIps(mainHost);
                if (null != ips) {
                    //有缓存
                    if (hasTwoIps(ips)) {
                        //有两个ip
                        if (TextUtils.isEmpty(ips[0])) {
                            //第一个不存在
                            if (TextUtils.isEmpty(ips[1])) {
                                //两个都不存在
                                SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [cache size : 2] - [all is null] - [refresh cache]");
                                // No usable cached IP, so isContinue is true: sendRequest both
                                // refreshes the cache and carries out the request with the IP it
                                // resolves, or with the plain URL if it resolves none.
                                sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, true, timeout, isEnabled);
                            } else {
                                //第一个不存在，第二个存在
                                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [cache size : 2] - [first is null,second not null] - [request and refresh]");
                                // Only the second cached IP is present, so the chain starts at the
                                // Twice step with one IP attempt before the plain URL.
                                getDataFromNetForUserTwice(protocol, ips[1], file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                                // This DNS query runs beside the request above with isContinue
                                // false, so it only rewrites the cache for later calls and never
                                // touches the callbacks.
                                sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, false, timeout, isEnabled);
                            }
                        } else {
                            //第一个存在
                            if (TextUtils.isEmpty(ips[1])) {
                                //第二个不存在
                                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [cache size : 2] - [first not null,second is null] - [request and refresh cache]");
                                // Only the first IP is present, so the chain starts at the Twice
                                // step.
                                getDataFromNetForUserTwice(protocol, ips[0], file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                            } else {
                                //第二个存在
                                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [cache size : 2] - [first not null,second not null] - [request and refresh cache]");
                                // Both IPs are present: the first is tried now and the second is
                                // handed to the Once step as its fallback for the Twice step.
                                getDataFromNetForUserOnce(protocol, ips[0], file, url, method, params, headParams, success, error, isCache, parser, tag, ips[1], timeout);
                            }
                            // Runs after either branch above, refreshing the cache for the next
                            // call while the cached IPs serve this one.
                            sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, false, timeout, isEnabled);
                        }
                    } else {
                        //只有一个ip
                        if (TextUtils.isEmpty(ips[0])) {
                            //第一个不存在
                            SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [cache size : 1] - [first is null] - [refresh cache]");
                            // A one-element entry whose only piece is empty counts as no cache, so
                            // the DNS query drives the request.
                            sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, true, timeout, isEnabled);
                        } else {
                            //第一个存在
                            SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [cache size : 1] - [first not null] - [request and refresh cache]");
                            // A single cached IP gets one attempt before the plain URL, and the
                            // refresh below runs alongside it without touching the callbacks.
                            getDataFromNetForUserTwice(protocol, ips[0], file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                            sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, false, timeout, isEnabled);
                        }
                    }
                } else {
                    //无缓存
                    SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [cache size : 0] - [refresh cache]");
                    // Nothing is stored for this protocol and host, or the stored text splits into
                    // no pieces.
                    sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, true, timeout, isEnabled);
                }
            } else {
                // With isEnabled false the cache is neither read here nor written by parseIp, but
                // the IP resolved by this query is still used for the request.
                sendRequest(protocol, host, file, url, method, params, headParams, success, error, isCache, parser, tag, true, timeout, isEnabled);
            }
        } else {
            // The log text says a proxy is set, so the request goes through the original URL.
            SdkLog.error("DnsUtils", "[getDataFromDns] - 手机设置了代理，使用localhost进行请求");
            //有代理，使用localhost进行访问
            getDataFromNet(url, method, params, headParams, success, error, isCache, parser, tag, timeout);
        }
    }

    /**
     * First step of a two-IP chain. It requests the file on ip1, and on a transport error, an
     * empty String body or a null body it moves on to getDataFromNetForUserTwice with ip2. The
     * error callback is never called here, only passed down the chain.
     */
    public static <T> void getDataFromNetForUserOnce(String protocol, String ip1, final String file, final String url, final int method, final Map<String, Object> params,
                                                     final Map<String, Object> headParams, final SuccessCallback<T> success, final ErrorCallback error, final boolean isCache,
                                                     final Parser<T> parser, final String tag, final String ip2, final String timeout) {
        final String lastUrl = buildUrl(protocol, ip1, file);
        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [Http] : " + protocol + ", [cache-Ip1] : " + ip1 + ", [cache-Ip2] : " + ip2 + ", [File] : " + file + ", [HeadParams] : " + (null != headParams ? headParams.get("Host") : "null"));
        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [url : ]" + lastUrl);
        // The user request keeps the caller's method, params, headers, cache flag, parser, tag and
        // timeout; only the address changes.
        NetworkUtils.sendUserRequest(lastUrl, method, params, headParams, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // A String response counts as a failure when it is empty, and any other type
                // counts as a failure only when it is null, so an empty text body leads to the
                // next IP rather than to success.
                if (response instanceof String) {
                    SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - response instanceof String");
                    String userResponse = (String) response;
                    if (TextUtils.isEmpty(userResponse)) {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [success : response is null]- call - [getDataFromNetForUserTwice]");
                        getDataFromNetForUserTwice(protocol, ip2, file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                    } else {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [success : ]" + userResponse);
                        // The cast only hands back the same object that arrived as T.
                        success.onSuccess((T) userResponse);
                    }
                } else {
                    SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - response instanceof Object");
                    if (null == response) {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [success : response is null]- call - [getDataFromNetForUserTwice]");
                        getDataFromNetForUserTwice(protocol, ip2, file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                    } else {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [success : ]");
                        success.onSuccess(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserOnce] - [error]");
                // A failed request on ip1 tries ip2. If ip2 also fails, Twice falls through to the
                // plain URL, so a maximum of three requests run before error is called.
                getDataFromNetForUserTwice(protocol, ip2, file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
            }
        }, isCache, parser, tag, timeout);
    }

    /**
     * Second step of the chain, and the first step when only one IP is known. It makes one request
     * on the given IP, and on an error, an empty String or a null body it falls back to
     * getDataFromNet with the original domain URL.
     */
    public static <T> void getDataFromNetForUserTwice(String protocol, String ip, final String file, final String url, final int method, final Map<String, Object> params, final Map<String, Object> headParams, final SuccessCallback<T> success, final ErrorCallback error, final boolean isCache, final Parser<T> parser, final String tag, final String timeout) {
        // The URL is built the same way as in the Once step: protocol, IP and the file part with
        // its port and query.
        final String lastUrl = buildUrl(protocol, ip, file);
        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [Http] : " + protocol + ", [cache-Ip1] : " + ip + ", [File] : " + file + ", [HeadParams] : " + (null != headParams ? headParams.get("Host") : "null"));
        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [url : ]" + lastUrl);
        NetworkUtils.sendUserRequest(lastUrl, method, params, headParams, new Response.Listener<T>() {

            @Override
            public void onResponse(T response) {
                if (response instanceof String) {
                    SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - response instanceof String");
                    String userResponse = (String) response;
                    if (TextUtils.isEmpty(userResponse)) {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [success : response is null!]- call - [getDataFromNet]");
                        // An empty text body is treated as a failure and retried on the plain URL
                        // rather than passed to success.
                        getDataFromNet(url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                    } else {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [success : ]" + userResponse);
                        success.onSuccess((T) userResponse);
                    }
                } else {
                    SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - response instanceof Object");
                    if (null == response) {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [success : response is null!]- call - [getDataFromNet]");
                        getDataFromNet(url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                    } else {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [success : ]");
                        success.onSuccess(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNetForUserTwice] - [error]");
                // A transport error on the IP address is not reported; the plain URL gets the last
                // attempt.
                getDataFromNet(url, method, params, headParams, success, error, isCache, parser, tag, timeout);
            }
        }, isCache, parser, tag, timeout);
    }

    /**
     * Last step of every data chain, and the only place where error.onError is reached for data
     * requests. It sends the original URL unchanged, with no rewrite to an IP.
     */
    public static <T> void getDataFromNet(String url, int method, Map<String, Object> params, Map<String, Object> headParams, SuccessCallback<T> success, final ErrorCallback error, boolean isCache, Parser<T> parser, String tag, String timeout) {
        SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNet] - [url : ]" + url);
        // Drops any "Host" header so the request to the domain URL does not carry one set for an
        // IP request. This edits the caller's own map, which is the same object passed along the
        // whole chain.
        if (null != headParams && !headParams.isEmpty() && headParams.containsKey("Host"))
            headParams.remove("Host");
        // Logs only whether the remaining header map is empty, not its contents.
        SdkLog.error("DnsUtils", "[getDataFromDns] - headParams : " + (null != headParams ? headParams.isEmpty() + "" : "null"));
        // In this call the header map comes before params, while the IP steps pass params first to
        // sendUserRequest.
        NetworkUtils.sendRequestWithTimeout(url, method, headParams, params, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNet] - [success : ]");
                // Whatever arrives, including an empty or null body, is passed to success here
                // because there is no further fallback.
                success.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                SdkLog.error("DnsUtils", "[getDataFromDns] - [getDataFromNet] - [error : request end]");
                // The VolleyError from the plain-URL attempt is the only error the caller ever
                // sees; errors from the earlier IP attempts are dropped.
                error.onError(e);
            }
        }, isCache, parser, tag, timeout);
    }

    /**
     * Queries the HTTPDNS service for host, and parseIp caches the answer when isEnabled is true.
     * With isContinue false the call only refreshes the cache and ignores both the result and any
     * failure. With isContinue true, the resolved IP is used for the user request, or the original
     * URL when no IP comes back or the query fails.
     */
    public static <T> void sendRequest(final String protocol, final String host, final String file, final String url, final int method,
                                       final Map<String, Object> params,
                                       final Map<String, Object> headParams, final SuccessCallback<T> success, final ErrorCallback error, final boolean isCache,
                                       final Parser<T> parser, final String tag, final boolean isContinue, final String timeout, final boolean isEnabled) {
        SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [Http] : " + protocol + ", [host] : " + host + ", [File] : " + file);
        // The query uses the bare host name, so the cache key written by parseIp is rebuilt from
        // protocol plus the host field of the answer.
        String baseUrl = buildDnsQueryUrl(host);
        SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [url : ]" + baseUrl);
        // The DNS query is a plain GET with no headers, no params, caching off and no parser, but
        // it shares the caller's tag and timeout.
        NetworkUtils.sendRequestWithTimeout(baseUrl, Request.Method.GET, null, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String hostJson) {
                // parseIp runs whatever isContinue is, so even a refresh-only query updates the
                // cache when isEnabled is true.
                String ip = parseIp(hostJson, protocol, isEnabled);
                SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [isContiue : ]" + isContinue);
                if (isContinue) {
                    if (null != ip) {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [ip : ]" + ip + "[ getDataFromNetForUserTwice ]");
                        // A freshly resolved IP goes straight to the Twice step, so there is one
                        // IP attempt before the plain URL.
                        getDataFromNetForUserTwice(protocol, ip, file, url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                    } else {
                        SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [ip is null] - [getDataFromNet]");
                        // The answer parsed to no usable IP, such as bad JSON or an empty "ips"
                        // array, so the plain URL is used.
                        getDataFromNet(url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                SdkLog.error("DnsUtils", "[getDataFromDns] - [sendRequest] - [error] - [isContiue : ]" + isContinue);
                // A failed DNS query with isContinue true still completes the user request through
                // the plain URL; with false it ends silently.
                if (isContinue) {
                    getDataFromNet(url, method, params, headParams, success, error, isCache, parser, tag, timeout);
                }
            }
        }, false, null, tag, timeout);
    }

    /**
     * Image counterpart of getDataFromDns. It has the same cache cases, the same Once, Twice and
     * plain-URL order, and the same proxy bypass, but uses Bitmap callbacks and sendImageRequest.
     * The size limits and decodeConfig pass unchanged to every attempt.
     */
    public static void getImageFromDns(String imgUrl, final Map<String, Object> headParams, int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
                                       SuccessCallback<Bitmap> success, ErrorCallback error, final boolean isEnabled) {
        SdkLog.error("DnsUtils", "[getImageFromDns] - start");
        // Same URL split as in getDataFromDns: protocol, cache key, file part with port and query,
        // and the bare host for the DNS query.
        String protocol = getUrlPart(imgUrl, URL_PROTOCOL);
        String mainHost = getUrlPart(imgUrl, URL_HOST);
        String file = getUrlPart(imgUrl, URL_FILE);
        String host = getUrlHost(imgUrl);

        // A set proxy skips the rewrite, and the image is loaded from imgUrl directly.
        if (!DnsUtils.isProxySet(appContext)) {
            SdkLog.error("DnsUtils", "[getDataFromDns] - 手机无代理，开启Dns加速服务");
            //无代理，进行加速访问
            if (isEnabled) {
                // Reads the same per-host cache that data requests use, so a host resolved by
                // either path serves both.
                String[] ips = getCachedIps(mainHost);
                if (null != ips) {
                    //有缓存
                    if (hasTwoIps(ips)) {
                        //有两个ip
                        if (TextUtils.isEmpty(ips[0])) {
                            //第一个不存在
                            if (TextUtils.isEmpty(ips[1])) {
                                //两个都不存在
                                SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [cache size : 2] - [all is null] - [refresh cache]");
                                // Neither cached IP is usable, so the DNS query carries out the
                                // image load itself.
                                sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, true, isEnabled);
                            } else {
                                //第一个不存在，第二个存在
                                SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [cache size : 2] - [first is null,second not null] - [request and refresh]");
                                // The image load starts on the second IP, while a refresh-only
                                // query runs beside it.
                                getImageFromNetTwice(protocol, ips[1], file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                                sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, false, isEnabled);
                            }
                        } else {
                            //第一个存在
                            if (TextUtils.isEmpty(ips[1])) {
                                //第二个不存在
                                SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [cache size : 2] - [first not null,second is null] - [request and refresh]");
                                // Only the first IP is present, so one IP attempt is made before
                                // the plain URL.
                                getImageFromNetTwice(protocol, ips[0], file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                            } else {
                                //第二个存在
                                SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [cache size : 2] - [first not null,second not null] - [request and refresh]");
                                // Both IPs are present: the first is tried, and the second is kept
                                // for the Once step's fallback.
                                getImageFromNetOnce(protocol, ips[0], file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, ips[1]);
                            }
                            // Refreshes the cache without touching the callbacks, after either
                            // branch above.
                            sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, false, isEnabled);
                        }
                    } else {
                        //只有一个ip
                        if (TextUtils.isEmpty(ips[0])) {
                            //第一个不存在
                            SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [cache size : 1] - [first is null] - [refresh]");
                            sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, true, isEnabled);
                        } else {
                            //第一个存在
                            SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [cache size : 1] - [first not null] - [request and refresh]");
                            getImageFromNetTwice(protocol, ips[0], file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                            sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, false, isEnabled);
                        }
                    }
                } else {
                    //无缓存
                    SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [cache size : 0] - [refresh]");
                    // No cache entry, so the DNS query resolves the host and then loads the image.
                    sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, true, isEnabled);
                }
            } else {
                // Caching is off, but the resolved IP is still used for this one load.
                sendImageRequest(protocol, host, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error, true, isEnabled);
            }
        } else {
            // This path reuses the data path's log text; the load goes to the original image URL.
            SdkLog.error("DnsUtils", "[getDataFromDns] - 手机设置了代理，使用localhost进行请求");
            //有代理，使用localhost进行访问
            getImageFromNet(imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
        }
    }

    /**
     * First image step: loads the file from ip1 and on a null Bitmap or an error moves to
     * getImageFromNetTwice with ip2. error is never called here.
     */
    public static <T> void getImageFromNetOnce(String protocol, String ip1, String file, final String imgUrl, final Map<String, Object> headParams,
                                               int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
                                               final SuccessCallback<Bitmap> success,
                                               final ErrorCallback error, String ip2) {
        // Same address building as the data steps, so a port in the original URL is kept unless
        // the IP string brings its own.
        final String lastUrl = buildUrl(protocol, ip1, file);
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [imgUrl : ]" + imgUrl);
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [Http] : " + protocol + ", [cache-Ip1] : " + ip1 + ", [cache-Ip2] : " + ip2 + ", [File] : " + file + ", [HeadParams] : " + (null != headParams ? headParams.get("Host") : "null"));
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [lastUrl : ]" + lastUrl);
        // Image loads get no tag, cache flag or timeout from this code, only the header map, the
        // size limits and decodeConfig.
        NetworkUtils.sendImageRequest(lastUrl, headParams, maxWidth, maxHeight, decodeConfig,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // A null Bitmap counts as a failure and leads to the second IP rather than
                        // to success.
                        if (null == response) {
                            SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [success : response is null]- call - [getImageFromNetTwice]");
                            DnsUtils.getImageFromNetTwice(protocol, ip2, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                        } else {
                            SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [success]");
                            success.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetOnce] - [error] - [getImageFromNetTwice]");
                        // The VolleyError is dropped; only the last step reports an error.
                        DnsUtils.getImageFromNetTwice(protocol, ip2, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                    }
                });
    }

    /**
     * Second image step, and the first when only one IP is known. It makes one load on the given
     * IP, and on a null Bitmap or an error it falls back to getImageFromNet with the original
     * imgUrl.
     */
    public static <T> void getImageFromNetTwice(String protocol, String ip, String file, final String imgUrl, final Map<String, Object> headParams,
                                                int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
                                                final SuccessCallback<Bitmap> success,
                                                final ErrorCallback error) {
        final String lastUrl = buildUrl(protocol, ip, file);
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [imgUrl : ]" + imgUrl);
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [Http] : " + protocol + ", [cache-Ip1] : " + ip + ", [File] : " + file + ", [HeadParams] : " + (null != headParams ? headParams.get("Host") : "null"));
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [lastUrl : ]" + lastUrl);
        NetworkUtils.sendImageRequest(lastUrl, headParams, maxWidth, maxHeight, decodeConfig,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // A null Bitmap is retried on the plain URL instead of being passed to
                        // success.
                        if (null == response) {
                            SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [success : response is null]- call - [getImageFromNet]");
                            DnsUtils.getImageFromNet(imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                        } else {
                            SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [success]");
                            success.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNetTwice] - [error] - [getImageFromNet]");
                        // A transport error on the IP address is not reported; the plain URL gets
                        // the last attempt.
                        DnsUtils.getImageFromNet(imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                    }
                });
    }

    /**
     * Last image step and the only place image errors reach the caller. It uses the original URL
     * and passes any Bitmap, including null, to success.
     */
    public static <T> void getImageFromNet(String imgUrl, Map<String, Object> headParams, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, final SuccessCallback<Bitmap> success, final ErrorCallback error) {
        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNet] - [imgUrl : ]" + imgUrl);
        // Removes the "Host" header from the caller's own map before loading the domain URL, just
        // as getDataFromNet does for data.
        if (null != headParams && !headParams.isEmpty() && headParams.containsKey("Host"))
            headParams.remove("Host");
        // The removal above guarantees "Host" is absent here, so this log line prints "null".
        SdkLog.error("DnsUtils", "[getImageFromNet] - headParams : " + (null == headParams || null == headParams.get("Host") ? "null" : headParams.get("Host")));
        // Loads the original imgUrl with the same size limits and decodeConfig as the IP attempts.
        NetworkUtils.sendImageRequest(imgUrl, headParams, maxWidth, maxHeight, decodeConfig,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNet] - [success]");
                        success.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        SdkLog.error("DnsUtils", "[getImageFromDns] - [getImageFromNet] - [error end]");
                        // Only this error reaches the caller's ErrorCallback; errors from earlier
                        // IP attempts are dropped.
                        error.onError(e);
                    }
                });
    }


    /**
     * Image counterpart of sendRequest. It queries HTTPDNS for host, lets parseIp cache the answer
     * when isEnabled is true, and with isContinue true loads the image from the resolved IP or
     * from the plain URL.
     */
    public static void sendImageRequest(final String protocol, final String host, final String file, final String imgUrl, final Map<String, Object> headParams, int maxWidth,
                                        int maxHeight, Bitmap.Config decodeConfig,
                                        final SuccessCallback<Bitmap> success, final ErrorCallback error, final boolean isContinue, final boolean isEnabled) {
        // Same DNS query address as for data requests, built from the bare host name.
        String baseUrl = buildDnsQueryUrl(host);
        SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [Http] : " + protocol + ", [host] : " + host + ", [File] : " + file + ", [headParams] : " + (null == headParams ? "null" : headParams.get("Host")));
        SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [lastUrl : ]" + baseUrl);
        // Unlike sendRequest, this query passes no tag or timeout.
        NetworkUtils.sendRequestWithTimeout(baseUrl, Request.Method.GET, null, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String hostJson) {
                String ip = parseIp(hostJson, protocol, isEnabled);//解析该host对应的IP
                SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [isContiue] : " + isContinue);
                // With isContinue false the query only refreshes the cache and the callbacks are
                // left to the image chain already running.
                if (isContinue) {
                    if (null == ip) {
                        SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [success : ip is null] - [getImageFromNet]");
                        DnsUtils.getImageFromNet(imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                    } else {
                        SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [success : ]" + ip);
                        DnsUtils.getImageFromNetTwice(protocol, ip, file, imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                SdkLog.error("DnsUtils", "[getImageFromDns] - [sendImageRequest] - [error] - [isContiue : ]" + isContinue);
                // A failed query falls back to the plain URL only when this call owns the image
                // load.
                if (isContinue) {
                    DnsUtils.getImageFromNet(imgUrl, headParams, maxWidth, maxHeight, decodeConfig, success, error);
                }
            }
        }, false, null, null, null);
    }

    /**
     * True only for exactly two pieces. A longer list, which parseIp never writes, goes down the
     * one-IP branch and uses only ips[0].
     */
    private static boolean hasTwoIps(String[] parts) {
        // Only the array's length is checked; the content of each piece is checked separately by
        // the callers.
        if (2 == parts.length) {
            return true;
        }
        return false;
    }

    private static String[] getCachedIps(String key) {
        // The stored value is cast to String, so the entry must have been written as text, as
        // parseIp does.
        String ipCache = (String) PrefsHelper.get(appContext, "String", key, null);
        SdkLog.error("DnsUtils", "[getValue : ]" + ipCache);
        // An empty stored string is treated like a missing one.
        if (!TextUtils.isEmpty(ipCache)) {
            // The pieces are not trimmed, so spaces around an IP stay part of it.
            String[] ips = ipCache.split(",");
            // Guards against the zero-length array that a string made only of commas produces.
            if (0 != ips.length) {
                if (ips.length == 2) {
                    SdkLog.error("DnsUtils", "[getValue : ]" + ips[0] + " , " + ips[1]);
                } else {
                    SdkLog.error("DnsUtils", "[getValue : ]" + ips[0]);
                }
                // Returns the raw pieces; the caller decides which ones are empty.
                return ips;
            }
        }
        return null;
    }

    /**
     * Re-resolves every host key that setDnsCache has recorded. Each query runs asynchronously
     * with caching on, so the stored IP lists are rewritten as answers arrive, and this method
     * returns before any of them finish.
     */
    public static void refreshDnsCache() {
        final List<String> dnsCache = getDnsCache();
        // An empty list, which getDnsCache returns when nothing is stored, means there is nothing
        // to refresh.
        if (0 != dnsCache.size()) {
            for (int i = 0; i < dnsCache.size(); i++) {
                String host = dnsCache.get(i);
                SdkLog.error("DnsUtils", "[refreshDnsCache host: ]" + host);
                // Skips the empty pieces that a leading comma or doubled comma in the stored list
                // would produce.
                if (!TextUtils.isEmpty(host)) {
                    refreshHost(host);
                }
            }
        }
    }

    public static <T> void refreshHost(String url) {
        // An unparseable key gives an empty host, which is still sent as the query.
        String host = getUrlHost(url);
        // The protocol is kept with its "://" so that parseIp's key matches the one getDataFromDns
        // reads.
        final String protocol = getUrlPart(url, URL_PROTOCOL);
        // Unlike the request paths, this uses sendRequest without a tag or timeout, with caching
        // off and no parser.
        NetworkUtils.sendRequest(DnsUtils.buildDnsQueryUrl(host), Request.Method.GET, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String hostJson) {
                // isEnabled is forced to true so the answer is always written back, and the
                // returned IP is not used.
                parseIp(hostJson, protocol, true);
            }
        }, null, false, null, null);
    }

    protected static String parseIp(String hostJson, String protocol, boolean isEnabled) {
        try {
            // Invalid JSON throws JSONException, which is caught below and turned into null.
            JSONObject json = new JSONObject(hostJson);
            // The text test matches "ips" anywhere in the raw body; the array lookup below does
            // the real check.
            if (null == json || !hostJson.contains("ips")) {
                return null;
            }
            // A non-array "ips" value gives null and is handled like an empty array.
            JSONArray jsonArray = json.optJSONArray("ips");
            if (null == jsonArray || 0 == jsonArray.length()) {
                return null;
            }
            // The first entry is the preferred IP.
            String ip = null == jsonArray.getString(0) ? "" : jsonArray.getString(0);
            String hostName = json.optString("host");
            StringBuilder hostKey = new StringBuilder();
            hostKey.append(protocol).append(hostName);
            StringBuilder ipStr = new StringBuilder();
            ipStr.append(null == jsonArray.getString(0) ? "" : jsonArray.getString(0));
            // Only the first two entries are used; any further entries in the array are ignored.
            if (2 <= jsonArray.length()) {
                // The second entry becomes the result only when the first is empty.
                if (TextUtils.isEmpty(ip))
                    ip = null == jsonArray.getString(1) ? "" : jsonArray.getString(1);
                ipStr.append(",").append(null == jsonArray.getString(1) ? "" : jsonArray.getString(1));
            }
            SdkLog.error("DnsUtils", "[parseIp Json: ]" + hostJson);
            String host = hostKey.toString();
            String ips = ipStr.toString();
            // No usable IP in either position means nothing is cached and the callers fall back to
            // the plain URL.
            if (TextUtils.isEmpty(ip)) {
                return null;
            } else {
                // isEnabled decides whether the answer is stored; the IP is returned either way.
                if (isEnabled) {
                    SdkLog.error("DnsUtils", "[parseIp cache isCache: ]" + isEnabled + ", [host : ]" + host + " , [cache Ip: ]" + ips);
                    // The key is added to the host list for refreshDnsCache before the IP list is
                    // written under it.
                    setDnsCache(host);
                    // Replaces any earlier entry for this key, so the cache always reflects the
                    // most recent answer.
                    PrefsHelper.put(appContext, "String", host, ips);
                } else {
                    SdkLog.error("DnsUtils", "[parseIp cache isCache: ]" + isEnabled);
                }
                return ip;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Adds a host key to the comma-separated list stored under "dnsCache", which refreshDnsCache
     * walks. A key that is already in the list is not added again.
     */
    public static void setDnsCache(String host) {
        // The list shares the preference store with the per-host IP entries but uses its own fixed
        // key.
        String cachedHosts = (String) PrefsHelper.get(appContext, "String", "dnsCache", null);
        // The first key is stored on its own, with no leading comma.
        if (TextUtils.isEmpty(cachedHosts)) {
            SdkLog.error("DnsUtils", "[setDnsCache : cache string is null,cache this host: ]" + host);
            PrefsHelper.put(appContext, "String", "dnsCache", host);
        } else {
            if (!("," + cachedHosts + ",").contains("," + host + ",")) {
                SdkLog.error("DnsUtils", "[setDnsCache : 该host无缓存，当前缓存串：]" + cachedHosts + "[ , 缓存的串：]" + host);
                StringBuilder sb = new StringBuilder();
                sb.append(cachedHosts).append(",").append(host);
                PrefsHelper.put(appContext, "String", "dnsCache", sb.toString());
            } else {
                SdkLog.error("DnsUtils", "[setDnsCache : 该host已缓存，当前缓存串：]" + cachedHosts + "[ ,尝试缓存的host：]" + host);
            }
        }
    }

    /**
     * Always returns a list, and the list is empty when nothing is stored. The pieces come
     * straight from split, so a stored ",a" yields an empty first entry, which refreshDnsCache
     * skips.
     */
    public static List<String> getDnsCache() {
        List<String> hosts = new ArrayList<>();
        // The same "dnsCache" entry that setDnsCache writes.
        String caches = (String) PrefsHelper.get(appContext, "String", "dnsCache", null);
        if (!TextUtils.isEmpty(caches)) {
            SdkLog.error("DnsUtils", "[getDnsCache : ]" + caches);
            // Trailing empty pieces are dropped by split, but leading or middle ones are kept.
            String[] hostArray = caches.split(",");
            for (int i = 0; i < hostArray.length; i++) {
                hosts.add(hostArray[i]);
            }
        }
        return hosts;
    }

    public static String buildUrl(String protocol, String ip, String file) {
        StringBuilder url = new StringBuilder();
        // file keeps the url's own port (":8080/path"); an ip given with its port keeps that one
        url.append(protocol).append(ip).append(ip.contains(":") ? file.replaceFirst("^:\\d+", "") : file);
        // A null ip or file would throw before this return, since ip.contains is called directly.
        return url.toString();
    }

    /**
     * Returns only the host, without protocol or port; an unparseable URL gives an empty string,
     * not null.
     */
    public static String getUrlHost(String urlString) {
        StringBuilder url = new StringBuilder();
        try {
            URL oldUrl = new URL(urlString);
            url.append(oldUrl.getHost());
        } catch (MalformedURLException e) {
            SdkLog.error("DnsUtils", "[getUrlHost :] receive host\u3000fail");
        }
        // The builder stays empty when parsing fails, so callers receive "".
        return url.toString();
    }

    /**
     * 获取URL某一部分的值
     *
     * @param type   URL_HOST   : protocol://host
     *               URL_FILE   : /path, after :port when the url names one
     *               URL_PROTOCOL : http://
     */
    public static String getUrlPart(String urlString, int type) {
        // Every branch appends to one builder, so a malformed URL or an unknown type returns an
        // empty string.
        StringBuilder url = new StringBuilder();
        try {
            URL oldUrl = new URL(urlString);
            // The host form never carries the port, so every port of one host shares a single
            // cache key.
            if (URL_HOST == type) {
                url.append(oldUrl.getProtocol()).append("://").append(oldUrl.getHost());
            } else if (URL_FILE == type) {
                if (-1 != oldUrl.getPort())
                    url.append(":").append(oldUrl.getPort());
                // The fragment is not part of getFile, so anything after "#" is dropped from the
                // rebuilt URL.
                url.append(oldUrl.getFile());
            } else if (URL_PROTOCOL == type) {
                url.append(oldUrl.getProtocol()).append("://");
            }
        } catch (MalformedURLException e) {
            SdkLog.error("DnsUtils", "[getUrlHost :] receive host fail");
        }
        return url.toString();
    }

    /**
     * 拼接 HTTPDNS 解析请求地址
     */
    private static String buildDnsQueryUrl(String host) {
        // Builds the HTTPDNS query address from the configured service host and a fixed path,
        // ending in "/d?host=" and the name to resolve.
        StringBuilder url = new StringBuilder();
        // The host is appended without URL encoding, and the query always uses http whatever
        // protocol the user's URL has.
        url.append("http://").append(EnvConfig.httpDnsHost).append("/YOUR_ACCOUNT_ID").append("/d?host=").append(host);
        return url.toString();
    }

    /**
     * @param json {
     *             "url" : "http://www.baidu.com/rrr.png",
     *             "method" : "get/post"
     *             }
     */
    public static String getUrlFromJson(String json) {
        // Returns the "url" field as given, or null when the JSON is invalid or the field is
        // missing or empty. The method and any params are ignored.
        StringBuilder urlStr = new StringBuilder();
        String baseUrl = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (null == jsonObject)
                return null;
            // The substring test on the raw text only skips the lookup; optString alone decides
            // the value.
            if (json.contains("url"))
                baseUrl = jsonObject.optString("url");
            if (TextUtils.isEmpty(baseUrl)) {
                return null;
            } else {
                urlStr.append(baseUrl);
            }
        } catch (JSONException e) {
            return null;
        }
        return urlStr.toString();
    }

    /**
     * @param json {
     *             "url" : "http://www.baidu.com/rrr.png",
     *             "method" : "get/post",
     *             "params" : {
     *             "key1" : "value1",
     *             "key2" : "value2"
     *             ......
     *             }
     *             }
     */
    public static String getUrlWithParams(String json) {
        StringBuilder urlStr = new StringBuilder();
        String baseUrl = null;
        String params = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (null == jsonObject)
                return null;
            if (json.contains("url"))
                baseUrl = jsonObject.optString("url");
            // getParamsString parses the whole JSON text again, and returns "" when "params" is
            // not an object.
            if (json.contains("params"))
                params = getParamsString(json);
            if (TextUtils.isEmpty(baseUrl)) {
                return null;
            } else {
                urlStr.append(baseUrl);
                // The "?" is added whenever params are non-empty, whatever the url already holds.
                if (!TextUtils.isEmpty(params))
                    urlStr.append("?").append(params);
            }
        } catch (JSONException e) {
            return null;
        }
        return urlStr.toString();
    }


    /**
     * @param json {
     *             "headers" : {
     *             "key1" : "value1",
     *             "key2" : "value2"
     *             }
     *             }
     */
    public static Map<String, Object> getHeadersFromJson(String json) {
        // Never returns null. If "headers" is missing, not an object or the JSON is invalid, the
        // result is an empty map.
        Map<String, Object> headParams = new HashMap<String, Object>();
        // Skips parsing when the raw text does not mention "headers" anywhere.
        if (!TextUtils.isEmpty(json) && json.contains("headers")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return headParams;
                // A "headers" value that is not a JSON object gives null and leaves the map empty.
                JSONObject headObject = jsonObject.optJSONObject("headers");
                if (null != headObject) {
                    Iterator<String> iter = headObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // optString turns numbers, booleans and nested objects into their text
                        // form, so every value in the map is a String.
                        String value = headObject.optString(key);
                        headParams.put(key, value);
                    }
                }
            } catch (JSONException e) {
                return headParams;
            }
        }
        return headParams;
    }

    /**
     * @param json {
     *             "url" : "http://www.baidu.com/rrr.png",
     *             "method" : "get/post",
     *             "params" : {
     *             "key1" : "value1",
     *             "key2" : "value2"
     *             ......
     *             }
     *             }
     * @return "key1=value1&key2=value2"
     */
    public static String getParamsString(String json) {
        // Builds an application/x-www-form-urlencoded query from the "params" object. It returns
        // "" for missing, empty or invalid input, or when "params" is not an object.
        if (!TextUtils.isEmpty(json) && json.contains("params")) {
            StringBuilder params = new StringBuilder();
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return "";
                JSONObject paramsObject = jsonObject.optJSONObject("params");
                if (null == paramsObject)
                    return "";
                // The pairs follow the key order of the JSONObject's iterator, which need not
                // match the order in the source text.
                Iterator<String> iter = paramsObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = paramsObject.optString(key);
                    // Both key and value are encoded as UTF-8 form data, so {"q":"a b","n":"1&2"}
                    // gives "q=a+b&n=1%262&" before the trailing "&" is removed.
                    params.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
                }
                // An empty "params" object leaves the builder empty, which returns "" below.
                String paramStr = params.toString();
                if (TextUtils.isEmpty(paramStr))
                    return "";
                // Drops the single "&" that follows the last pair.
                return paramStr.substring(0, paramStr.length() - 1);
            } catch (JSONException | UnsupportedEncodingException e) {
                return "";
            }
        }
        return "";

    }


    /**
     * @param bodyType 1 : post, 0 : get
     * @param json     { "method":"get/post",
     *                 "url":"xxxx", "params":"{ //实际参数 "key1":"value1", "key2":"value2"
     *                 ....... }", "headers":"{ "key1":"value1", "key2":"value2" ..... }"
     *                 }
     */
    public static Map<String, Object> getRequestParams(int bodyType, String json) {
        // Builds the body map for POST only. It returns null for GET, for any other method, when
        // "params" is absent, or when parsing fails.
        if (bodyType == Request.Method.POST) {
            // The substring test on the raw text decides whether a body is built at all.
            if (!TextUtils.isEmpty(json) && json.contains("params")) {
                Map<String, Object> bodyParams = new HashMap<String, Object>();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (null == jsonObject)
                        return null;
                    // A missing "adtype" gives an empty string and the normal path below.
                    String adType = jsonObject.optString("adtype");
                    // For the "snmi" ad type, the whole "params" value is sent as text under the
                    // single key "data", without being split into fields.
                    if (!TextUtils.isEmpty(adType) && adType.equals("snmi")) {
                        bodyParams.put("data", jsonObject.optString("params"));
                        return bodyParams;
                    }

                    // "params" may be a nested object or a string that holds JSON. optString turns
                    // either into text, which is then parsed as an object, so any other value
                    // throws and returns null.
                    String paramsString = jsonObject.optString("params");
                    SdkLog.error("DnsUtils", "getRequestBodyParams: " + paramsString);
                    // A second parse, separate from the outer JSON.
                    JSONObject paramsObject = new JSONObject(paramsString);

                    if (null == paramsObject)
                        return null;
                    Iterator<String> iter = paramsObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = paramsObject.optString(key);
                        bodyParams.put(key, value);
                    }
                    return bodyParams;
                } catch (JSONException e) {
                    return null;
                }
            }
        } else if (bodyType == Request.Method.GET) {
            // GET requests carry their params in the URL built by getUrlWithParams, so there is no
            // body map.
            return null;
        }
        return null;
    }

    /**
     * Type 0 reads the "success" field and any other type reads the "error" field. Null is
     * returned for empty input, when the word is absent from the text, or when the field is empty.
     */
    public static String getResultValue(String json, int type) {
        if (!TextUtils.isEmpty(json)) {
            String success = "success";
            String error = "error";
            // Only 0 selects "success"; every other value, not just 1, selects "error".
            if (0 == type) {
                if (json.contains(success)) {
                    return getJsonField(json, success);
                }
            } else {
                if (json.contains(error)) {
                    return getJsonField(json, error);
                }
            }

        }
        return null;
    }

    /**
     * Returns the field as text, or null when the JSON is invalid or the field is missing or
     * empty.
     */
    private static String getJsonField(String json, String field) {
        String result = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return null;
                result = jsonObject.optString(field);
                // optString gives "" for a missing field, which is turned into null here.
                if (TextUtils.isEmpty(result)) {
                    return null;
                } else {
                    return result;
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static String buildJavascriptCall(String jsCallBack, String methodResult) {
        StringBuilder callback = new StringBuilder();
        // The trailing ";" ends the call statement.
        callback.append("javascript:").append(jsCallBack).append("(").append("'").append(escapeJsString(methodResult)).append("'").append(")").append(";");
        return callback.toString();
    }

    private static String escapeJsString(String value) {
        // String.valueOf turns a null result into the text "null".
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Control characters below 0x20 and the two Unicode line and paragraph separators are
            // escaped, since they would end a JavaScript line.
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '%' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                // Locale.US keeps the hex digits in ASCII whatever the device locale is.
                sb.append(String.format(java.util.Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Maps the "method" field to a request method, ignoring case. Anything other than "post",
     * including a missing field or invalid JSON, gives GET.
     */
    public static int getMethodType(String json) {
        if (!TextUtils.isEmpty(json) && json.contains("method")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return Request.Method.GET;
                String method = jsonObject.optString("method");
                if (TextUtils.isEmpty(method))
                    return Request.Method.GET;
                // The test ignores case, so "GET", "Get" and "get" all match.
                if ("get".equalsIgnoreCase(method)) {
                    return Request.Method.GET;
                } else if ("post".equalsIgnoreCase(method)) {
                    return Request.Method.POST;
                } else {
                    return Request.Method.GET;
                }
            } catch (JSONException e) {
                return Request.Method.GET;
            }
        }
        return Request.Method.GET;
    }

    /**
     * Returns the "adtype" field, or "" when it is absent or the JSON is invalid.
     */
    public static String getAdType(String json) {
        if (!TextUtils.isEmpty(json) && json.contains("adtype")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return "";
                return jsonObject.optString("adtype");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * GET builds the URL with the encoded params, and POST takes the bare url because its params
     * go in the body. Any other method gives "".
     */
    public static String getUrlByType(String json, int type) {
        if (Request.Method.GET == type) {
            return DnsUtils.getUrlWithParams(json);
        } else if (Request.Method.POST == type) {
            return DnsUtils.getUrlFromJson(json);
        }
        return "";
    }

    /**
     * json must not be null, since contains is called on it directly. The result is true only when
     * "base64" reads as true through optBoolean; a missing field or invalid JSON gives false.
     */
    public static boolean isBase64(String json) {
        if (json.contains("base64")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return false;
                // false is the default when the field is absent or cannot be read as a boolean.
                return jsonObject.optBoolean("base64", false);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The same check for the "resBase64" field. The substring test is case-sensitive, so this key
     * does not satisfy isBase64's "base64" test.
     */
    public static boolean isResBase64(String json) {
        if (json.contains("resBase64")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (null == jsonObject)
                    return false;
                return jsonObject.optBoolean("resBase64", false);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reports a proxy only when both a host and a port are found. context is used only on
     * platforms older than API 14.
     */
    public static boolean isProxySet(Context context) {

        // 记录是有代理
        String proxyAddress = null;
        // -1 stands for "no port", the value the final check treats as no proxy.
        int proxyPort = -1;

        // From API 14 the JVM system properties are read instead of the older android.net.Proxy
        // calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 获取默认的主机名和端口
            proxyAddress = System.getProperty("http.proxyHost");
            // A missing property gives null here.
            String portStr = System.getProperty("http.proxyPort");
            try {
                // A missing port becomes -1, and a non-numeric one leaves -1 in place through the
                // empty catch; both count as no proxy.
                proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
            } catch (NumberFormatException e) {
            }
        } else {
            // The older platform path asks android.net.Proxy using the given Context.
            proxyAddress = android.net.Proxy.getHost(context);
            proxyPort = android.net.Proxy.getPort(context);
        }

        // A host without a port, or a port without a host, counts as no proxy, so the IP rewrite
        // stays on.
        if (proxyAddress == null || proxyPort == -1) {
            return false;
        } else {
            return true;
        }
    }
}
