/*
 * Adds nothing to BaseWebView; the type separates preinsert pages from banners.
 */
package com.selnofen.admodule;

import android.content.Context;

/**
 * Web view of a preinsert (pause) ad page.
 */
public class PreinsertAdView extends BaseWebView {

    public PreinsertAdView(Context context) {
        super(context);
    }
}
