package app.export;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnail cache keyed by relative cache path, sized in bytes. LruCache is synchronized, so the
 * main thread may read while the preview executor writes.
 */
public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
