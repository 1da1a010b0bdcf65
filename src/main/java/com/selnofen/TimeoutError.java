package com.selnofen;

import com.selnofen.volley.VolleyError;

/**
 * Indicates that the connection or the socket timed out.
 */
public class TimeoutError extends VolleyError {
}
