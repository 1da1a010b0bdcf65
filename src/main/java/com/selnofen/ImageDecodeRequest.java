package com.selnofen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

/**
 * Volley图片抽象操作
 */
public class ImageDecodeRequest extends Request<Bitmap>{

    /**
     * Values for the retry policy set in the constructor: 1000 ms timeout, 2 retries, backoff
     * multiplier 2.
     */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    private static final int MAX_RETRIES = 2;

    private static final float IMAGE_BACKOFF_MULT = 2f;

    private final Response.Listener<Bitmap> responseListener;

    private final Bitmap.Config decodeConfig;
    private final int maxWidth;
    private final int maxHeight;


    // serialize all decode on this lock to reduce worst case memory usage.
    private static final Object decodeLock = new Object();

    /**
     * 创建一个新的图像抽象请求
     *
     * @param url          请求的url
     * @param listener     有图像数据的响应级监听器
     * @param maxWidth     最大的宽度
     * @param maxHeight    最大的高度
     * @param decodeConfig 图象的显示属性
     * @param errorListener 错误级监听
     */
    public ImageDecodeRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        setRetryPolicy(new RetryPolicy(IMAGE_TIMEOUT_MS, MAX_RETRIES, IMAGE_BACKOFF_MULT));
        this.responseListener = listener;
        this.decodeConfig = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }
    
    /**
     * Size for one side, where a bound of 0 means unbounded. For bounds 100x100 and an image of
     * 400x200, width gives 100 and height gives 100 / 2 = 50, which keeps the aspect ratio.
     */
    private static int computeTargetSize(int thisBound, int thatBound, int thisSideImage, int thatSideImage){
        if (thisBound == 0 && thatBound == 0) {
            // With no bounds at all, the natural size is kept.
            return thisSideImage;
        }
        if (thisBound == 0) {
            // Only the other side is bounded, so this side scales by the same factor. Example: 200
            // * (100 / 400) = 50.
            return (int) (thisSideImage * ((double) thatBound / thatSideImage));
        }
        // If we have to resize this dimension, figure out how much to resize the other
        // dimension so we don't compound rounding errors.
        if (thatBound == 0) {
            return thisBound;
        }
        double ratio = (double) thatSideImage / (double) thisSideImage;
        int resized = thisBound;
        if (resized * ratio > thatBound) {
            resized = (int) (thatBound / ratio);
        }
        
        return resized;
    }


    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (decodeLock) {
            try {
                return decodeBitmap(response);
            } catch (OutOfMemoryError e) {
                SdkLog.error("ImageDecodeRequest", String.format("Caught OOM for %d byte image, url=%s", response.data.length, getUrl()));
                return Response.error(new VolleyError(e));
            } catch (NullPointerException e) {
                SdkLog.error("ImageDecodeRequest", String.format("Caught nullpointexception image, url=%s", getUrl()));
                return Response.error(new VolleyError(e));
            }
        }
    }

    /**
     * 图像解码处理
     */
    private Response<Bitmap> decodeBitmap(NetworkResponse response) {
        // Try to decode an image.

        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap = null;
        // With no bounds, decode at full size using the requested config.
        if (maxWidth == 0 && maxHeight == 0) {
            decodeOptions.inPreferredConfig = decodeConfig;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // If we have to resize this image, first get the natural bounds.
            decodeOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth
            // and outHeight.
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;
            
            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = computeTargetSize(maxWidth, maxHeight, actualWidth, actualHeight);
            int desiredHeight = computeTargetSize(maxHeight, maxWidth, actualHeight, actualWidth);

            // Decode to the nearest power of two scaling factor.
            decodeOptions.inJustDecodeBounds = false;
            // The power-of-two sample size never exceeds the real ratio, so the decoded bitmap is
            // at least the desired size. It is then scaled down below.
            decodeOptions.inSampleSize =
                calculateInSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            Bitmap tempBitmap =
                BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth ||
                    tempBitmap.getHeight() > desiredHeight) && desiredWidth * desiredHeight > 0 ) {
                // Scaling is skipped when either target is 0, because a zero-sized scaled bitmap
                // cannot be created.
                bitmap = Bitmap.createScaledBitmap(tempBitmap,
                        desiredWidth, desiredHeight, true);
                // The scaled copy is a new bitmap, so the larger temporary one is recycled here.
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }

        if (bitmap == null) {
            // Data that BitmapFactory cannot decode gives a null bitmap, which is reported as an
            // error.
            return Response.error(new VolleyError(response));
        } else {
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        responseListener.onResponse(response);
    }

    /**
     * 数值计算
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Largest power of two not above the smaller ratio. 1600x1200 to 400x300 gives 4;
        // 1000x1000 to 300x300 gives 3.33, so 2; a ratio below 2 gives 1.
        double inSampleSize = java.lang.Math.min((double)width/reqWidth, (double)height/reqHeight);

        float n = 1;
        while(n*2 <= inSampleSize) {
            n*=2;
        }
        return (int) n;
    }
}
