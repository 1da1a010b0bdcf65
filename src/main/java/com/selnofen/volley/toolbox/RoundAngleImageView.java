/*
 * ImageView that clips its drawing to a rounded rectangle, with one radius for the top corners and
 * one for the bottom. The setters only store the radii. draw builds the clip path from the current
 * size on every call, and does a plain draw when both radii are zero.
 */
package com.selnofen.volley.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RoundAngleImageView extends ImageView {

    /**
     * Both setters keep the X and Y radii equal, so each corner is a circular arc.
     */
    private float topRadiusX = 0;
    private float topRadiusY = 0;
    private float bottomRadiusX = 0;
    private float bottomRadiusY = 0;

    /**
     * 四个角都设置同样的角度
     *
     * @param radius
     */
    public void setRoundRadius(final float radius) {
        // No redraw is requested here, so the new radius shows on the next draw.
        topRadiusX = radius;
        topRadiusY = radius;
        bottomRadiusX = radius;
        bottomRadiusY = radius;
    }

    /**
     * 上下两部分各自一个不同的角度
     * @param topRadius
     * @param bottomRadius
     */
    public void setRoundRadius(final float topRadius, final float bottomRadius) {
        topRadiusX = topRadius;
        topRadiusY = topRadius;
        bottomRadiusX = bottomRadius;
        bottomRadiusY = bottomRadius;
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setLayerType exists only from API 11, so the lower bound keeps it off older versions. On
        // API 11 to 20 the view is drawn in a software layer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Calls super directly instead of chaining to another constructor, so it repeats the layer
     * setup.
     */
    public RoundAngleImageView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Testing only the Y radii is enough, because the setters always set X to match.
        if (topRadiusY != 0 || bottomRadiusY != 0) {
            Path path = new Path();
            int w = this.getWidth();
            int h = this.getHeight();
            RectF rect = new RectF(0, 0, w, h);
            // Pairs run top-left, top-right, bottom-right, bottom-left. For example,
            // setRoundRadius(8, 0) gives [8,8,8,8,0,0,0,0], which rounds the top corners and
            // leaves the bottom square.
            float[] radii = new float[]{topRadiusX, topRadiusY, topRadiusX, topRadiusY, bottomRadiusX, bottomRadiusY, bottomRadiusX, bottomRadiusY,};
            path.addRoundRect(rect, radii, Path.Direction.CW);
            canvas.clipPath(path);
            // Adds anti-aliasing and bitmap filtering to every paint used while the image is drawn
            // into the clip.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            super.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }
}
