/*
 * WebView base for ad pages: it enables JavaScript, exposes BaseCallback to scripts, keeps the ad
 * set by setAd and remembers the base URL of loaded data so isSdkPage can tell an SDK-served page
 * from any other.
 */
package com.selnofen.admodule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.selnofen.AdData;
import com.selnofen.EnvConfig;
import com.selnofen.admodule.js.callback.BaseCallback;

/**
 * Web view for ad pages. The page reaches the SDK through BaseCallback, named
 * BaseCallback.JS_INTERFACE_NAME in its scripts.
 */
public class BaseWebView extends WebView {

    protected AdData adData;

    /**
     * True when the ad brings its own page to show.
     */
    protected boolean hasPage;

    protected String adType;

    /**
     * Base URL of the page last given to loadDataWithBaseURL.
     */
    private volatile String pageBaseUrl;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public BaseWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new BaseCallback(context, this), BaseCallback.JS_INTERFACE_NAME);
    }

    public void setAd(AdData adData, boolean hasPage, String adType) {
        this.adData = adData;
        this.hasPage = hasPage;
        this.adType = adType;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Stored before loading so isSdkPage already answers for the new page; the field is
        // volatile so reads on other threads see it.
        pageBaseUrl = baseUrl;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * True while the view shows a page of the SDK's ad server: BaseCallback gives the device's ids and
     * sends requests for no other page.
     */
    public boolean isSdkPage() {
        String url = pageBaseUrl;
        // The trailing slash stops a host that merely begins with adSaleUrl's text from matching.
        return url != null && url.startsWith(EnvConfig.adSaleUrl + "/");
    }

    /**
     * Stops the page and whatever its scripts are playing.
     */
    public void stop() {
        stopLoading();
        // loadUrl bypasses the override, so the base URL is cleared by hand.
        pageBaseUrl = null;
        loadUrl("about:blank");
    }
}
