/*
 * Runs a request through an HttpStack and turns the result into a NetworkResponse or an error,
 * looping again on socket timeouts. Each try reads the whole body into a byte array through a
 * BufferPool. A non-2xx status is raised as an IOException inside the try, so status errors and
 * I/O errors share one handler. That handler tells them apart by whether a response and a body
 * were obtained.
 */
package com.selnofen;

import com.selnofen.volley.Request;
import com.selnofen.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Performs requests over an {@link HttpStack}, retrying timeouts as the request's retry policy says.
 */
public class HttpNetwork {
    private static final int DEFAULT_POOL_SIZE = 4096;

    private final HttpStack httpStack;
    private final BufferPool bufferPool;

    /** A null stack gets the plain {@link HurlStack}. */
    public HttpNetwork(HttpStack httpStack) {
        this.httpStack = httpStack != null ? httpStack : new HurlStack();
        this.bufferPool = new BufferPool(DEFAULT_POOL_SIZE);
    }

    /**
     * Returns the 2xx response; throws {@link TimeoutError} when the time runs out on the last
     * try, {@link AuthFailureError} for 401/403, a VolleyError for other statuses or no connection.
     */
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        while (true) {
            HttpStack.HttpResponse httpResponse = null;
            byte[] data = null;
            try {
                httpResponse = httpStack.performRequest(request);
                // The body is read even for error statuses, so it can travel inside the error's
                // NetworkResponse; a missing stream becomes an empty array.
                data = httpResponse.content != null ? readBody(httpResponse) : new byte[0];
                if (httpResponse.statusCode < 200 || httpResponse.statusCode > 299) {
                    throw new IOException("Unexpected response code " + httpResponse.statusCode);
                }
                return new NetworkResponse(httpResponse.statusCode, data, httpResponse.headers);
            } catch (SocketTimeoutException e) {
                SdkLog.info("HttpNetwork", "timeout, retry " + request.getUrl());
                // Only the retry policy can end the loop after a timeout, by throwing; otherwise
                // the request is sent again.
                request.getRetryPolicy().retry(new TimeoutError());
            } catch (IOException e) {
                // No response means the connection or the stack failed. A response with null data
                // means reading the body failed. Both cases carry only the cause.
                if (httpResponse == null || data == null) {
                    throw new VolleyError(e);
                }
                SdkLog.error("HttpNetwork", "Unexpected response code " + httpResponse.statusCode + " for " + request.getUrl());
                NetworkResponse networkResponse = new NetworkResponse(httpResponse.statusCode, data, httpResponse.headers);
                // 401 and 403 get their own error type; every other status outside 2xx, including
                // 1xx and 3xx, becomes a plain VolleyError with the response attached.
                if (httpResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || httpResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new AuthFailureError(networkResponse);
                }
                throw new VolleyError(networkResponse);
            }
        }
    }

    /** Reads the body into a byte[] through the pooled buffers. */
    private byte[] readBody(HttpStack.HttpResponse httpResponse) throws IOException {
        InputStream in = httpResponse.content;
        // contentLength can be -1 when the length is unknown, so the size hint is clamped to 0.
        PooledByteArrayOutputStream bytes = new PooledByteArrayOutputStream(bufferPool, Math.max(httpResponse.contentLength, 0));
        byte[] buffer = null;
        try {
            buffer = bufferPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // The stream is closed and the buffer returned to the pool whether reading succeeds or
            // fails, so pooled arrays are not lost on errors.
            try {
                in.close();
            } catch (IOException e) {
                SdkLog.info("HttpNetwork", "Error occured when closing the body stream");
            }
            bufferPool.returnBuf(buffer);
            bytes.close();
        }
    }
}
