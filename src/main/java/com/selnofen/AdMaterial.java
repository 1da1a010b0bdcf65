/*
 * A plain holder with two public fields; nothing here checks or fills them.
 */
package com.selnofen;

/**
 * Material of an external ad: where it is and how long it plays (seconds).
 */
public class AdMaterial {

    public String url;

    public int length;
}
