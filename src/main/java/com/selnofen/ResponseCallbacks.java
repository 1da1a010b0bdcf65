/*
 * Callback interfaces: one receives a typed success result, the other receives a VolleyError
 * failure.
 */
package com.selnofen;

import com.selnofen.volley.VolleyError;

public class ResponseCallbacks<T> {

	public interface SuccessCallback<T> {
		public void onSuccess(T response);
	}

	public interface ErrorCallback {
		public void onError(VolleyError error);
	}
}
