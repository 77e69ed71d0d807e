/*
 * Serves as the image loader's memory cache: an LruCache keyed by URL that evicts the least
 * recently used bitmaps.
 */
package com.zaltator;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache, limited by the bitmaps' size in bytes.
 */
class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
    public BitmapLruCache(int maxSizeBytes)
    {
        super(maxSizeBytes);
    }

    /**
     * Counts bytes instead of LruCache's default of one per entry, so maxSizeBytes limits memory
     * rather than the number of images.
     */
    @Override
    protected int sizeOf(String url, Bitmap bitmap)
    {
        return bitmap.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url)
    {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap)
    {
        put(url, bitmap);
    }
}
