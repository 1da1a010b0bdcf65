/*
 * Contract for sending one request and getting back the status, headers and an unread body stream.
 * HttpNetwork reads that stream and closes it.
 */
package com.selnofen;

import com.selnofen.volley.Request;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack {

    /** HTTP method names, indexed by {@link Request.Method}. */
    String[] METHOD_NAMES = {"GET", "POST"};

    /**
     * Performs an HTTP request with the given parameters: the request's headers and, for POST,
     * its body (none when getBody() is null) with its content type; the request's timeout for
     * connect and read.
     */
    HttpResponse performRequest(Request<?> request) throws IOException, AuthFailureError;

    /**
     * Status, headers (case-insensitive keys) and body stream (null when there is no body).
     */
    final class HttpResponse {
        /**
         * Any status, not only 2xx; the caller decides what counts as an error.
         */
        public final int statusCode;
        public final Map<String, String> headers;
        public final InputStream content;
        /**
         * Can be -1 when the length is unknown, since HurlStack passes HttpURLConnection's value
         * through.
         */
        public final int contentLength;

        public HttpResponse(int statusCode, Map<String, String> headers, InputStream content, int contentLength) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.content = content;
            this.contentLength = contentLength;
        }
    }
}
