/*
 * Holds the developer credentials and debug flag as process-wide statics set by init, alongside
 * per-object app facts. Readers get whatever the last init stored, or null before any init.
 */
package com.selnofen;

/**
 * App facts: the developer's app key that init sets for the whole process, and the facts the push
 * client reports; h and i are session state that ThinkoEnvironment.reset clears.
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();
    
    public static String appKey;           //开发者appkey
    public static String appSecret;
    public static boolean debug;

    /**
     * Instance fields, unlike the statics above, belong to each object and are not touched by
     * init.
     */
    public int appType;
    public String versionName;
    public String packageName;
    public int slotId;
    public boolean h;
    public String i;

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
        AppConfig.debug = debug;
    }
    
    public static String getAppKey(){
        // Logs the key on every call.
        SdkLog.info(TAG, "[getAppKey] APP_KEY:" + appKey);
        return appKey;
    }
}
