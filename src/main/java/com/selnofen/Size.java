/*
 * A mutable width and height pair whose unit is not stated.
 */
package com.selnofen;

public class Size {
	public int width;
	public int height;
}
