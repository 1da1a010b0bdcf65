/*
 * Draws the controls laid over a fullscreen video ad: a countdown, a mute button that follows the
 * music stream volume, a skip button and a details button. loadData takes the ad, starts a
 * one-second countdown when the ad has a duration, shows skip and details according to the ad's
 * fields, and chooses whether clicks come from the details button or the whole overlay. Clicks
 * pass through one forwarder to the listener from setClickListener, which tells controls apart by
 * their integer tags. When the countdown ends the event listener gets an AD_END event; cancelTimer
 * and resumeTimer pause and continue it from the last tick. A volume broadcast receiver lives
 * while the view is attached.
 */
package com.selnofen.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnofen.EnvConfig;
import com.selnofen.FullscreenAd;
import com.selnofen.NetUtils;
import com.selnofen.event.SimpleEvent;
import com.selnofen.resource.DResources;
import com.selnofen.sdk.abs.event.EventBusListener;

/*
 * Responsible for display of overlaid Ad UI such as countdown timer, buttons
 * and clickable advertiser links
 */
class VideoAdOverlayView extends RelativeLayout {
    protected static final String TAG        = VideoAdOverlayView.class.getSimpleName();
    private static final   boolean DEBUG     = EnvConfig.debug;
    /**
     * Integer values set as view tags; the external click listener receives the clicked view and
     * can read them with getTag to know which control fired.
     */
    public static final  int   ON_CLICK_CLOSE      = 0x64;
    public static final  int   ON_CLICK_MUTE       = 0x65;
    public static final  int   ON_CLICK_SKIP       = 0x66;
    public static final  int   ON_CLICK_DETAILS    = 0x67;
    public static final  int   ON_CLICK_FULLSCREEN = 0x68;
    private              Context context;
    private              TextView  countdownText;
    private              ImageView closeButton;
    private              ImageView muteButton;
    private              TextView  skipButton;
    private              TextView  detailsButton;
    private CountDownTimer  timer;
    /**
     * Milliseconds left at the last tick; stays 0 until the first tick, and keeps its value after
     * cancelTimer so resumeTimer can continue from it.
     */
    private long            remainingMillis = 0;
    private AudioManager    audioManager;
    private VolumeReceiver  volumeReceiver;
    private FullscreenAd ad;
    private EventBusListener eventListener;

    class VolumeReceiver extends BroadcastReceiver {
        private VolumeReceiver() {}

        @Override public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (DEBUG) Log.i(TAG, "[VolumeReceiver.onReceive] currVolume:" + currVolume);

                // Volume 0 marks mute as selected and any positive volume clears it, so the icon
                // follows volume changes made outside this view.
                if (currVolume == 0) {
                    muteButton.setSelected(true);
                } else if (currVolume > 0) {
                    muteButton.setSelected(false);
                }
            }
        }
    }

    public VideoAdOverlayView(Context context) {
        super(context);
        initViews();
    }

    public VideoAdOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        if (DEBUG) Log.i(TAG, "[init]");
        context = getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Countdown Timer
        countdownText = new TextView(context);
        countdownText.setTextSize(16);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setBackgroundColor(Color.parseColor("#7f000000"));
        // A 35dp square at the top right with 10dp top and right margins.
        LayoutParams countdownTextParam = new LayoutParams(NetUtils.dpToPx(context, 35),
                                                           NetUtils.dpToPx(context, 35));
        countdownTextParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        countdownTextParam.setMargins(0, NetUtils.dpToPx(context, 10), NetUtils.dpToPx(context, 10),
                                      0);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setVisibility(GONE);
        addView(countdownText, countdownTextParam);

        // Mute
        muteButton = new ImageView(context);
        Drawable muteIcon = DResources.getDrawable("mute.png");
        muteButton.setImageDrawable(muteIcon);
        muteButton.setTag(ON_CLICK_MUTE);
        muteButton.setOnClickListener(clickForwarder);
        LayoutParams muteParams = new LayoutParams(NetUtils.dpToPx(context, 35),
                                                   NetUtils.dpToPx(context, 35));
        muteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The 50dp right margin places mute just left of the countdown; skip below uses the same
        // rules and margin, so the two share that spot.
        muteParams.setMargins(0, NetUtils.dpToPx(context, 10), NetUtils.dpToPx(context, 50), 0);
        addView(muteButton, muteParams);
        muteButton.setVisibility(GONE);

        // Skip
        skipButton = new TextView(context);
        String packageName = context.getPackageName();
        // The skip label depends on the host app's package name; the same check in loadData also
        // shows skip at once for that package.
        if(!TextUtils.isEmpty(packageName) && packageName.equals("dopool.player")){
            skipButton.setText("去广告");
        }else{
            skipButton.setText("点击跳过");
        }
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextSize(14);
        skipButton.setTextColor(Color.parseColor("#e5e5e5"));
        skipButton.setBackgroundColor(Color.parseColor("#7f000000"));
        skipButton.setTag(ON_CLICK_SKIP);
        skipButton.setOnClickListener(clickForwarder);
        skipButton.setVisibility(GONE);
        LayoutParams skipButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                NetUtils.dpToPx(context, 35));
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        skipButtonParams.setMargins(0, NetUtils.dpToPx(context, 10), NetUtils.dpToPx(context, 50),
                0);
        addView(skipButton,skipButtonParams);

        // Ad Details
        detailsButton = new TextView(context);
        detailsButton.setText("了解详情>");
        detailsButton.setGravity(Gravity.CENTER);
        detailsButton.setTextSize(14);
        detailsButton.setTextColor(Color.parseColor("#e5e5e5"));
        detailsButton.setBackgroundColor(Color.parseColor("#7f000000"));
        detailsButton.setTag(ON_CLICK_DETAILS);
        // Hidden until loadData finds a click location; it gets a click listener only in loadData.
        detailsButton.setVisibility(GONE);
        LayoutParams detailsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                NetUtils.dpToPx(context, 35));
        detailsParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        detailsParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        detailsParams.setMargins(0, 0, NetUtils.dpToPx(context, 10), NetUtils.dpToPx(context, 10));
        addView(detailsButton, detailsParams);

        // Tags the overlay itself, so when loadData makes the whole overlay clickable the
        // forwarded view carries ON_CLICK_FULLSCREEN.
        setTag(ON_CLICK_FULLSCREEN);
    }

    public void setEventListener(EventBusListener listener) {
        this.eventListener = listener;
    }

    /**
     * Shared by the startTimer and resumeTimer timers and not reset on cancel or resume, so a
     * resumed countdown continues the same count.
     */
    private int tickCount = 0;

    private void startTimer(int videoAdDuration) {
        countdownText.setText(String.valueOf(videoAdDuration));
        // Ticks every 1000 ms and shows whole seconds by truncation: 14999 ms left reads 14. For a
        // duration of 15 the label starts at 15.
        timer = new CountDownTimer(videoAdDuration * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (DEBUG) Log.i(TAG, "[startTimer.onTick] millisUntilFinished: " + millisUntilFinished);
                remainingMillis = millisUntilFinished;
                String secondsRemaining = String.valueOf(millisUntilFinished / 1000);
                if (DEBUG) Log.i(TAG, "[startTimer.onTick] secondsRemaining: " + secondsRemaining);
                countdownText.setText(secondsRemaining);
                // Post-increment makes this pass when tickCount was 5, i.e. on the sixth tick,
                // then the count restarts; with ad.close above 0, skip is shown then and again
                // every sixth tick after.
                if (tickCount++ > 4) {
                    if (DEBUG) Log.i(TAG,"[startTimer ] mAd.closeMode: " + ad.close);
                    if (ad.close > 0) {
                        skipButton.setVisibility(VISIBLE);
                    }
                    tickCount = 0;
                }
            }

            public void onFinish() {
                if (DEBUG) Log.i(TAG, "[startTimer.onFinish]");
                eventListener.onEvent(new SimpleEvent(ThinkoPlayerAdView.AD_END));
            }
        }.start();
    }

    public void cancelTimer() {
        // remainingMillis is left as it is, which is what resumeTimer starts from.
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Does nothing when remainingMillis is 0, i.e. before any tick has been recorded. Its onFinish,
     * like the one of the timer loadData starts, sends an event to eventListener, so
     * setEventListener must be called first.
     */
    public void resumeTimer() {
        if (remainingMillis != 0){
            // The new timer runs only the time left at the last tick, e.g. 7400 ms of a 15 s ad,
            // with the same tick handling as startTimer.
            timer = new CountDownTimer(remainingMillis, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (DEBUG) Log.i(TAG, "[resumeTimer.onTick] millisUntilFinished: " + millisUntilFinished);
                    remainingMillis = millisUntilFinished;
                    String secondsRemaining = String.valueOf(millisUntilFinished / 1000);
                    if (DEBUG) Log.i(TAG, "[resumeTimer.onTick] secondsRemaining: " + secondsRemaining);
                    countdownText.setText(secondsRemaining);

                    if (tickCount++ > 4) {
                        if (ad.close > 0) {
                            skipButton.setVisibility(VISIBLE);
                        }
                        tickCount = 0;
                    }
                }

                public void onFinish() {
                    if (DEBUG) Log.i(TAG, "[resumeTimer.onFinish]");
                    eventListener.onEvent(new SimpleEvent(ThinkoPlayerAdView.AD_END));
                }
            }.start();
        }
    }

    /**
     * One listener shared by all controls; it reads externalClickListener at click time, so
     * setClickListener may come before or after loadData, and clicks are dropped while it is null.
     */
    private View.OnClickListener clickForwarder = new View.OnClickListener() {
        @Override public void onClick(final View v) {
            if (externalClickListener != null) {
                externalClickListener.onClick(v);
            }
        }
    };

    private View.OnClickListener externalClickListener;

    public void setClickListener(View.OnClickListener clickListener) {
        externalClickListener = clickListener;
    }

    public void hideCloseButton(boolean isHide) {
        if (closeButton == null) {
            return;
        }
        if (isHide) {
            closeButton.setVisibility(GONE);
        }
    }

    public void loadData(FullscreenAd ad) {
        this.ad = ad;
        if (DEBUG) Log.i(TAG, "[loadData] ad.video_ad_duration:" + ad.videoAdDuration);

        // A duration of 0 or less shows no countdown and starts no timer, so this view then sends
        // no AD_END.
        if (ad.videoAdDuration > 0) {
            countdownText.setVisibility(VISIBLE);
            startTimer(ad.videoAdDuration);
            String packageName = context.getPackageName();
            if(!TextUtils.isEmpty(packageName) && packageName.equals("dopool.player")){
                skipButton.setVisibility(VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(ad.hitDesc)) {
            // A non-empty hitDesc replaces the default details text, with a space and a fullwidth
            // arrow appended.
            String hitDesc = new StringBuilder(ad.hitDesc).append(" ＞").toString();
            detailsButton.setText(hitDesc);
        }

        if (DEBUG) Log.i(TAG, "[loadData] ad.clickUrl:" + ad.location);

        if (!TextUtils.isEmpty(ad.location)) {
            detailsButton.setVisibility(VISIBLE);
        }

        // A value of 0 limits clicks to the details button; any other value makes the whole
        // overlay clickable, forwarding it with its ON_CLICK_FULLSCREEN tag.
        if (ad.fullscreenClick == 0) {
            detailsButton.setOnClickListener(clickForwarder);
        } else {
            setOnClickListener(clickForwarder);
        }
    }

    @Override protected void onAttachedToWindow() {
        if (DEBUG) Log.i(TAG, "[onAttachedToWindow]");

        super.onAttachedToWindow();
        // A new receiver is made on each attach and unregistered on detach, so attach and detach
        // must alternate.
        volumeReceiver = new VolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeReceiver, filter);
    }

    @Override protected void onDetachedFromWindow() {
        if (DEBUG) Log.i(TAG, "[onDetachedFromWindow]");

        super.onDetachedFromWindow();
        context.unregisterReceiver(volumeReceiver);
    }

}
