/*
 * Sends a request with HttpURLConnection: it applies the timeout and headers, writes the body for
 * POST, then collects the status, the first value of each header and a body stream. The stream is
 * left open for the caller to read and close.
 */
package com.selnofen;

import com.selnofen.volley.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An {@link HttpStack} based on {@link HttpURLConnection}.
 */
public class HurlStack implements HttpStack {

    @Override
    public HttpResponse performRequest(Request<?> request) throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // One value covers both connect and read, so each phase may take the full timeout.
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Caching is off, so responses come from the network rather than the platform's HTTP
        // cache.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int method = request.getMethod();
        // The method value indexes METHOD_NAMES, which has two entries, so only 0 and 1 are valid;
        // any other value throws ArrayIndexOutOfBoundsException.
        connection.setRequestMethod(METHOD_NAMES[method]);
        if (method == Request.Method.POST) {
            connection.setDoOutput(true);
            // Set after the header loop, and setRequestProperty replaces earlier values, so this
            // overrides any Content-Type header the request supplied.
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            OutputStream out = connection.getOutputStream();
            byte[] body = request.getBody();
            if (body != null) {
                out.write(body);
            }
            // The stream is closed even when there is no body, so a POST then goes out with an
            // empty body.
            out.close();
        }

        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            // -1 is returned by getResponseCode() if the response code could not be retrieved.
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, which is skipped here;
            // only the first value of a repeated header is kept.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        InputStream content = null;
        // 1xx, 204 and 304 responses carry no body, so content stays null. For 4xx and 5xx,
        // getInputStream throws and the error stream is used instead, which may itself be null.
        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            try {
                content = connection.getInputStream();
            } catch (IOException e) {
                content = connection.getErrorStream();
            }
        }
        return new HttpResponse(responseCode, headers, content, connection.getContentLength());
    }
}
