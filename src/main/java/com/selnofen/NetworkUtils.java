/*
 * Static helpers that build a request and set its tag, headers, cache flag and optional timeout.
 * They then add it to the shared queue that VolleyManager.getRequestQueue returns.
 * VolleyManager.init calls init, which stores the Context that the tagged variants hand to each
 * request.
 */
package com.selnofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.selnofen.volley.Response;

import java.util.Map;

public class NetworkUtils {

	/**
	 * Set by init. Until then it is null, and requests receive that null.
	 */
	private static Context appContext;

	public static void init(Context context) {
		appContext = context;
	}

	public static <T> void sendRequest(String url, int method, Map<String, Object> headers,
									   Response.Listener<T> successListener, Response.ErrorListener errorListener,
									   boolean shouldCache, Parser<T> parser, String tag) {
		RequestQueue2 requestQueue = VolleyManager.getRequestQueue();

		ParsedRequest<T> request = new ParsedRequest<T>(method, url, successListener, errorListener, parser);
		request.setHeaders(headers);
		request.setTag(tag);
		request.setContext(appContext);
		request.setShouldCache(shouldCache);

		requestQueue.add(request);
	}

	public static <T> void sendRequestWithTimeout(String url, int method, Map<String, Object> headers,
												  Map<String, Object> params, Response.Listener<T> successListener,
												  Response.ErrorListener errorListener, boolean shouldCache,
												  Parser<T> parser, String tag, String timeout) {
		RequestQueue2 requestQueue = VolleyManager.getRequestQueue();

		ParsedRequest<T> request = new ParsedRequest<T>(method, url, successListener, errorListener, parser);
		if (!TextUtils.isEmpty(timeout)) {
			// timeout is whole seconds as text: for example, "8" gives 8000 ms. Non-numeric text
			// throws NumberFormatException to the caller, and null or empty text falls back to 5
			// seconds.
			request.setRetryPolicy(new RetryPolicy(Integer.parseInt(timeout)*1000, 1, 1));
		} else {
			request.setRetryPolicy(new RetryPolicy(5*1000, 1, 1));
		}

		request.setHeaders(headers);
		request.setTag(tag);
		request.setContext(appContext);
		request.setShouldCache(shouldCache);
		request.setParams(params);

		requestQueue.add(request);
	}

	public static <T> void sendUserRequest(String url, int method, Map<String, Object> headers,
										   Map<String, Object> params, Response.Listener<T> successListener,
										   Response.ErrorListener errorListener, boolean shouldCache,
										   Parser<T> parser, String tag, String timeout) {
		RequestQueue2 requestQueue = VolleyManager.getRequestQueue();

		// Set up the same way as sendRequestWithTimeout, but UserRequest sends params as HTTP
		// headers instead of as a JSON body.
		UserRequest<T> request = new UserRequest<T>(method, url, successListener, errorListener, parser);
		if (!TextUtils.isEmpty(timeout)) {
			// The same line is logged on both branches, so the log shows the raw timeout even when
			// it is empty.
			Log.e("NetworkUtils", "[Volley timeout : ]" + timeout);
			request.setRetryPolicy(new RetryPolicy(Integer.parseInt(timeout)*1000, 1, 1));
		} else {
			Log.e("NetworkUtils", "[Volley timeout : ]" + timeout);
			request.setRetryPolicy(new RetryPolicy(5*1000, 1, 1));
		}

		request.setHeaders(headers);
		request.setTag(tag);
		request.setContext(appContext);
		request.setShouldCache(shouldCache);
		request.setParams(params);

		requestQueue.add(request);
	}

	public static <T> void sendRequestWithoutTag(String url, int method, Map<String, Object> headers,
												 Response.Listener<T> successListener, Response.ErrorListener errorListener,
												 boolean shouldCache, Parser<T> parser) {
		RequestQueue2 requestQueue = VolleyManager.getRequestQueue();

		// Leaves tag, context, params and retry policy at the request's own defaults.
		ParsedRequest<T> request = new ParsedRequest<T>(method, url, successListener, errorListener, parser);
		request.setHeaders(headers);
		request.setShouldCache(shouldCache);

		requestQueue.add(request);
	}

	public static void sendImageRequest(String url, Map<String, Object> headers,
										int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
										Response.Listener<Bitmap> successListener, Response.ErrorListener errorListener) {
		RequestQueue2 requestQueue = VolleyManager.getRequestQueue();

		// Images use a fixed 1.5-second timeout, and their headers go through setExtraHeaders
		// rather than setHeaders.
		BitmapRequest request = new BitmapRequest(url, successListener, maxWidth, maxHeight, decodeConfig, errorListener);
		request.setRetryPolicy(new RetryPolicy((int) (1.5 * 1000), 1, 1));
		request.setExtraHeaders(headers);

		requestQueue.add(request);
	}
}
