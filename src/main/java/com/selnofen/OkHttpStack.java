/*
 * Sends a Request through OkHttp and returns the status, the headers and an unread body stream as
 * an HttpResponse. Each call derives a client with the request's current timeout, copies the
 * request headers, attaches a body only to POST, runs the call synchronously on the caller's
 * thread and folds the response headers into a case-insensitive map.
 */
package com.selnofen;

import android.content.Context;

import com.selnofen.volley.Request;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An {@link HttpStack} based on OkHttp. The client's proxy selection (the JVM's proxy
 * settings by default) is kept.
 */
public class OkHttpStack implements HttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client, Context context) {
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request) throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // The per-request copy takes the retry policy's current timeout, which grows after each
        // retry; newBuilder keeps the shared client's pool and settings.
        OkHttpClient timedClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        int method = request.getMethod();
        RequestBody body = null;
        if (method == Request.Method.POST) {
            byte[] bytes = request.getBody();
            // A null body becomes an empty one, since OkHttp needs a body for POST.
            body = RequestBody.create(MediaType.parse(request.getBodyContentType()), bytes == null ? new byte[0] : bytes);
        }
        builder.method(METHOD_NAMES[method], body);

        Response response = timedClient.newCall(builder.build()).execute();
        // Case-insensitive keys let callers read Content-Type under any casing; only one value,
        // the one response.header returns, is kept per name.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String name : response.headers().names()) {
            headers.put(name, response.header(name));
        }
        ResponseBody responseBody = response.body();
        // contentLength is -1 when the length is unknown and is narrowed to int; with no body both
        // the stream and the length default to null and -1.
        return new HttpResponse(response.code(), headers,
                responseBody != null ? responseBody.byteStream() : null,
                responseBody != null ? (int) responseBody.contentLength() : -1);
    }
}
