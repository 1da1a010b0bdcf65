/*
 * RelativeLayout that shows an image fetched through ImageLoader as its background and ties the
 * request to the view's life cycle. setImageUrl stores the URL and loader and tries a load.
 * onLayout tries again once the view has a size, and onDetachedFromWindow cancels the request. The
 * imageContainer field remembers the current request: repeated calls for the same URL do nothing,
 * while a new URL cancels the old request and resets the background first. Default and error
 * resource IDs are read when needed, and 0 means none.
 */
package com.selnofen.volley.toolbox;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selnofen.ImageLoader;
import com.selnofen.volley.VolleyError;

/**
 * Handles fetching an image from a URL as the layout's background as well as the
 * life-cycle of the associated request.
 */
public class NetworkLayout extends RelativeLayout{
    /**
     * The URL of the network image to load
     */
    private String imageUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int defaultImageResId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    private int errorImageResId;

    /**
     * Local copy of the ImageLoader.
     */
    private ImageLoader imageLoader;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageLoader.ImageContainer imageContainer;

    public NetworkLayout(Context context) {
        this(context, null);
    }

    public NetworkLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the URL of the image that should be loaded as this view's background.
     *
     * NOTE: If applicable, {@link NetworkLayout#setDefaultImageResId(int)} and
     * {@link NetworkLayout#setErrorImageResId(int)} should be called prior to calling
     * this function.
     *
     * @param url The URL that should be loaded into this view.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        imageUrl = url;
        // loadImage calls get on this loader whenever the URL is non-empty and the view is sized
        // or wraps its content, so the loader must not be null in that case.
        this.imageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImage(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImage(boolean isInLayoutPass) {
        // Both are 0 before the first layout. The early return below then defers the load until
        // onLayout calls this again with a real size.
        int width = getWidth();
        int height = getHeight();

        // Without layout params the view is treated as wrap-content in both directions.
        boolean isFullyWrapContent = true;
        // Only both dimensions being WRAP_CONTENT counts. If one side is fixed, the view still
        // waits for a non-zero size.
        if(null != getLayoutParams()){
            isFullyWrapContent = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Hold off while the view has no size yet, unless it wraps its content.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and show the
        // default image if there is one.
        if (TextUtils.isEmpty(imageUrl)) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            // An empty URL with no default image keeps whatever background was already set.
            if (0 != defaultImageResId) {
                setBackgroundResource(defaultImageResId);
            }
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            if (imageContainer.getRequestUrl().equals(imageUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                if (0 != defaultImageResId) {
                    this.setBackgroundResource(defaultImageResId);
                } else {
                    // Clears the old URL's image so it is not shown while the new one loads.
                    this.setBackgroundDrawable(null);
                }
            }
        }

        // Copied into a final local so the anonymous listener can read it.
        final boolean force = isInLayoutPass;

        // The pre-existing content of this view didn't match the current URL. Request the new image.
        imageContainer = imageLoader.get(imageUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The ID is read when the error arrives, so a later setErrorImageResId
                        // still applies. With 0, the background stays as the reset or default
                        // image.
                        if (0 != errorImageResId) {
                            NetworkLayout.this.setBackgroundResource(errorImageResId);
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                                           boolean isImmediate) {
                        // An immediate response delivered inside of a layout pass is handled
                        // again as a non-immediate one.
                        if (isImmediate && force) {
                            onResponse(response, false);
                            return;
                        }

                        // A response without a bitmap shows the default image if one is set.
                        // Otherwise the background is left untouched.
                        if (response.getBitmap() != null) {
                            BitmapDrawable bd = new BitmapDrawable(response.getBitmap());
                            NetworkLayout.this.setBackgroundDrawable(bd);
                        } else if (0 != defaultImageResId) {
                            NetworkLayout.this.setBackgroundResource(defaultImageResId);
                        }
                    }
                });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass. Once a request for the current URL exists, the same-URL check
        // returns early, so relayouts do not start new requests.
        loadImage(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            if (0 != defaultImageResId) {
                this.setBackgroundResource(defaultImageResId);
            } else {
                this.setBackgroundDrawable(null);
            }
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw so a state-dependent background is repainted after a state change.
        invalidate();
    }
}
