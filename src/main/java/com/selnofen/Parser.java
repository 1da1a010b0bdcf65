/*
 * Turns a response body string into the typed result that a request delivers.
 */
package com.selnofen;

public interface Parser<T> {
	T parse(String response);
}
