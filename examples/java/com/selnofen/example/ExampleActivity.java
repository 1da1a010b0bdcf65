/*
 * Builds a screen whose only view is an empty banner container, then starts four SDK jobs: setup,
 * the channel list, a banner ad and a video URL request. Each result arrives later through a
 * callback and is stored in a public field, so the fields are null until their callback runs.
 * ThinkoEnvironment.setUp comes before all the other SDK calls, and onDestroy undoes the ad and
 * the environment in reverse order.
 */
package com.selnofen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selnofen.AdSdkManager;
import com.selnofen.ChannelUrls;
import com.selnofen.EnvConfig;
import com.selnofen.event.SimpleEvent;
import com.selnofen.sdk.abs.event.EventBusListener;
import com.selnofen.sdk.player.SelnoFenAd;
import com.selnofen.sdk.player.ThinkoEnvironment;
import com.selnofen.types.DChannel;

import java.util.ArrayList;

/**
 * A small app screen using the SDK the way an app does: set it up, list the channels with their EPG,
 * show the banner ad and ask for a channel's video URLs. What comes back is kept in the fields.
 */
public class ExampleActivity extends Activity {

    /**
     * Public so that a test driving this activity can read the results directly; each of these
     * three fields stays null until its callback fires.
     */
    public FrameLayout bannerContainer;
    public ArrayList<DChannel> channels;
    public ChannelUrls videoUrls;
    private SelnoFenAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        bannerContainer = new FrameLayout(this);
        root.addView(bannerContainer);
        setContentView(root);

        // The environment is set up and switched to the test setting before any request is made,
        // so the channel, ad and URL requests below all run under it.
        ThinkoEnvironment.setUp(this);
        EnvConfig.setEnvironment(EnvConfig.ENVIRONMENT_TEST);

        ThinkoEnvironment.getChannelList(new ThinkoEnvironment.OnGetChannelsListener() {
            @Override
            public void getChannelList(ArrayList<DChannel> list) {
                // Only assigns the list, so channels stays null until the SDK calls back and is
                // replaced wholesale if it calls again.
                channels = list;
            }
        });

        ad = new SelnoFenAd(this);
        ad.addBannerAd(bannerContainer, "101");

        AdSdkManager manager = AdSdkManager.getInstance(getApplicationContext());
        manager.setEventListener(new EventBusListener() {
            @Override
            public void onEvent(SimpleEvent event) {
                // Only events whose mType equals 1048577 are taken, and their mObj is cast to
                // ChannelUrls; every other event is ignored.
                if (event.mType == 1048577) {
                    videoUrls = (ChannelUrls) event.mObj;
                }
            }
        });
        manager.loadVideoUrl("101", 0);
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the environment is torn down, and both happen before
        // super.onDestroy.
        ad.release();
        ThinkoEnvironment.tearDown();
        super.onDestroy();
    }
}
