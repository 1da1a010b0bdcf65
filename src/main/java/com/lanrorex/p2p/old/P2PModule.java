/*
 * Process-wide singleton that loads the P2P native library, preferring an updated copy found by
 * DynamicLibManager over the bundled one, initializes it with the app credentials and a random
 * UUID, then opens channels into FIFO paths under the app's files directory. All state is static,
 * so the credential overload of getInstance must run first, and closeModule lets the next
 * getInstance rebuild everything.
 */
package com.lanrorex.p2p.old;

import android.content.Context;

import com.lanrorex.update.DynamicLibManager;

import java.util.UUID;

public class P2PModule {

    private static Context mContext = null;
    private static String mAppId = null;
    private static String mAppKey = null;
    private static String mAppSecret = null;
    private static String mUUID = null;
    private DynamicLibManager dynamicLibManager;

    private static String mChannel = null;
    private static String mFifoPath = null;
    private static String mAbsolutePath = null;
    private static int mPlayerMode = 1;
    private static P2PModule mP2pInstance = null;

    private static final String DYNAMIC_LIB_NAME = "libvbyte-v7a";

    /**
     * Arguments are read only while no instance exists; later calls return the same module and
     * ignore new credentials. The files directory is resolved here for getPlayPath.
     */
    static public P2PModule getInstance(String aAppId, String aAppKey, String aAppSecret, Context aContext) {
        if (mP2pInstance == null) {
            mAppId = aAppId;
            mAppKey = aAppKey;
            mAppSecret = aAppSecret;
            mUUID= UUID.randomUUID().toString();
            mContext = aContext.getApplicationContext();
            mAbsolutePath = mContext.getFilesDir().getAbsolutePath();
            mP2pInstance = new P2PModule();
        }
        return mP2pInstance;
    }

    static public P2PModule getInstance() {
        if (mP2pInstance == null) {
            mP2pInstance = new P2PModule();
        }
        return mP2pInstance;
    }

    private P2PModule() {
        dynamicLibManager = new DynamicLibManager(mContext);

        String soPath = null;
        // Any failure while locating an updated library is swallowed and treated as no update
        // found.
        try {
            soPath = dynamicLibManager.locate(DYNAMIC_LIB_NAME);
        } catch (Exception e) {
        }

        if (soPath == null) {//没找到更新的，就用原有的
            System.loadLibrary("vbyte-v7a");
        }else {
            System.load(soPath);
        }

        // The library must already be loaded above, which is why loading comes first in the
        // constructor.
        p2pNativeInterface.initSDK();
        p2pNativeInterface.setAppInfo(mAppId, mAppKey, mAppSecret, mUUID, mContext);

        // Passes the version of the library just loaded so the update check can compare against
        // it.
        dynamicLibManager.checkUpdate(DYNAMIC_LIB_NAME, getSDKVersion(), "armeabi-v7a");

        mContext = null;
    }

    /**
     * Clearing the singleton makes the next getInstance load the library and run initSDK again.
     */
    public void closeModule() {
        p2pNativeInterface.closeNative();
        mP2pInstance = null;
    }

    public void setP2PHandler(P2PHandler aP2PHandler) {
        p2pEventHandler.getInstance().setHandler(aP2PHandler);
    }

    public String getPlayPath(String aChannel, int aPlayerMode, int aStartPosition) {
        this.mChannel = aChannel;
        this.mPlayerMode = aPlayerMode;
        // Returns null when the credential overload never ran; otherwise channel "abc" gives the
        // FIFO path filesDir + "/abc", opened natively before its play path is read.
        if (mAbsolutePath == null)
            return mAbsolutePath;
        mFifoPath = mAbsolutePath + "/" + mChannel;
        p2pNativeInterface.openNative(mFifoPath, mChannel, mPlayerMode, aStartPosition);
        return p2pNativeInterface.getPlayPath();
    }

    public String getPlayPath(String aChannel, int aPlayerMode) {
        return getPlayPath(aChannel, aPlayerMode, 0);
    }

    /**
     * Defaults to player mode 1 and, through the overload above, start position 0.
     */
    public String getPlayPath(String aChannel) {
        return getPlayPath(aChannel, 1);
    }

    static public String getSDKVersion(){
        return p2pNativeInterface.getSDKVersion();
    }

    public String getStatistics() {
        return p2pNativeInterface.getStatistics();
    }

    public int getCurrentPlayTime() {
        return p2pNativeInterface.getCurrentPlayTime();
    }
}
