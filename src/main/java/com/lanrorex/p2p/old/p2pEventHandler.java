/*
 * Process-wide singleton that turns event codes from native code into empty messages on an
 * app-supplied Android Handler. The handler is looked up on each post, so it can be swapped at any
 * time, and events that arrive while no handler is set are dropped.
 */
package com.lanrorex.p2p.old;

import android.os.Handler;

/**
 * The native side posts P2PHandler events (p2p_ChannelInfoSuccess etc.) through postEvent;
 * they reach the handler the app set with P2PModule.setP2PHandler.
 */
public class p2pEventHandler {

    private static p2pEventHandler mInstance = null;
    private Handler mHandler = null;

    /**
     * Synchronized lazy creation, so concurrent first callers all get the same instance.
     */
    static public synchronized p2pEventHandler getInstance() {
        if (mInstance == null) {
            mInstance = new p2pEventHandler();
        }
        return mInstance;
    }

    public void setHandler(Handler aHandler) {
        mHandler = aHandler;
    }

    // Called by the native library.
    static public void postEvent(int what) {
        // Goes through getInstance, so a post that comes before any setHandler call creates the
        // singleton and finds no handler.
        Handler handler = getInstance().mHandler;
        if (handler != null) {
            // Only the what code is sent; the message carries no payload.
            handler.sendEmptyMessage(what);
        }
    }
}
