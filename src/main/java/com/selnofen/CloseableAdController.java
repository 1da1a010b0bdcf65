/*
 * Lazily created, shared controller that owns its own DraweeContentView. It forces a 30-second
 * display time on every response and adds a close button once material is ready. A click on that
 * button goes through onFinish, which cancels the countdown and tells the external listener.
 * destroy empties the view and clears the shared instance, so the next getInstance builds a new
 * controller.
 */
package com.selnofen;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnofen.adkit.DraweeContentView;

public class CloseableAdController extends BaseAdController{


    private static CloseableAdController instance;

    private Context context;
    /**
     * 关闭广告的按钮
     */
    protected TextView closeButton;
    private DraweeContentView draweeContentView;

    /**
     * Double-checked creation: while an instance exists, the context passed on later calls is
     * ignored.
     */
    public static CloseableAdController getInstance(Context context){

        if(instance == null){
            synchronized (CloseableAdController.class){
                if(instance == null){
                    instance = new CloseableAdController(context);
                }
            }
        }


        return instance;
    }

    private CloseableAdController(Context context) {
        super(context);
        this.context = context;

        initContentView();
    }



    private void initContentView() {
        draweeContentView = new DraweeContentView(context);
        setContentView(draweeContentView);
    }

    /**
     * A 25x25 dp cross button at the top-right corner; the negative top padding lifts the glyph by
     * 5 dp.
     */
    private void addCloseButton() {
        closeButton = new TextView(context);
        closeButton.setText("\u00D7");
        closeButton.setBackgroundColor(Color.argb(120, 0, 0, 0));
        closeButton.setTextColor(0xffE5E5E5);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextSize(20);
        int padding = NetUtils.dpToPx(context, 5);
        closeButton.setPadding(0, -padding, 0, 0);

        RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(NetUtils.dpToPx(context, 25), NetUtils.dpToPx(context, 25));
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        draweeContentView.addView(closeButton,closeLayout);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish("close ad");
            }
        });
    }




    /**
     * Replaces the parent's handling, so the external listener is not told of the data; showTime
     * is set to 30 whatever the response held, so the countdown runs 30 seconds.
     */
    @Override
    public void onReceiveData(AdResponse bindAdResponse) {

        this.adResponse = bindAdResponse;

        adResponse.showTime = 30;  //默认广告展示时间为30s

        if (!TextUtils.isEmpty(bindAdResponse.htmlSnippet)) {
            draweeContentView.loadHtml(bindAdResponse.htmlSnippet);
        }else if (bindAdResponse.materialUrls.size() > 0 && draweeContentView != null) {
            draweeContentView.loadMaterial(bindAdResponse.materialUrls.get(0));
        }
    }


    @Override
    public void onReceiveMaterial(float aspectRatio) {
        super.onReceiveMaterial(aspectRatio);
        // Runs after the parent step, so the button is added after any logo, and each call adds
        // another button.
        addCloseButton();
    }


    @Override
    public void destroy() {
        super.destroy();
        draweeContentView.removeAllViews();
        instance = null;
    }
}
