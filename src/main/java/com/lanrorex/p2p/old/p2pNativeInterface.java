/*
 * Static JNI entry points into the native P2P library; each call throws UnsatisfiedLinkError until
 * P2PModule has loaded that library.
 */
package com.lanrorex.p2p.old;

import android.content.Context;

public class p2pNativeInterface {

    public static native void initSDK();
    public static native void openNative(String fifoPath, String channel, int mode, int start);
    public static native void closeNative();
    public static native void setAppInfo(String mAppId, String mAppKey, String mAppSecret, String mUUID, Context mContext);
    public static native String getSDKVersion();
    public static native String getPlayPath();
    public static native String getStatistics();
    public static native int getCurrentPlayTime();
    public static native void seekTo(int aSeekTime);
}
