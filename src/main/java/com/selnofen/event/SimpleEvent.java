/*
 * Holds an event's integer type plus an optional tag and payload object, all public and mutable.
 */
package com.selnofen.event;

public class SimpleEvent {
    public int mType;
    public String mTag;
    public Object mObj;

    public SimpleEvent(int type) {
        mType = type;
    }

    public SimpleEvent(int type, Object obj) {
        mType = type;
        mObj = obj;
    }
}
