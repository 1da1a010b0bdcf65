/*
 * Holds one banner ad view created from the context and places its banner into a container the
 * caller supplies. The container and key from addBannerAd are kept so that setOrientation can
 * rebuild the banner, and release frees the ad view.
 */
package com.selnofen.sdk.player;

import android.content.Context;
import android.view.ViewGroup;

import com.selnofen.SdkLog;

public class SelnoFenAd {

    private Context context;
    private ThinkoPlayerAdView adView;
    private ViewGroup bannerContainer;
    private String adKey;

    public SelnoFenAd(Context context) {
        this.context = context;
        adView = new ThinkoPlayerAdView(context);
    }

    public void addBannerAd(ViewGroup bannerContainer, String adKey) {
        SdkLog.debug("sdk", "SelnoFenAd addBannerAd");
        this.bannerContainer = bannerContainer;
        this.adKey = adKey;
        adView.addBannerAd(bannerContainer, adKey, 0);
    }

    public void setOrientation(int orientation) {
        SdkLog.debug("sdk", "SelnoFenAd setOrientation:" + orientation);
        adView.setBannerMode(orientation);
        // Only orientation 0 rebuilds, and only after addBannerAd has stored a container: the old
        // banner is removed first, then re-added with the saved key.
        if (orientation == 0 && bannerContainer != null) {
            adView.removeNewBannerAd();
            adView.addBannerAd(bannerContainer, adKey, 0);
        }
    }

    public void release() {
        if (adView != null) {
            adView.release();
        }
    }

}
