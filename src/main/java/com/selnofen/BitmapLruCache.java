/*
 * Implements ImageLoader.ImageCache with an LruCache of bitmaps whose budget is counted in bytes.
 * The cache is held through a SoftReference, so the garbage collector may drop all of it under
 * memory pressure. The next access then builds an empty cache, and getBitmap reports a miss.
 */
package com.selnofen;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;

public class BitmapLruCache implements ImageLoader.ImageCache {
    // 别持有LruCache的反引用,用软引用
    private SoftReference<LruCache<String, Bitmap>> cache;
    /**
     * Maximum total bytes, since sizeOf charges each entry its row bytes times its height. For
     * example, a 100x100 ARGB_8888 bitmap costs 400 * 100 = 40,000.
     */
    private int size;

    public BitmapLruCache(int size) {
        this.size = size;
        cache = new SoftReference<LruCache<String, Bitmap>>(createCache());
    }


    private LruCache<String, Bitmap> createCache() {
        return new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return entrySize(key, bitmap);
            }

            private int entrySize(String key, Bitmap bitmap) {
                // 每行字节数乘以高度，即bitmap在内存中占的字节数
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String key) {
        if (null == cache || null == cache.get()) {
            cache = new SoftReference<LruCache<String, Bitmap>>(createCache());
            return null;
        }
        return cache.get().get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
        if (null == cache || null == cache.get()) {
            cache = new SoftReference<LruCache<String, Bitmap>>(createCache());
        }
        cache.get().put(key, value);
    }
}
