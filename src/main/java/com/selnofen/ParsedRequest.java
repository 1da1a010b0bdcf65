/*
 * Sends its params map as a UTF-8 JSON body and decodes the reply with the charset named in the
 * response headers. The text is turned into T by an optional Parser, and deliverResponse then
 * hands the result to the success listener.
 */
package com.selnofen;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

public class ParsedRequest<T> extends Request<T> {
	private final Response.Listener<T> listener;
	private Parser<T> parser;
	private Map<String, Object> params;

	public ParsedRequest(int method, String url, Response.Listener<T> successListener,
						 Response.ErrorListener errorListener, Parser<T> parser) {
		super(method, url, errorListener);
		listener = successListener;
		this.parser = parser;
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Null params mean no body. Otherwise a map such as {a=1} is sent as {"a":1}.
		return params == null ? null : new JSONObject(params).toString().getBytes(Charset.forName("utf-8"));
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
			// An unknown charset falls back to the platform default. Any other failure yields an
			// empty string, which still goes to the parser.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		} catch (Exception e) {
			parsed = "";
		}

		if (parser != null) {
			return Response.success(parser.parse(parsed), HttpHeaderParser.parseCacheHeaders(response));
		} else {
			// Without a parser, the string is cast to T unchecked, so callers that pass no parser
			// must expect a String.
			return Response.success((T)parsed, HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}
