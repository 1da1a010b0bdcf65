/*
 * Holds the SDK release string as a single public constant, readable without an instance.
 */
package com.selnofen.sdk;

public class Version {
    public static final String VERSION = "v2.0.20";
}
