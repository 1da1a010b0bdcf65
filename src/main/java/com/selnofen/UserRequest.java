/*
 * Copies its params map into HTTP headers and logs the response it gets back. It turns the body
 * into T through an optional Parser. Unlike ParsedRequest, it builds no JSON body from params.
 */
package com.selnofen;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class UserRequest<T> extends Request<T> {
	private static final boolean DEBUG = EnvConfig.debug;

	private final Response.Listener<T> listener;
	private Parser<T> parser;
	private Map<String, Object> params;

	public UserRequest(int method, String url, Response.Listener<T> successListener,
						 Response.ErrorListener errorListener, Parser<T> parser) {
		super(method, url, errorListener);
		listener = successListener;
		this.parser = parser;
	}

	@Override
	protected void deliverResponse(T response) {
		SdkLog.error("UserRequest", "[deliverResponse] response:" + response);
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Each pair whose key and value are both non-null becomes a header, with the value
		// converted by String.valueOf, so 3 becomes "3". setParams must run before this method is
		// called.
		Map<String, String> headers = new HashMap<String, String>();

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					headers.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}


		return headers;
	}

	@Override
	public String getBodyContentType()
	{
		return String.format("application/json; charset=%s", "utf-8");
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		String parsed = "";
		try {
			// An unknown charset falls back to the platform default decoding.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}

		SdkLog.error("UserRequest", "response:" + parsed);

		if (parser != null) {
			SdkLog.error("UserRequest", "response----2");
			return Response.success(parser.parse(parsed), HttpHeaderParser.parseCacheHeaders(response));
		} else {
			// Without a parser, the string is cast to T unchecked.
			return Response.success((T)parsed, HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}
