package cc.privarel.travel.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for Volley's ImageLoader, holding at most an eighth of the
 * app's heap; the least recently used bitmaps go first. getInstance() is the cache the app
 * shares; a new instance is a cache of its own.
 */
public class HtVolleyImageCache implements ImageLoader.ImageCache {

    private static HtVolleyImageCache instance;

    private final LruCache<String, Bitmap> cache;

    public HtVolleyImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized HtVolleyImageCache getInstance() {
        if (instance == null) {
            instance = new HtVolleyImageCache();
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    /**
     * A null bitmap (an image that could not be decoded) is not stored.
     */
    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
