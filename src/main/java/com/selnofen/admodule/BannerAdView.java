/*
 * Adds nothing to BaseWebView; the type separates banner pages from others.
 */
package com.selnofen.admodule;

import android.content.Context;

/**
 * Web view of a banner ad page.
 */
public class BannerAdView extends BaseWebView {

    public BannerAdView(Context context) {
        super(context);
    }
}
