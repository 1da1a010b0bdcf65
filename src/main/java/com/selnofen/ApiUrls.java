/*
 * Holds two fixed sets of service base addresses, one for the test environment and one for
 * release. EnvConfig.setEnvironment copies one set into its active fields. The fields are public
 * and not final, so reassigning one only takes effect at the next setEnvironment call.
 */
package com.selnofen;

class ApiUrls {
    public static String testAdSaleUrl = "http://test.ad.vendor.example/AdSale/html_api/adv4/android_sdk";
    public static String testAdApiUrl = "http://test.adapi.vendor.example/Adv/api.php";
    public static String testOmsUrl = "http://test.omsapi.vendor.example";
    public static String testEpgUrl= "http://test.epg.vendor.example";
    public static String testAreaUrl = "http://test.area.vendor.example";

    public static String releaseAdSaleUrl = "http://ad-cache.vendor.example/ad/AdSale/html_api/adv4/android_sdk_v2";
    public static String releaseAdApiUrl = "http://adapi.vendor.example/ad/Adv/api.php";
    public static String releaseApiUrl = "https://api.vendor.example";
    public static String releaseEpgUrl = "https://e.vendor.example";
    public static String releaseAreaUrl = "https://areaapi.vendor.example";
}
