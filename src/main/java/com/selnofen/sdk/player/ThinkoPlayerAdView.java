/*
 * Hosts the advertising shown around a video player: a pre-roll loading ad, a pre-roll video
 * overlay, a centred pre-insert ad and a banner that cycles on and off. Two loading paths run side
 * by side. The LoadingAdView path fills adData, and the BaseAdController path fills
 * loadingController; each checks the other, so only one of them ends up being shown. Results leave
 * the view as SimpleEvent codes sent to eventListener (for the player) or preinsertListener (for
 * the pre-insert ad). Every delayed task goes through one Handler, and release() clears that
 * Handler. The banner cycle is a pair of show/hide Runnables that keep rescheduling each other.
 */
package com.selnofen.sdk.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.Listener;
import com.selnofen.AdMaterial;
import com.selnofen.AnalyticsFacade;
import com.selnofen.AppDownloadManager;
import com.selnofen.AppDownloadNotifier;
import com.selnofen.AdData;
import com.selnofen.AdInfo;
import com.selnofen.AdListener;
import com.selnofen.AdListenerAdapter;
import com.selnofen.AdParams;
import com.selnofen.AdPlacementIds;
import com.selnofen.AdReporter;
import com.selnofen.AdRequestInfo;
import com.selnofen.AdResponse;
import com.selnofen.AdSdkManager;
import com.selnofen.AdUtils;
import com.selnofen.BaseAdController;
import com.selnofen.ChannelInfo;
import com.selnofen.CloseableAdController;
import com.selnofen.NetUtils;
import com.selnofen.EmptyAdListener;
import com.selnofen.EnvConfig;
import com.selnofen.ExternalAdRequest;
import com.selnofen.ExternalAdResponse;
import com.selnofen.FullscreenAd;
import com.selnofen.NetworkUtils;
import com.selnofen.SdkLog;
import com.selnofen.adkit.AdContentView;
import com.selnofen.adkit.DraweeContentView;
import com.selnofen.admodule.BannerAdView;
import com.selnofen.admodule.LoadingAdView;
import com.selnofen.admodule.PreinsertAdView;
import com.selnofen.event.SimpleEvent;
import com.selnofen.media.HorizontalWebpage;
import com.selnofen.sdk.abs.event.EventBusListener;
import com.selnofen.volley.Request;

import java.util.HashMap;

/**
 * Package-private layout. Every public entry point assumes eventListener has been set, and the
 * loading and landscape-banner paths also assume videoInfo has been set, because the notify
 * methods and getPageInfo dereference them without a null check.
 */
class ThinkoPlayerAdView extends RelativeLayout {
    /**
     * Read by the legacy loading ad's getPageInfo and by showLandscapeBannerTask, so setVideoInfo
     * must run before either of them fires.
     */
    private ChannelInfo videoInfo;
    /**
     * Only read when the overlay is first built in showPreVideoAd, so it must be set before that
     * call to have any effect.
     */
    private boolean preVideoFlag = false;

    public ThinkoPlayerAdView(Context context) {
        this(context, null);
    }

    public ThinkoPlayerAdView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyle, which falls through to the three-argument constructor.
        this(context, attrs, -1);
    }

    public ThinkoPlayerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // The no-argument Handler binds to the looper of the constructing thread, so this view
        // must be created on a thread that has a looper (normally the UI thread). Every timeout
        // and banner task runs there.
        this.handler = new Handler();
    }

    /**
     * Entry point for the legacy pre-roll flow. The chain ends in addLoadingAd, which clears all
     * children of this layout before adding the loading view.
     */
    public void startLoadingAd() {
        this.showLoadingAd();
    }

    public void release() {
        // Reset first so that the next ad session reports its exposure again in showPreVideoAd.
        this.webpageShown = false;
        this.destroyAdViews();
        this.removeCallbacks(this.hideLandscapeBannerTask);
        this.removeCallbacks(this.showLandscapeBannerTask);
        if (this.handler != null) {
            // Passing null drops every pending runnable and message posted through handler,
            // including timeoutTask, the banner show/hide tasks and the delayed ad-end runnables
            // from the loading callbacks.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public void setEventListener(EventBusListener listener) {
        this.eventListener = listener;
    }

    public void setPreinsertListener(EventBusListener listener) {
        this.preinsertListener = listener;
    }

    public void setVideoInfo(ChannelInfo info) {
        this.videoInfo = info;
    }

    public void setPreVideoFlag(boolean flag) {
        this.preVideoFlag = flag;
    }

    public AdData getAdData() {
        return this.adData;
    }

    /**
     * Pairs with pauseAdOverlay. Both do nothing until showPreVideoAd has created the overlay, and
     * after removeOverlay has run.
     */
    public void resumeAdOverlay() {
        if (this.overlayView != null) {
            this.overlayView.resumeTimer();
        }
    }

    public void pauseAdOverlay() {
        if (this.overlayView != null) {
            this.overlayView.cancelTimer();
        }
    }

    public void showPreVideoAd() {
        // The overlay is built only once per session, and only after handleOwnPreVideoAd or the
        // external response has set ownVideoAd. Later calls skip construction and go on to the
        // exposure reporting below.
        if (this.overlayView == null && this.ownVideoAd != null) {
            this.overlayView = new VideoAdOverlayView(this.context);
            this.overlayView.setEventListener(this.eventListener);
            // The flag is read only here, so changing it later does not affect an overlay that
            // already exists.
            this.overlayView.hideCloseButton(this.preVideoFlag);
            this.overlayView.loadData(this.ownVideoAd);
            // Added full-size and then brought to front so that it covers any loading view still
            // attached.
            this.addView(this.overlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.overlayView.bringToFront();
            this.overlayView.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tags carry the VideoAdOverlayView click codes. A view without a tag is
                    // ignored.
                    if (v.getTag() == null) {
                        return;
                    }
                    // Unboxes the tag as Integer. Any other tag type would throw
                    // ClassCastException here.
                    switch (((Integer) v.getTag()).intValue()) {
                        case VideoAdOverlayView.ON_CLICK_CLOSE: {
                            ((Activity) ThinkoPlayerAdView.this.context).finish();
                            break;
                        }
                        case VideoAdOverlayView.ON_CLICK_DETAILS:
                        case VideoAdOverlayView.ON_CLICK_FULLSCREEN: {
                            // The download or open, and the adclick tracking, happen only when the
                            // ad has a location. The click URLs below are reported in every case.
                            if (!TextUtils.isEmpty(ThinkoPlayerAdView.this.ownVideoAd.location)) {
                                // A positive locationType sends the location to downloadApp with
                                // appName as the file name and the popup flag set. Otherwise the
                                // location is opened as a URL.
                                if (ThinkoPlayerAdView.this.ownVideoAd.locationType > 0) {
                                    ThinkoPlayerAdView.this.downloadApp(ThinkoPlayerAdView.this.ownVideoAd.location, ThinkoPlayerAdView.this.ownVideoAd.appName, true);
                                } else {
                                    // The countdown is cancelled before the browser opens, and the
                                    // player is told to pause, so the ad does not run out while
                                    // the user is away.
                                    ThinkoPlayerAdView.this.overlayView.cancelTimer();
                                    ThinkoPlayerAdView.this.openUrl(ThinkoPlayerAdView.this.ownVideoAd.location, "native");
                                    ThinkoPlayerAdView.this.notifyVideoPause();
                                }
                                // Title JSON entries are merged into the tracking map next to the
                                // fixed position key. The message field is passed as the tracking
                                // URL.
                                HashMap map = new HashMap<String, Object>();
                                map.put("position", "pre_video_ad");
                                AdUtils.putAllJsonEntries(map, ThinkoPlayerAdView.this.ownVideoAd.title);
                                AnalyticsFacade.trackEventWithUrl(ThinkoPlayerAdView.this.context, "adclick", map, ThinkoPlayerAdView.this.ownVideoAd.message);
                            }
                            // A null or empty clickUrls list ends the case here. Each URL is then
                            // fired as a single GET.
                            if (ThinkoPlayerAdView.this.ownVideoAd.clickUrls == null || ThinkoPlayerAdView.this.ownVideoAd.clickUrls.size() <= 0) break;
                            for (int i = 0; i < ThinkoPlayerAdView.this.ownVideoAd.clickUrls.size(); ++i) {
                                String url = ThinkoPlayerAdView.this.ownVideoAd.clickUrls.get(i);
                                ThinkoPlayerAdView.this.reportAdUrl(url);
                            }
                            break;
                        }
                        case VideoAdOverlayView.ON_CLICK_SKIP: {
                            if (debug) {
                                SdkLog.error("ThinkoPlayerAdView", "jump \u70b9\u51fb\u8df3\u8fc7");
                            }
                            HashMap map = new HashMap<String, Object>();
                            map.put("position", "pre_video_ad");
                            AdUtils.putAllJsonEntries(map, ThinkoPlayerAdView.this.ownVideoAd.title);
                            AnalyticsFacade.trackEventWithUrl(ThinkoPlayerAdView.this.context, "ad_close", map, ThinkoPlayerAdView.this.ownVideoAd.message);
                            // Only one specific host package gets the detailed AD_END event below.
                            // Every other package receives the plain AD_END from notifyAdEnd.
                            String pkg = ThinkoPlayerAdView.this.context.getPackageName();
                            if (TextUtils.isEmpty(pkg) || !pkg.equals("dopool.player")) {
                                ThinkoPlayerAdView.this.notifyAdEnd();
                                break;
                            }
                            // The event payload is a fresh AdData carrying the ad's url and code
                            // "3". The onDestroy callback builds the same kind of object with code
                            // "1".
                            AdData video = new AdData();
                            video.url = ThinkoPlayerAdView.this.ownVideoAd.url;
                            video.code = "3";
                            ThinkoPlayerAdView.this.eventListener.onEvent(new SimpleEvent(AD_END, video));
                            break;
                        }
                    }
                }
            });
        }
        // Exposure is reported every time this method runs, unless a landing page has been opened
        // since the last release(). So returning from a webpage and calling this again does not
        // double-count.
        if (!this.webpageShown && this.ownVideoAd != null) {
            HashMap map = new HashMap<String, Object>();
            map.put("position", "pre_video_ad");
            if (!TextUtils.isEmpty(this.ownVideoAd.title)) {
                AdUtils.putAllJsonEntries(map, this.ownVideoAd.title);
            }
            // Title entries are merged only when a title is present, and the adexposure event is
            // sent only when message is non-empty.
            if (!TextUtils.isEmpty(this.ownVideoAd.message)) {
                AnalyticsFacade.trackEventWithUrl(this.context, "adexposure", map, this.ownVideoAd.message);
            }
            // Each impression URL is fired independently. A failure in one does not stop the rest.
            if (this.ownVideoAd.impressionUrls != null && this.ownVideoAd.impressionUrls.size() > 0) {
                for (int i = 0; i < this.ownVideoAd.impressionUrls.size(); ++i) {
                    SdkLog.error("showads", "showAds========" + i);
                    this.reportAdUrl(this.ownVideoAd.impressionUrls.get(i));
                }
            }
        }
    }

    /**
     * Shared fire-and-forget GET for tracking pixels. No tag, body or listener is attached, so the
     * result is never seen here.
     */
    private void reportAdUrl(String url) {
        SdkLog.debug("ThinkoPlayerAdView", "[reportAdData] url:" + url);
        NetworkUtils.sendRequestWithoutTag(url, Request.Method.GET, null, null, null, false, null);
    }

    /**
     * Cancels the timer before detaching so it cannot tick on a removed view. Clearing the field
     * lets showPreVideoAd build a fresh overlay next time.
     */
    public void removeOverlay() {
        if (this.overlayView != null) {
            this.overlayView.cancelTimer();
            this.removeView(this.overlayView);
            this.overlayView = null;
        }
    }

    private void showLoadingAd() {
        this.addLoadingAd();
    }

    /**
     * Tears down the legacy banner and pre-insert views, the singleton pre-insert controller, and
     * hides (but does not remove) the new banner. Every step checks its own state, so calling this
     * more than once is harmless.
     */
    public void destroyBannerAndPreinsertAds() {
        if (this.bannerAdView != null) {
            if (this.bannerAdView.getParent() != null) {
                this.removeView(this.bannerAdView);
            }
            this.bannerAdView.stop();
            this.bannerAdView.destroy();
            this.bannerAdView = null;
        }
        if (this.preinsertAdView != null) {
            if (this.preinsertAdView.getParent() != null) {
                this.removeView(this.preinsertAdView);
                // The cover image is detached only when the pre-insert view was attached; the two
                // are removed together.
                this.removeView(this.coverImage);
            }
            this.preinsertAdView.stop();
            this.preinsertAdView.destroy();
            this.preinsertAdView = null;
        }
        // Always runs, even if no pre-insert ad was ever requested, because CloseableAdController
        // is fetched by getInstance and its content view is touched unconditionally.
        this.destroyPreinsertAd();
        // This only sets visibility to GONE; removeNewBannerAd is the step that actually detaches
        // and destroys the banner controller.
        this.hideBannerAd();
    }

    private void destroyPreinsertAd() {
        // getInstance returns the shared controller, so destroying it affects whatever pre-insert
        // request is currently using it.
        CloseableAdController closeableAdController = CloseableAdController.getInstance(this.context);
        View contentView = closeableAdController.getContentView();
        if (contentView.getParent() != null) {
            this.removeView(contentView);
        }
        // Cleared before destroy so that any click arriving afterwards is ignored by the preReady
        // checks in addNewPreinsertAd.
        this.preinsertReady = false;
        closeableAdController.destroy();
    }

    private void hideBannerAd() {
        // Hides the banner in place so that addBannerAd with a null container can show it again
        // without reloading.
        if (this.bannerController != null && this.bannerController.getContentView() != null) {
            this.bannerController.getContentView().setVisibility(View.GONE);
        }
    }

    public void removeNewBannerAd() {
        SdkLog.info("ThinkoPlayerAdView", "[removeNewBannerAd]");
        // The banner may live in the portrait container or in this layout, so it is detached from
        // whichever parent it actually has. onFinish is sent before destroy, and the field is
        // nulled so the next addBannerAd builds a new controller.
        if (this.bannerController != null && this.bannerController.getContentView() != null && this.bannerController.getContentView().getParent() != null) {
            ((ViewGroup) this.bannerController.getContentView().getParent()).removeView(this.bannerController.getContentView());
            this.bannerController.onFinish("remove ad");
            this.bannerController.destroy();
            this.bannerController = null;
        }
        // the banner tasks are posted to the handler, so they are cancelled there
        if (this.bannerMode == 0) {
            // Only the pending tasks for the current bannerMode are removed. Tasks for the other
            // orientation stay queued, but they check bannerMode and return early.
            this.handler.removeCallbacks(this.showPortraitBannerTask);
            this.handler.removeCallbacks(this.hidePortraitBannerTask);
        } else {
            this.handler.removeCallbacks(this.showLandscapeBannerTask);
            this.handler.removeCallbacks(this.hideLandscapeBannerTask);
        }
    }

    /**
     * Idempotent. A null controller is skipped, and the field is nulled so the controller's
     * callbacks see that it is gone.
     */
    private void destroyNewLoadingAd() {
        if (this.loadingController != null) {
            AdContentView view = this.loadingController.getContentView();
            if (view != null && view.getParent() != null) {
                this.removeView(view);
            }
            this.loadingController.destroy();
            this.loadingController = null;
        }
    }

    /**
     * Full teardown in a fixed order: legacy loading, banner and pre-insert views; then the new
     * loading controller; then the pre-insert controller plus banner hide; then banner removal.
     */
    private void destroyAdViews() {
        if (debug) {
            SdkLog.info("ThinkoPlayerAdView", "[destroyAdViews]");
        }
        if (this.loadingAdView != null) {
            this.removeView(this.loadingAdView);
            this.loadingAdView.destroy();
            this.loadingAdView = null;
            // adData is cleared together with the legacy loading view. The new loading path checks
            // adData to decide whether it has won the race.
            this.adData = null;
        }
        if (this.bannerAdView != null) {
            if (this.bannerAdView.getParent() != null) {
                this.removeView(this.bannerAdView);
            }
            this.bannerAdView.stop();
            this.bannerAdView.destroy();
            this.bannerAdView = null;
        }
        if (this.preinsertAdView != null) {
            if (this.preinsertAdView.getParent() != null) {
                this.removeView(this.preinsertAdView);
                this.removeView(this.coverImage);
            }
            this.preinsertAdView.stop();
            this.preinsertAdView.destroy();
            this.preinsertAdView = null;
        }
        this.destroyNewLoadingAd();
        // By this point the legacy banner and pre-insert fields are already null, so this call
        // only tears down the singleton pre-insert controller and hides the banner.
        this.destroyBannerAndPreinsertAds();
        // Runs after the hide above and actually detaches the banner, cancelling the banner tasks
        // for the current mode.
        this.removeNewBannerAd();
    }

    /**
     * Builds the legacy loading ad. The view is added hidden, its listener routes each outcome to
     * notifyAdEnd or to one of the pre-video handlers, and loading starts before the view is
     * attached.
     */
    private void addLoadingAd() {
        if (debug) {
            SdkLog.error("ThinkoPlayerAdView", "[addLoadingAd]");
        }
        this.loadingAdView = new LoadingAdView(this.context);
        // Kept GONE until onAdShown, so nothing appears while data is still being fetched.
        this.loadingAdView.setVisibility(View.GONE);
        // A 6000 ms data timeout. The same 6000 ms budget is what handleOwnPreVideoAd and
        // handleAdChinaPreVideoAd reduce by the time already spent.
        this.loadingAdView.setAdDataTimeout(6000L);
        this.loadingAdView.setAdListener(new AdListenerAdapter() {

            @Override
            public String getPageInfo() {
                AdRequestInfo pageInfo = new AdRequestInfo();
                pageInfo.name = "ActivePlayerViewController";
                // Dereferences videoInfo, so setVideoInfo must have been called before loading
                // starts.
                pageInfo.videoId = String.valueOf(ThinkoPlayerAdView.this.videoInfo.videoId);
                pageInfo.videoType = String.valueOf(ThinkoPlayerAdView.this.videoInfo.videoType);
                if (ThinkoPlayerAdView.debug) {
                    SdkLog.error("ThinkoPlayerAdView", "pageInfo.videoId==" + pageInfo.videoId);
                }
                return AdUtils.buildVideoInfoJson(ThinkoPlayerAdView.this.context, pageInfo);
            }

            @Override
            public void onAdFailedToLoad() {
                if (debug) {
                    SdkLog.error("ThinkoPlayerAdView", "[addLoadingAd] onAdFailedToLoad--");
                }
                // Waits 3000 ms before ending the ad, and ends it only if the new loading
                // controller has produced no data by then. If the other path has data, it is left
                // to finish on its own.
                ThinkoPlayerAdView.this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // This check covers both cases: the controller was never created or has
                        // been destroyed, or it exists but has no response.
                        if (ThinkoPlayerAdView.this.loadingController == null || ThinkoPlayerAdView.this.loadingController.getData() == null) {
                            ThinkoPlayerAdView.this.notifyAdEnd();
                        }
                    }
                }, 3000L);
                // The failed view is removed immediately; only the ad-end notification is delayed.
                if (ThinkoPlayerAdView.this.loadingAdView != null) {
                    ThinkoPlayerAdView.this.removeView(ThinkoPlayerAdView.this.loadingAdView);
                    ThinkoPlayerAdView.this.loadingAdView.destroy();
                    ThinkoPlayerAdView.this.loadingAdView = null;
                }
            }

            @Override
            public void onAdLoaded(AdData adData) {
                // The new loading path already has data, so this later result is dropped and
                // adData stays null.
                if (ThinkoPlayerAdView.this.loadingController != null && ThinkoPlayerAdView.this.loadingController.getData() != null) {
                    return;
                }
                ThinkoPlayerAdView.this.adData = adData;
                if (debug) {
                    SdkLog.info("ThinkoPlayerAdView", "[onAdDataCompletedToGet] type is " + adData.code);
                }
                // Codes are compared against AdInfo constants. Both non-video kinds end the ad at
                // once. A code that matches none of the four branches does nothing, so the player
                // is never told the ad ended.
                if (adData.code.equals(AdInfo.adKindAdchina)) {
                    ThinkoPlayerAdView.this.notifyAdEnd();
                } else if (adData.code.equals(AdInfo.adKindPbadFullscreen)) {
                    ThinkoPlayerAdView.this.notifyAdEnd();
                } else if (adData.code.equals(AdInfo.adKindVideo)) {
                    // The own-video kind is handed over as-is; handleOwnPreVideoAd casts it to
                    // FullscreenAd.
                    ThinkoPlayerAdView.this.handleOwnPreVideoAd(adData);
                } else if (adData.code.equals(AdInfo.adKindAdchinaVideo)) {
                    ThinkoPlayerAdView.this.handleAdChinaPreVideoAd(adData);
                }
            }

            @Override
            public void onAdShown() {
                if (debug) {
                    SdkLog.error("ThinkoPlayerAdView", "[addLoadingAd] onAdShown");
                }
                if (ThinkoPlayerAdView.this.loadingAdView != null) {
                    ThinkoPlayerAdView.this.loadingAdView.setVisibility(View.VISIBLE);
                }
                // AD_SHOW is sent after the view becomes visible, so the listener sees it only
                // once something is on screen.
                ThinkoPlayerAdView.this.notifyAdShown();
            }

            @Override
            public void onAdHidden() {
                if (debug) {
                    SdkLog.error("ThinkoPlayerAdView", "[addLoadingAd] onAdHidden");
                }
                if (ThinkoPlayerAdView.this.loadingAdView != null) {
                    ThinkoPlayerAdView.this.loadingAdView.setVisibility(View.GONE);
                }
                // While a webpage is open, the end notification is held back; closeWebpage sends
                // it when the page is removed.
                if (ThinkoPlayerAdView.this.webpage == null) {
                    ThinkoPlayerAdView.this.notifyAdEnd();
                }
            }

            @Override
            public void onDownloadApp(String url, String name) {
                if (debug) {
                    SdkLog.error("ThinkoPlayerAdView", "[addLoadingAd] onDownloadApp");
                }
                if (ThinkoPlayerAdView.this.loadingAdView != null) {
                    ThinkoPlayerAdView.this.loadingAdView.setVisibility(View.GONE);
                }
                // The popup flag is true here and false in onForceDownloadApp. In both cases the
                // ad ends right after the download is started.
                ThinkoPlayerAdView.this.downloadApp(url, name, true);
                ThinkoPlayerAdView.this.notifyAdEnd();
            }

            @Override
            public void onForceDownloadApp(String url, String name) {
                if (debug) {
                    SdkLog.error("ThinkoPlayerAdView", "[addLoadingAd] onForceDownloadApp");
                }
                if (ThinkoPlayerAdView.this.loadingAdView != null) {
                    ThinkoPlayerAdView.this.loadingAdView.setVisibility(View.GONE);
                }
                ThinkoPlayerAdView.this.downloadApp(url, name, false);
                ThinkoPlayerAdView.this.notifyAdEnd();
            }

            @Override
            public void onOpenWebpage(String title, String url, int jump) {
                if (debug) {
                    SdkLog.info("ThinkoPlayerAdView", "[addLoadingAd] onOpenWebpage");
                }
                // The page is opened with type "native", which is sent to the listener through
                // notifyWebpageShow.
                ThinkoPlayerAdView.this.openUrl(url, "native");
            }

            @Override
            public void onAdEnd() {
                ((Activity) ThinkoPlayerAdView.this.context).finish();
            }

            @Override
            public void onDestroy() {
                // Only for the one specific host package, builds an AdData from the legacy adData
                // with code "1". adData must therefore be non-null when this callback fires.
                String pkg = ThinkoPlayerAdView.this.context.getPackageName();
                if (!TextUtils.isEmpty(pkg) && pkg.equals("dopool.player")) {
                    AdData video = new AdData();
                    video.url = ThinkoPlayerAdView.this.adData.url;
                    video.code = "1";
                }
            }
        });
        // Loading starts before the view is attached; the listener above is already in place by
        // then.
        this.loadingAdView.startLoadingAd();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Every existing child of this layout is removed first, including any overlay, banner or
        // new-loading view, so this must run before those are added.
        this.removeAllViews();
        this.addView(this.loadingAdView, params);
    }

    /**
     * Reads the default display through the application context and normalises it to short and
     * long sides, so layout sizes do not depend on orientation. Example: 1920x1080 and 1080x1920
     * both give shortSide 1080 and longSide 1920.
     */
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        this.shortSide = w < h ? w : h;
        this.longSide = w < h ? h : w;
    }

    private void handleOwnPreVideoAd(AdData adData) {
        if (debug) {
            SdkLog.error("ThinkoPlayerAdView", "[handleOwnPreVideoAd]");
        }
        // Casts without checking the type; the caller routes only the video-kind code here.
        this.ownVideoAd = (FullscreenAd) adData;
        // A missing video URL is reported as material result "0" and ends the ad, so the player
        // does not wait on the timeout.
        if (this.ownVideoAd == null || TextUtils.isEmpty(this.ownVideoAd.videoUrl)) {
            AdReporter.reportSuccessEvent(this.context, "ad_preplay_getmaterial", "0", null, null);
            this.notifyAdEnd();
            return;
        }
        if (debug) {
            SdkLog.error("ThinkoPlayerAdView", "advideo url:" + this.ownVideoAd.videoUrl);
        }
        AdReporter.reportOrderEvent(this.context, "ad_preplay_getmaterial", "1", this.ownVideoAd.title, this.ownVideoAd.url);
        // The player is told to start the ad video before the timeout is scheduled and before the
        // file download starts.
        this.notifyVideoPlay(this.ownVideoAd.videoUrl);
        long elapsedTime = 0L;
        // Only an elapsed time in the range 1 to 6000 ms is subtracted. Example: elapsedTime 2500
        // gives a 3500 ms timeout; 0, a negative value or 7000 each give the full 6000 ms.
        if (adData.elapsedTime > 0L && adData.elapsedTime <= 6000L) {
            elapsedTime = adData.elapsedTime;
            if (debug) {
                SdkLog.info("ThinkoPlayerAdView", "[handleOwnPreVideoAd] elapsedTime:" + elapsedTime);
            }
        }
        // If showPreVideoAd has not created the overlay by the time this delay runs out,
        // timeoutTask ends the ad.
        this.scheduleTimeout(6000L - elapsedTime);
        this.downloadAdVideo();
    }

    /**
     * Builds an external request whose callback turns the returned material into an ownVideoAd
     * with a remaining timeout. Every outcome that does not produce a video URL is reported as "0"
     * and ends the ad.
     */
    private void handleAdChinaPreVideoAd(final AdData adData) {
        final ExternalAdRequest request = new ExternalAdRequest(this.context, "http://amob.acs86.com/api.htm", "YOUR_APP_ID", "YOUR_APP_KEY");
        request.setCallback(new ExternalAdRequest.Callback() {

            @Override
            public void onResponse(ExternalAdResponse response) {
                boolean prepared = false;
                if (response != null) {
                    // The response is kept in adResponse. Its material is cast to AdMaterial
                    // without a type check.
                    ThinkoPlayerAdView.this.adResponse = response;
                    AdMaterial video = (AdMaterial) response.material;
                    if (!TextUtils.isEmpty(video.url)) {
                        prepared = true;
                        // Only videoUrl, location and length are copied into the fresh
                        // FullscreenAd, so the overlay's click handling gets its location from the
                        // external response.
                        ThinkoPlayerAdView.this.ownVideoAd = new FullscreenAd();
                        ThinkoPlayerAdView.this.ownVideoAd.videoUrl = video.url;
                        ThinkoPlayerAdView.this.ownVideoAd.location = response.location;
                        ThinkoPlayerAdView.this.ownVideoAd.length = video.length;
                        AdReporter.reportOrderEvent(ThinkoPlayerAdView.this.context, "ad_preplay_getmaterial", "1", ThinkoPlayerAdView.this.ownVideoAd.title, ThinkoPlayerAdView.this.ownVideoAd.url);
                        ThinkoPlayerAdView.this.notifyVideoPlay(ThinkoPlayerAdView.this.ownVideoAd.videoUrl);
                        long elapsedTime1 = 0L;
                        // Unlike the own-ad path, the bound here is strictly below 6000, so
                        // exactly 6000 is not subtracted.
                        if (adData.elapsedTime > 0L && adData.elapsedTime < 6000L) {
                            elapsedTime1 = adData.elapsedTime;
                        }
                        // The request's own elapsed time is subtracted too. Example: 1500 ms
                        // before and 2000 ms in the request leave 2500 ms. A total above 6000
                        // gives a negative delay, which the Handler treats as already due.
                        long elapsedTime2 = request.getElapsedTime();
                        if (debug) {
                            SdkLog.info("ThinkoPlayerAdView", "[handleAdChinaPreVideoAd] elapsedTime1:" + elapsedTime1 + " elapsedTime2:" + elapsedTime2);
                        }
                        ThinkoPlayerAdView.this.scheduleTimeout(6000L - elapsedTime1 - elapsedTime2);
                        ThinkoPlayerAdView.this.downloadAdVideo();
                    } else {
                        AdReporter.reportSuccessEvent(ThinkoPlayerAdView.this.context, "ad_preplay_getmaterial", "0", null, null);
                    }
                } else {
                    AdReporter.reportSuccessEvent(ThinkoPlayerAdView.this.context, "ad_preplay_getmaterial", "0", null, null);
                }
                // A single exit point: both failure branches leave prepared false and end the ad
                // here.
                if (!prepared) {
                    ThinkoPlayerAdView.this.notifyAdEnd();
                }
            }
        });
    }

    /**
     * Every call posts the same timeoutTask instance. removeCallbacks, or release clearing the
     * handler, cancels all pending copies at once.
     */
    private void scheduleTimeout(long timeout) {
        this.handler.postDelayed(this.timeoutTask, timeout);
    }

    /**
     * One shared instance, so repeated schedules can be cancelled together by object identity.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            // Showing the overlay is what cancels the timeout in effect. If it is present, the
            // task does nothing and the ad keeps playing.
            if (ThinkoPlayerAdView.this.overlayView == null) {
                ThinkoPlayerAdView.this.notifyAdEnd();
            }
        }
    };

    private void downloadAdVideo() {
        // With null disposition and MIME type, the file name comes only from the URL path.
        String fileName = URLUtil.guessFileName(this.ownVideoAd.videoUrl, null, null);
        if (debug) {
            SdkLog.info("sdk", "video ad file name:" + fileName);
            SdkLog.info("sdk", "video ad url:" + this.ownVideoAd.videoUrl);
        }
        // Saved under videoDir by the shared download manager. The success callback only logs, so
        // nothing here waits for the file.
        AppDownloadManager.getInstance(this.context).downloadFile(this.ownVideoAd.videoUrl, fileName, this.videoDir, new Listener<Void>() {

            @Override
            public void onSuccess(Void response) {
                if (debug) {
                    SdkLog.error("sdk", "download advideo success");
                }
            }
        });
    }

    /**
     * Either forwards the download to the host app as an event, or handles it locally: install the
     * APK if it is already on disk, otherwise start a download with a notifier.
     */
    private void downloadApp(String url, String apkName, boolean isPopup) {
        if (debug) {
            SdkLog.info("ThinkoPlayerAdView", "apk name:" + apkName);
            SdkLog.info("ThinkoPlayerAdView", "apk url:" + url);
        }
        String pkg = this.context.getPackageName();
        // The one specific host package receives the APK name as the event payload and the URL as
        // mTag, and does the download itself. isPopup is not used on this branch.
        if (!TextUtils.isEmpty(pkg) && pkg.equals("dopool.player")) {
            SimpleEvent event = new SimpleEvent(1048592, apkName);
            event.mTag = url;
            // banners are shown without an event listener, as notifyWebpageShow allows
            if (this.eventListener != null) {
                this.eventListener.onEvent(event);
            }
        } else {
            // Callers pass "" for controller ads. A name is then guessed from the URL, with the
            // APK MIME type given so the guess gets a matching extension.
            if (TextUtils.isEmpty(apkName)) {
                apkName = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
            }
            SdkLog.info("ThinkoPlayerAdView", "[downloadApp] download apk:" + apkName);
            // An APK already present under thirdAppDir with this URL and name is installed
            // directly, with no new download.
            if (AppDownloadManager.getInstance(this.context).apkExists(url, apkName, this.thirdAppDir)) {
                AppDownloadManager.getInstance(this.context).installApk(apkName, this.thirdAppDir);
            } else {
                AppDownloadNotifier notifier = new AppDownloadNotifier(this.context, url, apkName, true);
                AppDownloadManager manager = AppDownloadManager.getInstance(this.context);
                // init() runs before downloadFile on this branch. The existence check above calls
                // getInstance without it.
                manager.init();
                // The notifier gets the controller returned by downloadFile, so it can act on the
                // download it reports.
                notifier.setDownloadController(manager.downloadFile(url, apkName, this.thirdAppDir, notifier));
            }
        }
    }

    private void openUrl(String url, String type) {
        // webpageShown is set before the browser opens, so coming back does not repeat the
        // exposure report in showPreVideoAd.
        this.notifyWebpageShow(type);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The URL is parsed as-is and opened with ACTION_VIEW, so the system picks the handling
        // app. A malformed or empty URL reaches startActivity unchanged.
        intent.setData(Uri.parse(url));
        this.context.startActivity(intent);
    }

    /**
     * Returns whether a webpage was removed, so a caller can tell if it consumed the action.
     * Removing the page also sends the AD_END that onAdHidden held back.
     */
    public boolean closeWebpage() {
        if (this.webpage != null) {
            this.removeView(this.webpage);
            this.webpage = null;
            this.notifyAdEnd();
            return true;
        }
        return false;
    }

    private void notifyAdEnd() {
        SdkLog.debug("ThinkoPlayerAdView", "[adEndNotify]");
        // No null check, unlike notifyWebpageShow. This method and the next three require
        // setEventListener to have been called.
        this.eventListener.onEvent(new SimpleEvent(AD_END));
    }

    private void notifyAdShown() {
        this.eventListener.onEvent(new SimpleEvent(AD_SHOW));
    }

    private void notifyVideoPlay(String url) {
        this.eventListener.onEvent(new SimpleEvent(AD_VIDEO_PLAY, url));
    }

    private void notifyVideoPause() {
        this.eventListener.onEvent(new SimpleEvent(AD_VIDEO_PAUSE));
    }

    /**
     * The only notifier that tolerates a missing listener. webpageShown is still set in that case.
     */
    private void notifyWebpageShow(String type) {
        this.webpageShown = true;
        if (this.eventListener != null) {
            this.eventListener.onEvent(new SimpleEvent(WEBVIEW_SHOW, type));
        }
    }

    /**
     * Starts the controller-based loading ad. The order matters: loadAd takes the parameters, the
     * listener and content view are installed, the countdown view is created, and only then does
     * load() start, so the callbacks always find countdownView present.
     */
    public void addNewLoadingAd(String videoId) {
        SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd]");
        // Overwrites any previous loadingController without destroying it.
        this.loadingController = new BaseAdController(this.context);
        AdParams adParams = new AdParams();
        adParams.appKey = AdPlacementIds.appKey;
        adParams.adPlacementId = AdPlacementIds.loadingAdPlacementId;
        adParams.adType = "native";
        adParams.videoId = videoId;
        adParams.html5 = true;
        adParams.gdt = true;
        this.loadingController.loadAd(adParams);
        this.loadingController.setAdListener(new AdListener() {

            @Override
            public void onReceiveData(Object data) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onReceiveData");
                // If the legacy path already has adData, this path gives up. Otherwise the display
                // time is forced to 5 on the response object.
                if (ThinkoPlayerAdView.this.adData == null) {
                    AdResponse response = (AdResponse) data;
                    SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onReceiveData:" + response);
                    response.showTime = 5;
                } else {
                    ThinkoPlayerAdView.this.destroyNewLoadingAd();
                }
            }

            @Override
            public void onReceiveMaterial(float aspectRatio) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onReceiveMaterial");
                // Ignored when the legacy path won, or when this controller has already been
                // destroyed.
                if (ThinkoPlayerAdView.this.adData != null || ThinkoPlayerAdView.this.loadingController == null) {
                    return;
                }
                // The countdown appears only once material exists, and onTick then writes the
                // remaining value into it.
                ThinkoPlayerAdView.this.countdownView.setVisibility(View.VISIBLE);
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onReceiveMaterial");
                AdResponse response = ThinkoPlayerAdView.this.loadingController.getData();
                if (response.pmUrls != null && response.pmUrls.size() > 0) {
                    for (int i = 0; i < response.pmUrls.size(); ++i) {
                        SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onReceiveMaterial:" + response.pmUrls.get(i));
                        ThinkoPlayerAdView.this.reportAdUrl(response.pmUrls.get(i));
                    }
                }
                // AD_SHOW is sent only after the impression URLs have been fired.
                ThinkoPlayerAdView.this.notifyAdShown();
            }

            @Override
            public void onTick(int tickTime) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onTick:" + tickTime);
                ThinkoPlayerAdView.this.countdownView.setText(tickTime + "");
            }

            @Override
            public void onFinish(String msg) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onFinish:" + msg);
                // The controller is destroyed before deciding anything, so the legacy
                // onAdFailedToLoad check sees it as gone.
                ThinkoPlayerAdView.this.destroyNewLoadingAd();
                if (ThinkoPlayerAdView.this.adData == null) {
                    // If the legacy path holds adData, the ad-end is left to it. Otherwise a "null
                    // response" finish ends the ad after 3000 ms, and any other message ends it at
                    // once.
                    if (msg.equals("null response")) {
                        ThinkoPlayerAdView.this.handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                ThinkoPlayerAdView.this.notifyAdEnd();
                            }
                        }, 3000L);
                    } else {
                        ThinkoPlayerAdView.this.notifyAdEnd();
                    }
                }
            }
        });
        // Both click routes, the plain view click here and the content-view click listener below,
        // report every cm URL and then, for a non-empty landingUrl, destroy the loading ad and
        // open the page.
        DraweeContentView imageView = new DraweeContentView(this.context);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] onClick");
                AdResponse response = ThinkoPlayerAdView.this.loadingController.getData();
                if (response != null) {
                    for (int i = 0; i < response.cmUrls.size(); ++i) {
                        SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] OnClick:" + response.cmUrls.get(i));
                        ThinkoPlayerAdView.this.reportAdUrl(response.cmUrls.get(i));
                    }
                    SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] landingType:" + response.landingType);
                    if (!TextUtils.isEmpty(response.landingUrl)) {
                        ThinkoPlayerAdView.this.destroyNewLoadingAd();
                        ThinkoPlayerAdView.this.openUrl(response.landingUrl, "native");
                    }
                }
            }
        });
        // After this, getContentView is expected to return the view that is added to the layout
        // below.
        this.loadingController.setContentView(imageView);
        this.loadingController.getContentView().setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] web onClick");
                AdResponse response = ThinkoPlayerAdView.this.loadingController.getData();
                if (response != null) {
                    for (int i = 0; i < response.cmUrls.size(); ++i) {
                        SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] OnClick:" + response.cmUrls.get(i));
                        ThinkoPlayerAdView.this.reportAdUrl(response.cmUrls.get(i));
                    }
                    SdkLog.info("ThinkoPlayerAdView", "[addNewLoadingAd] landingType:" + response.landingType);
                    if (!TextUtils.isEmpty(response.landingUrl)) {
                        ThinkoPlayerAdView.this.destroyNewLoadingAd();
                        ThinkoPlayerAdView.this.openUrl(response.landingUrl, "native");
                    }
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(this.loadingController.getContentView(), params);
        // A small countdown badge: 35 dp square, aligned to the top-right with 10 dp margins,
        // white 16 sp text on the translucent colour #7f000000. It stays hidden until
        // onReceiveMaterial.
        this.countdownView = new TextView(this.context);
        this.countdownView.setTextSize(16.0f);
        this.countdownView.setTextColor(Color.WHITE);
        this.countdownView.setBackgroundColor(Color.parseColor("#7f000000"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(NetUtils.dpToPx(this.context, 35.0f), NetUtils.dpToPx(this.context, 35.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.setMargins(0, NetUtils.dpToPx(this.context, 10.0f), NetUtils.dpToPx(this.context, 10.0f), 0);
        this.countdownView.setGravity(Gravity.CENTER);
        this.countdownView.setVisibility(View.GONE);
        // The badge is added inside the image view, so it is removed together with the loading
        // content view.
        imageView.addView(this.countdownView, lp);
        this.loadingController.load();
    }

    /**
     * Loads a centred floating ad on the shared CloseableAdController. Clicks are honoured only
     * after onReceiveMaterial sets preinsertReady, and every path ends in destroyPreinsertAd.
     */
    public void addNewPreinsertAd(String videoId) {
        SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd]");
        final CloseableAdController adController = CloseableAdController.getInstance(this.context);
        AdParams adParams = new AdParams();
        adParams.appKey = AdPlacementIds.appKey;
        adParams.adPlacementId = AdPlacementIds.floatAdPlacementId;
        adParams.adType = "float";
        adParams.videoId = videoId;
        adParams.html5 = true;
        adParams.gdt = true;
        // The listener is set after loadAd but before load(), so no callback is missed.
        adController.loadAd(adParams);
        adController.setAdListener(new AdListener() {

            @Override
            public void onReceiveData(Object data) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] onReceiveData");
            }

            @Override
            public void onReceiveMaterial(float aspectRatio) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] onReceiveMaterial");
                AdResponse response = adController.getData();
                if (response.pmUrls != null && response.pmUrls.size() > 0) {
                    for (int i = 0; i < response.pmUrls.size(); ++i) {
                        SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] onReceiveMaterial:" + response.pmUrls.get(i));
                        NetworkUtils.sendRequestWithoutTag(response.pmUrls.get(i), Request.Method.GET, null, null, null, false, null);
                    }
                }
                // Clicks are ignored until the material has arrived and the impression URLs have
                // been fired. destroyPreinsertAd clears the flag again.
                ThinkoPlayerAdView.this.preinsertReady = true;
                if (ThinkoPlayerAdView.this.preinsertListener != null) {
                    ThinkoPlayerAdView.this.preinsertListener.onEvent(new SimpleEvent(AD_SHOW));
                }
            }

            @Override
            public void onTick(int tickTime) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] onTick:" + tickTime);
            }

            @Override
            public void onFinish(String msg) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] onFinish:" + msg);
                // The controller is destroyed before AD_END reaches preinsertListener.
                ThinkoPlayerAdView.this.destroyPreinsertAd();
                if (ThinkoPlayerAdView.this.preinsertListener != null) {
                    ThinkoPlayerAdView.this.preinsertListener.onEvent(new SimpleEvent(AD_END));
                }
            }
        });
        this.initScreenSize();
        // Sized from the short side so both orientations match. Example: shortSide 1080 gives 972
        // x 810 px, centred in the parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(9 * this.shortSide / 10, 3 * this.shortSide / 4);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Every existing child is removed first, including the loading, overlay and banner views.
        this.removeAllViews();
        this.addView(adController.getContentView(), params);
        // load() starts before the click listeners are attached; preinsertReady keeps early clicks
        // from doing anything.
        adController.load();
        adController.getContentView().setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] web onClick");
                if (!ThinkoPlayerAdView.this.preinsertReady) {
                    return;
                }
                AdResponse response = adController.getData();
                if (response != null) {
                    // landingType 1 opens the landing URL as a "float" webpage, and 2 downloads it
                    // with a name guessed from the URL. Any other value skips both, but the click
                    // URLs are still reported.
                    if (response.landingType == 1) {
                        ThinkoPlayerAdView.this.openUrl(response.landingUrl, "float");
                    } else if (response.landingType == 2) {
                        ThinkoPlayerAdView.this.downloadApp(response.landingUrl, "", true);
                    }
                    if (response.cmUrls != null && response.cmUrls.size() > 0) {
                        for (int i = 0; i < response.cmUrls.size(); ++i) {
                            SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] OnClick:" + response.cmUrls.get(i));
                            NetworkUtils.sendRequestWithoutTag(response.cmUrls.get(i), Request.Method.GET, null, null, null, false, null);
                        }
                    }
                }
                // Any accepted click closes the ad, including a click where getData returned null.
                ThinkoPlayerAdView.this.destroyPreinsertAd();
            }
        });
        // Same handling as the listener above, attached through the standard View click API.
        adController.getContentView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] onClick");
                if (!ThinkoPlayerAdView.this.preinsertReady) {
                    return;
                }
                AdResponse response = adController.getData();
                if (response != null) {
                    if (response.landingType == 1) {
                        ThinkoPlayerAdView.this.openUrl(response.landingUrl, "float");
                    } else if (response.landingType == 2) {
                        ThinkoPlayerAdView.this.downloadApp(response.landingUrl, "", true);
                    }
                    if (response.cmUrls != null && response.cmUrls.size() > 0) {
                        for (int i = 0; i < response.cmUrls.size(); ++i) {
                            SdkLog.info("ThinkoPlayerAdView", "[addNewPreinsertAd] OnClick:" + response.cmUrls.get(i));
                            NetworkUtils.sendRequestWithoutTag(response.cmUrls.get(i), Request.Method.GET, null, null, null, false, null);
                        }
                    }
                }
                ThinkoPlayerAdView.this.destroyPreinsertAd();
            }
        });
    }

    /**
     * Loads a banner: mode 0 adds it to the given portrait container, mode 1 places it in this
     * layout near the bottom left. It also schedules the hide task that starts the show/hide cycle
     * for that mode.
     */
    public void addBannerAd(final ViewGroup container, String videoId, final int mode) {
        SdkLog.info("ThinkoPlayerAdView", "[addBannerAd]");
        // A null container with a live controller means re-show the hidden banner. The hide delay
        // here uses bannerPlayConfig.width seconds, even though it posts the landscape hide task.
        if (container == null && this.bannerController != null) {
            SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] show hidden ad");
            this.bannerController.getContentView().setVisibility(View.VISIBLE);
            // Config width is treated as seconds on screen. Example: width 10 posts the hide task
            // after 10000 ms.
            this.handler.postDelayed(this.hideLandscapeBannerTask, AdSdkManager.getInstance(this.context).bannerPlayConfig.width * 1000);
            return;
        }
        SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] init AdController");
        // Replaces any previous controller without destroying it. removeNewBannerAd is what
        // normally clears the old one first.
        this.bannerController = new BaseAdController(this.context);
        DraweeContentView imageView = new DraweeContentView(this.context);
        // Both click routes report the cm URLs, then route by landingType: 1 opens the URL as a
        // "banner" page, and 2 downloads it.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] onClick");
                if (ThinkoPlayerAdView.this.bannerController != null) {
                    AdResponse response = ThinkoPlayerAdView.this.bannerController.getData();
                    if (response != null) {
                        for (int i = 0; i < response.cmUrls.size(); ++i) {
                            NetworkUtils.sendRequestWithoutTag(response.cmUrls.get(i), Request.Method.GET, null, null, null, false, null);
                        }
                        SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] url:" + response.landingUrl);
                        SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] landingType:" + response.landingType);
                        if (response.landingType == 1) {
                            ThinkoPlayerAdView.this.openUrl(response.landingUrl, "banner");
                        } else if (response.landingType == 2) {
                            ThinkoPlayerAdView.this.downloadApp(response.landingUrl, "", true);
                        }
                    }
                }
            }
        });
        imageView.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] web onClick");
                if (ThinkoPlayerAdView.this.bannerController != null) {
                    AdResponse response = ThinkoPlayerAdView.this.bannerController.getData();
                    if (response != null) {
                        for (int i = 0; i < response.cmUrls.size(); ++i) {
                            NetworkUtils.sendRequestWithoutTag(response.cmUrls.get(i), Request.Method.GET, null, null, null, false, null);
                        }
                        SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] url:" + response.landingUrl);
                        SdkLog.info("ThinkoPlayerAdView", "[addBannerAd] landingType:" + response.landingType);
                        if (response.landingType == 1) {
                            ThinkoPlayerAdView.this.openUrl(response.landingUrl, "banner");
                        } else if (response.landingType == 2) {
                            ThinkoPlayerAdView.this.downloadApp(response.landingUrl, "", true);
                        }
                    }
                }
            }
        });
        // shortSide is refreshed here because both the placement below and the resize in
        // onReceiveMaterial depend on it.
        this.initScreenSize();
        AdParams adParams = new AdParams();
        adParams.appKey = AdPlacementIds.appKey;
        adParams.adType = "banner";
        adParams.videoId = videoId;
        adParams.html5 = false;
        adParams.gdt = true;
        // The show/hide tasks check this value, so a task left over from the other orientation
        // does nothing.
        this.bannerMode = mode;
        if (mode == 0) {
            if (this.portraitContainer == null) {
                // Only the first container and video id are remembered, so showPortraitBannerTask
                // keeps using them on later cycles.
                this.portraitContainer = container;
                this.portraitVideoId = videoId;
            }
            int childCount = container.getChildCount();
            SdkLog.debug("nj-ad", "ad child count:" + childCount);
            // With more than one child, the oldest child at index 0 is dropped before the new
            // banner is appended.
            if (childCount > 1) {
                container.removeViewAt(0);
            }
            container.addView(imageView);
            adParams.adPlacementId = AdPlacementIds.playBannerAdPlacementId;
            // The portrait banner stays for bannerPlayConfig.width seconds; after that
            // hidePortraitBannerTask removes it and schedules its return.
            this.handler.postDelayed(this.hidePortraitBannerTask, 1000 * AdSdkManager.getInstance(this.context).bannerPlayConfig.width);
        } else if (mode == 1) {
            // Initial landscape size before any material arrives. Example: shortSide 1080 gives
            // 810 x 135 px, with 20 dp left and 60 dp bottom margins.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(6 * this.shortSide / 8, this.shortSide / 8);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.setMargins(NetUtils.dpToPx(this.context, 20.0f), 0, 0, NetUtils.dpToPx(this.context, 60.0f));
            this.addView(imageView, params);
            adParams.adPlacementId = AdPlacementIds.bannerAdPlacementId;
            // Landscape uses bannerConfig, whereas portrait uses bannerPlayConfig.
            this.handler.postDelayed(this.hideLandscapeBannerTask, 1000 * AdSdkManager.getInstance(this.context).bannerConfig.width);
        }
        this.bannerController.setContentView(imageView);
        this.bannerController.loadAd(adParams);
        this.bannerController.setAdListener(new EmptyAdListener<AdResponse>() {

            @Override
            public void onReceiveMaterial(float aspectRatio) {
                SdkLog.debug("ThinkoPlayerAdView", "[banner onReceiveMaterial]");
                if (ThinkoPlayerAdView.this.bannerController != null) {
                    // Resizes the live layout params once the aspect ratio is known. The width
                    // starts as MATCH_PARENT and is overwritten in mode 1.
                    ViewGroup.LayoutParams params = ThinkoPlayerAdView.this.bannerController.getContentView().getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (mode == 0) {
                        // Portrait height is shortSide / 6.4. Example: 1080 gives 168 px, and the
                        // container is then made visible.
                        params.height = (int)(ThinkoPlayerAdView.this.shortSide / 6.4f);
                        container.setVisibility(View.VISIBLE);
                    } else if (mode == 1) {
                        // Wide material (ratio above 3) keeps 3/4 of the short side, and narrower
                        // material gets 1/3. Example with shortSide 1080: ratio 4 gives 810 x 202,
                        // ratio 2 gives 360 x 180.
                        if (aspectRatio > 3.0) {
                            params.width = 6 * ThinkoPlayerAdView.this.shortSide / 8;
                            params.height = (int)(params.width / aspectRatio);
                        } else {
                            params.width = ThinkoPlayerAdView.this.shortSide / 3;
                            params.height = (int)(params.width / aspectRatio);
                        }
                    }
                    ThinkoPlayerAdView.this.bannerController.getContentView().setLayoutParams(params);
                    AdResponse response = ThinkoPlayerAdView.this.bannerController.getData();
                    SdkLog.debug("ThinkoPlayerAdView", "[banner onReceiveMaterial] landingType:" + (response != null ? response.landingType : -1));
                    // Impression URLs are fired only after the banner has been sized. A null
                    // response skips them.
                    if (response != null && response.pmUrls.size() > 0) {
                        for (int i = 0; i < response.pmUrls.size(); ++i) {
                            SdkLog.debug("ThinkoPlayerAdView", "[banner onReceiveMaterial] url:" + response.pmUrls.get(i));
                            NetworkUtils.sendRequestWithoutTag(response.pmUrls.get(i), Request.Method.GET, null, null, null, false, null);
                        }
                    }
                }
            }
        });
        this.bannerController.load();
    }

    /**
     * Switching the mode makes pending tasks of the other orientation return early, and
     * removeNewBannerAd cancels only the tasks of the mode set here.
     */
    public void setBannerMode(int mode) {
        this.bannerMode = mode;
    }

    /**
     * Config height is treated as the gap in seconds before the landscape banner comes back.
     */
    private void scheduleShowLandscapeBanner() {
        this.handler.postDelayed(this.showLandscapeBannerTask, 1000 * AdSdkManager.getInstance(this.context).bannerConfig.height);
    }

    Runnable showLandscapeBannerTask = new Runnable() {

        @Override
        public void run() {
            // Ignored in portrait mode. That also keeps addBannerAd from receiving a null
            // container with mode 0, which it would dereference.
            if (ThinkoPlayerAdView.this.bannerMode == 0) {
                return;
            }
            SdkLog.debug("ThinkoPlayerAdView", "[banner mRunnableShowLandscapeBannerAd]");
            // removeNewBannerAd has already nulled bannerController, so this does not take the
            // re-show branch. It builds a new landscape banner, and that banner schedules the next
            // hide.
            ThinkoPlayerAdView.this.addBannerAd(null, ThinkoPlayerAdView.this.videoInfo.videoId, ThinkoPlayerAdView.this.bannerMode);
        }
    };
    Runnable hideLandscapeBannerTask = new Runnable() {

        @Override
        public void run() {
            if (ThinkoPlayerAdView.this.bannerMode == 0) {
                return;
            }
            SdkLog.debug("ThinkoPlayerAdView", "[banner mRunnableHideLandscapeBannerAd]");
            // Removes the banner and then schedules its return, closing the landscape cycle: hide,
            // wait bannerConfig.height seconds, show, wait bannerConfig.width seconds, hide.
            ThinkoPlayerAdView.this.removeNewBannerAd();
            ThinkoPlayerAdView.this.scheduleShowLandscapeBanner();
        }
    };
    private Handler handler;
    /**
     * Read once when the class loads, so it gates every debug log in this class.
     */
    private static final boolean debug = EnvConfig.debug;
    private Context context;
    private ExternalAdResponse adResponse;
    public boolean adPlaying = false;
    /**
     * Event codes sent through SimpleEvent to the listeners. AD_END and AD_SHOW also go to
     * preinsertListener for the pre-insert ad.
     */
    public static final int AD_END = 17;
    public static final int AD_SHOW = 18;
    public static final int AD_VIDEO_PLAY = 19;
    public static final int AD_VIDEO_PAUSE = 20;
    public static final int WEBVIEW_SHOW = 21;
    /**
     * Set by either pre-video path and read by the overlay and its click handler. It is not
     * cleared by release.
     */
    private FullscreenAd ownVideoAd;
    private BaseAdController loadingController;
    private LoadingAdView loadingAdView;
    private VideoAdOverlayView overlayView;
    /**
     * Non-null means the legacy loading path has won. The controller path checks it before showing
     * or ending anything.
     */
    private AdData adData;
    private TextView countdownView;
    private EventBusListener eventListener;
    private EventBusListener preinsertListener;
    /**
     * While non-null, onAdHidden holds back AD_END until closeWebpage removes the page.
     */
    public HorizontalWebpage webpage;
    private int shortSide;
    private int longSide;
    private ImageView coverImage;
    private boolean coverVisible = false;
    /**
     * Set by notifyWebpageShow and cleared by release; it suppresses repeated exposure reports in
     * showPreVideoAd.
     */
    private boolean webpageShown = false;
    /**
     * Relative directory names passed to AppDownloadManager, one for APKs and one for ad videos.
     */
    private final String thirdAppDir = "ThinkoSdk/thirdapp";
    private final String videoDir = "ThinkoSdk/video";
    public PreinsertAdView preinsertAdView;
    private boolean preinsertReady = false;
    private BannerAdView bannerAdView;
    private BaseAdController bannerController;
    private ViewGroup portraitContainer;
    private String portraitVideoId;
    /**
     * 0 is portrait and 1 is landscape, as used by addBannerAd and the four banner tasks.
     */
    private int bannerMode = 0;
    Runnable hidePortraitBannerTask = new Runnable() {

        @Override
        public void run() {
            // Ignored in landscape mode. Otherwise it removes the portrait banner and schedules
            // its return after bannerPlayConfig.height seconds.
            if (ThinkoPlayerAdView.this.bannerMode == 1) {
                return;
            }
            SdkLog.debug("ThinkoPlayerAdView", "[banner mRunnableHidePortraitBannerAd]");
            ThinkoPlayerAdView.this.removeNewBannerAd();
            ThinkoPlayerAdView.this.schedulePortraitBanner();
        }
    };
    Runnable showPortraitBannerTask = new Runnable() {

        @Override
        public void run() {
            if (ThinkoPlayerAdView.this.bannerMode == 1) {
                return;
            }
            SdkLog.debug("ThinkoPlayerAdView", "[banner mRunnableShowPortraitBannerAd]");
            // Does nothing until a portrait container has been remembered by a first addBannerAd
            // call in mode 0.
            if (ThinkoPlayerAdView.this.portraitContainer != null) {
                ThinkoPlayerAdView.this.addBannerAd(ThinkoPlayerAdView.this.portraitContainer, ThinkoPlayerAdView.this.portraitVideoId, ThinkoPlayerAdView.this.bannerMode);
            }
        }
    };

    /**
     * Pairs with hidePortraitBannerTask, so the portrait banner alternates between
     * bannerPlayConfig.width seconds shown and bannerPlayConfig.height seconds hidden.
     */
    private void schedulePortraitBanner() {
        SdkLog.debug("ThinkoPlayerAdView", "[showPortraitBannerAd]");
        this.handler.postDelayed(this.showPortraitBannerTask, 1000 * AdSdkManager.getInstance(this.context).bannerPlayConfig.height);
    }

}
