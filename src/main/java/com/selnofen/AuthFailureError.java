/*
 * Wraps a NetworkResponse in a VolleyError subtype, so callers can recognise authentication
 * failures by their type.
 */
package com.selnofen;

import com.selnofen.volley.VolleyError;

/**
 * Error indicating that there was an authentication failure when performing a Request.
 */
public class AuthFailureError extends VolleyError {
    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
