/*
 * Holds the SDK's global environment settings. setEnvironment picks the test or release address
 * set from ApiUrls and refreshes the debug flag from FileUtils.isDebug. The address fields stay
 * null until setEnvironment runs, even though environment starts out as release.
 */
package com.selnofen;

public class EnvConfig {

    public static boolean debug = false;

    public static final int ENVIRONMENT_TEST = 1800000;

    public static final int ENVIRONMENT_RELEASE = 2700000;

    public static String adSaleUrl;
    public static String adApiUrl;
    public static String omsUrl;
    public static String epgUrl;
    public static String areaUrl;

    public static String customUrl = null;

    public static String httpDnsHost = "203.107.1.1";

    public static int environment = ENVIRONMENT_RELEASE;



    public static void setEnvironment(int envir) {
        environment = envir;
        debug = FileUtils.isDebug();

        // Any value other than the two constants still updates environment and debug, but leaves
        // every address field unchanged.
        switch (envir) {
            case ENVIRONMENT_TEST:
                adSaleUrl = ApiUrls.testAdSaleUrl;
                adApiUrl = ApiUrls.testAdApiUrl;
                omsUrl = ApiUrls.testOmsUrl;
                epgUrl = ApiUrls.testEpgUrl;
                areaUrl = ApiUrls.testAreaUrl;
                break;
            case ENVIRONMENT_RELEASE:
                adSaleUrl = ApiUrls.releaseAdSaleUrl;
                adApiUrl = ApiUrls.releaseAdApiUrl;
                omsUrl = ApiUrls.releaseApiUrl;
                epgUrl = ApiUrls.releaseEpgUrl;
                areaUrl = ApiUrls.releaseAreaUrl;
                break;
        }
    }
}
