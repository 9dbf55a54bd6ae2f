/*
 * Fetches images by URL, one background thread per URL, and keeps the decoded drawables. Callers
 * poll getDrawable: the first call for a URL returns null and starts the fetch. Each registered
 * handler gets its message after a successful load, and its owner then calls getDrawable again to
 * get the image. The instance lock guards the cache, the in-flight set and the handler map, so a
 * URL is always either loading, cached or neither.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads images over HTTP on background threads and keeps them. Each registered handler gets its
 * message each time an image has loaded.
 */
public class ImageLoader {
    private final Context context;
    private final Map<String, Drawable> cache = new HashMap<String, Drawable>();
    /**
     * URLs with a fetch in flight; add returning false is what stops a second thread from starting
     * for the same URL.
     */
    private final Set<String> loading = new HashSet<String>();
    /**
     * Keyed by handler, so adding the same handler again replaces its message code instead of
     * adding a second entry.
     */
    private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();

    public ImageLoader(Context context) {
        this.context = context;
    }

    public synchronized void addHandler(Handler handler, int what) {
        handlers.put(handler, what);
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Returns the image when it has loaded; else starts loading it once and returns null. The
     * second argument is not used here.
     */
    public synchronized Drawable getDrawable(final String url, int unused) {
        Drawable drawable = cache.get(url);
        if (drawable == null && loading.add(url)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loaded(url, load(url));
                }
            }).start();
        }
        return drawable;
    }

    private Drawable load(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the fetch thread. A failed load is only taken out of loading and not cached, so the
     * next getDrawable for that URL tries again. Every handler hears of every successful load,
     * whatever URL it asked for.
     */
    private synchronized void loaded(String url, Drawable drawable) {
        loading.remove(url);
        if (drawable != null) {
            cache.put(url, drawable);
            for (Map.Entry<Handler, Integer> handler : handlers.entrySet()) {
                handler.getKey().sendEmptyMessage(handler.getValue());
            }
        }
    }
}
