package com.selnofen;

public class AppConfig2 {

    private static final String TAG = AppConfig2.class.getSimpleName();
    
    public static String appKey;           //开发者appkey
    public static String appSecret;
    public static boolean debug;

    /**
     * 初始化配置信息
     * @param app_key  app_key
     * @param app_secret app_secret
     * @param debug     是否debug
     */
    public static void init(String app_key, String app_secret, boolean debug) {
        // Process-wide static values. The last call to init wins, and nothing is checked.
        appKey = app_key;
        appSecret = app_secret;
        AppConfig2.debug = debug;
    }
    
    public static String getAppKey(){
        // Logs the key on every call.
        SdkLog.info(TAG, "[getAppKey] APP_KEY:" + appKey);
        return appKey;
    }
}
