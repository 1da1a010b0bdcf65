/*
 * Process-wide static fields: each stays null until something assigns it, and the last write wins.
 */
package com.selnofen;

/**
 * Ad placement ids of this app, filled by AdSdkManager from sdkControl or from prefs.
 */
public class AdPlacementIds {
    public static String appKey;
    public static String floatAdPlacementId;
    public static String playBannerAdPlacementId;
    public static String bannerAdPlacementId;
    public static String loadingAdPlacementId;
    public static String feedsAdPlacementId;
}
