/*
 * Drives one ad from response to display. Each JSON reply is parsed into an AdResponse, and
 * onReceiveData loads its HTML snippet or first material URL into the content view. When the view
 * reports the material is ready, onReceiveMaterial may add a "gdt" logo and starts a
 * once-per-second countdown of showTime seconds, whose ticks and finish go to the external
 * listener. setContentView must run before data arrives, and onReceiveData before
 * onReceiveMaterial, since each relies on state the earlier call stores. destroy and onFinish both
 * cancel the countdown.
 */
package com.selnofen;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selnofen.adkit.AdContentView;
import com.selnofen.resource.DResources;

public class BaseAdController extends AdController<AdResponse> {

    protected AdContentView contentView;

    private AdCountdownTimer countdownTimer;

    /**
     * The parser is installed during construction, so replies are parsed as AdResponse from the
     * start; contentView stays null until setContentView is called.
     */
    public BaseAdController(Context context) {
        super(context);

        SdkLog.info("BaseAdController-dev", "[BaseAdController]");

        initController(context);
    }

    private void initController(Context context) {
        this.hostContext = context;
        SdkLog.info("BaseAdController-dev", "[init] mContentView=>" + contentView);

        setResponseParser(new ResponseParser<AdResponse>() {

            @Override
            public AdResponse parse(String jsonText) {
                return AdResponse.parse(jsonText);
            }
        });
    }

    public AdContentView getContentView() {
        return contentView;
    }

    /**
     * Registers this controller as the view's listener so the view can report back to it; a null
     * view throws at that call.
     */
    public void setContentView(AdContentView contentView) {
        this.contentView = contentView;

        SdkLog.info("BaseAdController-dev", "[setContentView] mContentView=>" + this.contentView);

        this.contentView.setAdControllerListener(this);
    }



    @Override
    public void onReceiveData(AdResponse bindAdResponse) {
        SdkLog.debug("BaseAdController-dev", "[onReceiveData] thread name : " + Thread.currentThread().getName());
        // The external listener sees the response before it is stored or rendered.
        if (externalControllerListener != null) {
            externalControllerListener.onReceiveData(bindAdResponse);
        }
        this.adResponse = bindAdResponse;
        // An HTML snippet wins over material URLs, and only the first material URL is used;
        // contentView must already be set whenever a snippet is present.
        if (!TextUtils.isEmpty(bindAdResponse.htmlSnippet)) {
            contentView.loadHtml(bindAdResponse.htmlSnippet);
        }else if (bindAdResponse.materialUrls.size() > 0 && contentView != null) {
            contentView.loadMaterial(bindAdResponse.materialUrls.get(0));
        }
    }

    @Override
    public void onReceiveMaterial(float aspectRatio) {
        SdkLog.error("BaseAdController-dev", "[onReceiveMaterial] mExternalControllerListener=>" + externalControllerListener);

        if (externalControllerListener != null) {
            externalControllerListener.onReceiveMaterial(aspectRatio);
        }
        // Reads the adResponse stored by onReceiveData, so that call must come first.
        SdkLog.info("BaseAdController-dev","adxFlag:"+adResponse.adxFlag);

        // The logo is added only when adxFlag equals "gdt" exactly; the isEmpty test keeps a null
        // flag from reaching equals.
        if(!TextUtils.isEmpty(adResponse.adxFlag) && adResponse.adxFlag.equals("gdt")){
            addGdtLogo();
        }

        SdkLog.info("BaseAdController-dev", "[onReceiveMaterial] duration=>" + adResponse.showTime);
        // showTime is in seconds. For example, 5 becomes 5000 ms, giving ticks of 5, 4, 3, 2 and 1
        // a second apart and then a finish; zero or less starts no timer.
        if (adResponse.showTime > 0) {
            countdownTimer = new AdCountdownTimer(adResponse.showTime * 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division to whole seconds, e.g. 3000 ms gives 3.
                    int seconds = (int) (millisUntilFinished / 1000);
                    SdkLog.info("BaseAdController-dev", "[onTick] secondsUntilFinished=>" + seconds);
                    if (externalControllerListener != null) {
                        externalControllerListener.onTick(seconds);
                    }
                }

                @Override
                public void onFinish() {
                    SdkLog.info("BaseAdController-dev", "[onFinish]");
                    if (externalControllerListener != null) {
                        externalControllerListener.onFinish("countdown timer finish");
                    }
                }

            }.start();
        }
    }

    @Override
    public void destroy() {
        // Cancelling after the parent cleanup drops any pending tick, so no tick or finish
        // callback fires after destroy.
        super.destroy();

        SdkLog.error("BaseAdController-dev", "destroy");

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Handles a finish that does not come from the timer, such as a close. Cancelling first stops
     * the timer from reporting a second finish later.
     */
    @Override
    public void onFinish(String description) {
        SdkLog.error("BaseAdController-dev", "[onFinish] description=>" + description);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (externalControllerListener != null) {
            externalControllerListener.onFinish(description);
        }
    }

    /**
     * Pins a 20x16 dp logo to the bottom-right of the content view and raises it above the ad;
     * hostContext and contentView must be set.
     */
    public void addGdtLogo(){
        SdkLog.info("BaseAdController-dev","add gdt logo");
        ImageView gdtLogo = new ImageView(hostContext);
        gdtLogo.setImageDrawable(DResources.getDrawable("gdt_logo.png"));
        RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(NetUtils.dpToPx(hostContext, 20), NetUtils.dpToPx(hostContext, 16));
        logoLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        logoLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        contentView.addView(gdtLogo,logoLayout);
        gdtLogo.bringToFront();
    }

}
