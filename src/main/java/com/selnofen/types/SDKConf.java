/*
 * Configuration holder. The language codes, SDK version and both market flags are static, so all
 * instances share them. The token, notification icon, UUID and TV mode are set per instance.
 */
package com.selnofen.types;

public class SDKConf {
    public static final String LANGUAGE_ZH="zh";
    public static final String LANGUAGE_EN="en";
    public String mAppToken="";
    public static String mSdkVersion = "2.0";

    public int mPushNotificationIconResourceId=-1;

    public String mUUID=null;

    /**
     * 是否是TV版
     */
    public boolean mIsTV = false;

    /**
     * 是不是小米市场
     */
    public static boolean mXiaomiMarket = false;

    public static boolean ONLY_INTERNAL = false;
}
