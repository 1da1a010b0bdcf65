/*
 * Carries a request failure as a checked exception, holding the network response behind it when
 * there is one and null otherwise.
 */
package com.selnofen.volley;

import com.selnofen.NetworkResponse;

/**
 * Exception style class encapsulating Volley errors
 */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
