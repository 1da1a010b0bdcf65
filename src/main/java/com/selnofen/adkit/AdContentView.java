/*
 * Base container for ad material: the owner sets a controller listener and an optional click
 * listener, then calls loadMaterial or loadHtml, and subclasses render and report back through the
 * stored listeners.
 */
package com.selnofen.adkit;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnofen.AdControllerListener;

/**
 * View that shows an ad's material (an image URL or an HTML snippet) and reports to its
 * controller when the material is shown or fails.
 */
public abstract class AdContentView extends RelativeLayout {

    /**
     * May stay null; subclasses check it before reporting.
     */
    protected AdControllerListener<?> adControllerListener;

    /**
     * Gets the clicks on HTML material, which the web view would otherwise keep.
     */
    protected View.OnClickListener clickListener;

    public AdContentView(Context context) {
        super(context);
    }

    public void setAdControllerListener(AdControllerListener<?> listener) {
        this.adControllerListener = listener;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public abstract void loadHtml(String html);

    public abstract void loadMaterial(String url);
}
