/*
 * Loads a cached loading page under the ad-server base URL, starts a timeout and waits for the
 * page to pass an ad as JSON. The bridge parses it off the main thread and posts it to the main
 * handler, where setAd and the timeout race through the settled flag: whichever runs first wins,
 * so the listener hears exactly one of onAdLoaded or onAdFailedToLoad. Set the listener and the
 * timeout before startLoadingAd; destroy cancels any pending outcome.
 */
package com.selnofen.admodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import com.selnofen.AdData;
import com.selnofen.AdListenerAdapter;
import com.selnofen.EnvConfig;
import com.selnofen.FileCacheHelper;
import com.selnofen.FullscreenAd;
import com.selnofen.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the loading page that ThinkoEnvironment.setUp caches. The page hands its ad over through
 * the JS_INTERFACE_NAME interface; an ad that does not come within the timeout is reported as
 * failed.
 */
public class LoadingAdView extends BaseWebView {

    private static final String TAG = "LoadingAdView";

    public static final String JS_INTERFACE_NAME = "LoadingAdInterface";

    private AdListenerAdapter listener;

    /**
     * Milliseconds; left at 0, the timeout fires on the next main-loop pass.
     */
    private long adDataTimeout;

    private long startTime;

    /**
     * Main-thread handler; View.post would hold the tasks until the view is attached.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once the ad was handed over or the timeout passed; later ads are dropped.
     */
    private boolean settled = false;

    private final Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!settled) {
                settled = true;
                SdkLog.error(TAG, "[timeout] no ad within " + adDataTimeout + " ms");
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }
        }
    };

    public LoadingAdView(Context context) {
        super(context);
        addJavascriptInterface(new LoadingCallback(), JS_INTERFACE_NAME);
    }

    public void setAdDataTimeout(long timeout) {
        this.adDataTimeout = timeout;
    }

    public void setAdListener(AdListenerAdapter listener) {
        this.listener = listener;
    }

    public void startLoadingAd() {
        startTime = SystemClock.elapsedRealtime();
        handler.postDelayed(timeoutTask, adDataTimeout);
        // AdUtils.cacheAdHtml keeps the page under the app's files directory by its file name.
        String page = new FileCacheHelper(getContext()).readFile(getContext().getFilesDir().getAbsolutePath(), "loading.html");
        // The ad-server base URL makes isSdkPage true for this page; a missing file loads an empty
        // page, which then ends in the timeout.
        loadDataWithBaseURL(EnvConfig.adSaleUrl + "/", page == null ? "" : page, "text/html", "utf-8", null);
    }

    @Override
    public void setAd(AdData adData, boolean hasPage, String adType) {
        super.setAd(adData, hasPage, adType);
        // A second ad, or one after the timeout or destroy, is stored by super.setAd but never
        // reported.
        if (settled) {
            return;
        }
        settled = true;
        handler.removeCallbacks(timeoutTask);
        // Records the load time: started at 1000 ms and set at 1800 ms gives 800.
        adData.elapsedTime = SystemClock.elapsedRealtime() - startTime;
        if (listener != null) {
            listener.onAdLoaded(adData);
        }
    }

    @Override
    public void destroy() {
        settled = true;
        // Removing the task keeps a destroyed view from reporting a late failure.
        handler.removeCallbacks(timeoutTask);
        super.destroy();
    }

    /**
     * What the loading page calls.
     */
    private class LoadingCallback {

        @JavascriptInterface
        public String getPageInfo() {
            // Null when no listener is set yet.
            return listener == null ? null : listener.getPageInfo();
        }

        @JavascriptInterface
        public void setAd(String json) {
            try {
                final FullscreenAd ad = FullscreenAd.parseFullscreen(new JSONObject(json));
                // Bridge calls arrive off the main thread; posting keeps settled and the listener
                // on the handler's thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        LoadingAdView.this.setAd(ad, false, ad.code);
                    }
                });
            } catch (JSONException e) {
                // A malformed ad is only logged; the timeout then reports the failure.
                SdkLog.error(TAG, "[setAd] bad ad:" + json);
            }
        }
    }
}
