/*
 * Renders ad material into lazily added children: loadMaterial fetches a bitmap through the shared
 * Volley image loader into an ImageView, and loadHtml writes the snippet into a JavaScript-enabled
 * WebView. Each path reports an aspect ratio to the controller once shown, and an image failure
 * ends the ad with onFinish. The WebView swallows every touch and turns each finger lift into a
 * click on this view.
 */
package com.selnofen.adkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.selnofen.ImageLoader;
import com.selnofen.SdkLog;
import com.selnofen.VolleyManager;
import com.selnofen.volley.VolleyError;

/**
 * Shows image material in an ImageView child and an HTML snippet in a WebView child; both report
 * onReceiveMaterial(width / height) once shown.
 */
public class DraweeContentView extends AdContentView {

    private static final String TAG = "DraweeContentView";

    private ImageView imageView;

    private WebView webView;

    public DraweeContentView(Context context) {
        super(context);
    }

    @Override
    public void loadMaterial(String url) {
        SdkLog.info(TAG, "[loadMaterial] url=>" + url);
        // Each child is created once and reused by later loads, both filling this layout.
        if (imageView == null) {
            imageView = new ImageView(getContext());
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        VolleyManager.getImageLoader().get(url, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // An immediate response without a bitmap only means the image is on its way.
                if (bitmap == null) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
                if (adControllerListener != null) {
                    // The ratio is width over height: a 640x360 bitmap reports about 1.78.
                    adControllerListener.onReceiveMaterial(bitmap.getWidth() / (float) bitmap.getHeight());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLog.error(TAG, "[loadMaterial] error=>" + error);
                if (adControllerListener != null) {
                    // A failed download ends the ad instead of leaving an empty view.
                    adControllerListener.onFinish("material error");
                }
            }
        });
    }

    @Override
    public void loadHtml(String html) {
        SdkLog.info(TAG, "[loadHtml] html=>" + html);
        if (webView == null) {
            webView = new WebView(getContext());
            // Scripts run so snippets that build their content in JavaScript still render.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (adControllerListener != null) {
                        // HTML has no intrinsic size, so the ratio comes from this view: 720x405
                        // reports about 1.78.
                        adControllerListener.onReceiveMaterial(getWidth() / (float) getHeight());
                    }
                }
            });
            // A tap anywhere on the snippet is a click on the ad.
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                        clickListener.onClick(DraweeContentView.this);
                    }
                    // Returning true consumes every event, so the page itself never scrolls or
                    // follows its own links.
                    return true;
                }
            });
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // With a null base URL the snippet loads as about:blank.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
