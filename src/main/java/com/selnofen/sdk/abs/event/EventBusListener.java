/*
 * Single-method callback, so implementers handle every event type in one place.
 */
package com.selnofen.sdk.abs.event;

import com.selnofen.event.SimpleEvent;

/** Receives the SDK's events (video URLs, ad start/end, ...). */
public interface EventBusListener {
    void onEvent(SimpleEvent event);
}
