/*
 * Keeps a process-wide singleton that starts the SDK. setUp reads the app key and user id into an
 * SDKConf, initialises image loading, analytics, a background service, networking and caches, then
 * asks AdSdkManager to load areas, packages, ads, pages, ids, banner control and stream URLs.
 * getConfig and getContext return null before setUp, while the channel and request methods
 * dereference the singleton directly and need a successful setUp. tearDown stops analytics, clears
 * session, device info, config and token through reset, and drops the instance so setUp can run
 * again; setUp and tearDown share one lock.
 */
package com.selnofen.sdk.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selnofen.AdSdkManager;
import com.selnofen.AdUtils;
import com.selnofen.AnalyticsFacade;
import com.selnofen.AppConfig;
import com.selnofen.AppDownloadManager;
import com.selnofen.DeviceInfo;
import com.selnofen.DnsUtils;
import com.selnofen.EnvConfig;
import com.selnofen.SdkLog;
import com.selnofen.VolleyManager;
import com.selnofen.push.SelnofenPlayerService;
import com.selnofen.types.DChannel;
import com.selnofen.types.SDKConf;

import java.util.ArrayList;

public class ThinkoEnvironment {

    /**
     * Guards creation and teardown of instance; reset locks the instance itself instead.
     */
    private static final Object lock = new Object();
    private DeviceInfo deviceInfo;
    private Context appContext;
    private static ThinkoEnvironment instance;
    private SDKConf conf;
    private AppConfig session;
    private String cachedToken;

    private ThinkoEnvironment(Context c) {
        appContext = c.getApplicationContext();
    }

    /**
     * Creates an empty SDKConf when conf is null, so getConfig after reset returns a fresh empty
     * config rather than null.
     */
    private SDKConf lazyConf() {
        if (conf == null) {
            conf = new SDKConf();
        }

        return conf;
    }

    public static SDKConf getConfig() {
        if (instance != null) {
            return instance.lazyConf();
        }

        return null;
    }

    /**
     * Clears the session's flags before dropping it, then releases the download manager through
     * getContext, which needs instance still set; that is why tearDown calls reset before nulling
     * instance.
     */
    public synchronized void reset() {
        if (session != null) {
            session.h = false;
            session.i = null;
        }
        AppDownloadManager.getInstance(getContext()).release();
        cachedToken = null;
        session = null;
        deviceInfo = null;
        conf = null;
    }

    public static Context getContext() {
        if (instance != null) {
            return instance.appContext;
        }

        return null;
    }

    /**
     * Runs once. Later calls do nothing until tearDown clears the instance. Throws
     * IllegalArgumentException when no app key is found, and then keeps no instance, so a later
     * call runs again.
     */
    public static void setUp(Context context) throws IllegalArgumentException {
        synchronized (lock) {
            if (instance == null) {
                instance = new ThinkoEnvironment(context);
                EnvConfig.setEnvironment(EnvConfig.ENVIRONMENT_RELEASE);
                SDKConf.ONLY_INTERNAL = false;
                SDKConf.mXiaomiMarket = false;

                // The key check below runs before any other component starts, so a failed setUp
                // changes only the environment setting and the two SDKConf flags.
                instance.conf = new SDKConf();

                instance.conf.mAppToken = DeviceInfo.getAppKey(context);

                instance.conf.mUUID = DeviceInfo.getUserId(context);
                if (TextUtils.isEmpty(instance.conf.mAppToken)) {
                    instance = null;
                    throw new IllegalArgumentException("appkey is null");
                }

                // A WebView is created only to read the default user agent string, which is handed
                // to DeviceInfo.
                WebView webview = new WebView(context);
                String userAgent = webview.getSettings().getUserAgentString();
                DeviceInfo.setUserAgent(context, userAgent);

                Fresco.initialize(context);

                AnalyticsFacade.init(context);
                AnalyticsFacade.start(context);

                SdkLog.info("ThinkoEnvironment_sdk", "SelnofenPlayerSDK-Version(2.0.20)");
                // getConfig works here because instance was assigned above.
                SdkLog.info("ThinkoEnvironment_sdk", "setUp() token=" + getConfig().mAppToken);

                boolean serviceStarted = SelnofenPlayerService.startService(context, instance.conf.mAppToken, -1);
                SdkLog.debug("ThinkoEnvironment_sdk", "startserver:" + serviceStarted);

                VolleyManager.init(context.getApplicationContext());

                // Must follow the instance assignment, since clearStaleCache reads
                // instance.appContext.
                clearStaleCache();

                SdkLog.info("ThinkoEnvironment_sdk", "init v");
                AdSdkManager.getInstance(instance.appContext).loadAreaInfo();
                // Without a proxy the DNS cache refresh is called ahead of AppConfig and the ad
                // loads below that use the ad hosts.
                if (!DnsUtils.isProxySet(instance.appContext)) {
                    SdkLog.error("ThinkoEnvironment_sdk", "手机无代理 ad_host : " + EnvConfig.adApiUrl + ", Ad_js_host : " + EnvConfig.adSaleUrl);
                    DnsUtils.refreshDnsCache();
                }
                AppConfig.init(instance.conf.mAppToken, EnvConfig.adSaleUrl, EnvConfig.debug);
                AdUtils.cacheAdHtml(context, EnvConfig.adSaleUrl + "/loading.html", "UTF-8");
                AdSdkManager.getInstance(instance.appContext).requestPackages();
                AdSdkManager.getInstance(instance.appContext).loadAllAds();
                AdSdkManager.getInstance(instance.appContext).updateAdPages();
                AdSdkManager.getInstance(instance.appContext).loadAdIds();
                AdSdkManager.getInstance(instance.appContext).loadBannerControl();
                AdSdkManager.getInstance(instance.appContext).loadP2pAndM3u8Urls();
                AppDownloadManager.getInstance(context).init();
                AppDownloadManager.getInstance(context).clearWeeklyCache();
            }
        }
    }

    //清理陈旧的缓存
    private static void clearStaleCache(){
        // On the first run lastTime defaults to now, so days is 0 and nothing is cleared. The Volley
        // cache queue is reinitialised after 2 or more whole days; 47 hours gives days = 1.
        SharedPreferences sharedPreferences = instance.appContext.getSharedPreferences("deleteVolleyCache", Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        long lastTime = sharedPreferences.getLong("lastTime", currentTime);
        long days = (currentTime - lastTime)/(1000*60*60*24);
        if (days >= 2) {
            VolleyManager.initCacheQueue(instance.appContext);
        }

        // The timestamp is rewritten on every setUp, so days counts from the previous setUp, not
        // from the last reset: if setUp runs once a day, the queue is never reinitialised.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("lastTime", currentTime);
        edit.commit();
    }

    /**
     * Cleans up in memory instance
     */
    public static void tearDown() {
        SdkLog.info("ThinkoEnvironment_sdk", "[tearDown]");
        synchronized (lock) {
            if (instance != null) {
                // flush and release resources
                AnalyticsFacade.stop(getContext());
                AnalyticsFacade.destroy();

                instance.reset();
                instance.appContext = null;
                instance = null;
            }
        }
    }

    /**
     * 用来拼接参数
     */
    @NonNull
    public static String getRequestParams() {
        // Reads the query held by AdSdkManager; instance must already be set, as there is no null
        // check.
        return AdSdkManager.getInstance(instance.appContext).query.toString();
    }


    public static void getChannelList(OnGetChannelsListener listener) {
        AdSdkManager adSdkManager = AdSdkManager.getInstance(instance.appContext);
        // The listener is registered before the load is started, so it is in place for the
        // results.
        adSdkManager.setChannelListener(listener);
        adSdkManager.loadChannelList();
    }

    public static void refreshEpg(OnGetChannelsListener listener) {
        // Same pattern as getChannelList, but starts a load of the current EPG.
        AdSdkManager.getInstance(instance.appContext).setChannelListener(listener);
        AdSdkManager.getInstance(instance.appContext).loadCurrentEpg();
    }

    /**
     * Callback type passed to both getChannelList and refreshEpg.
     */
    public interface OnGetChannelsListener{
        void getChannelList(ArrayList<DChannel> channels);
    }
}
