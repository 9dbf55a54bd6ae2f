/*
 * Keeps all of its state in preferences, so the fresh instance that every getInstance call returns
 * still sees starts recorded through earlier instances.
 */
package com.meldatra.manager.font.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Records how long each page is shown: the milliseconds from onPageStart to onPageEnd are added
 * up under the page's name in the SharedPreferences store "page_tracker".
 */
public class PageTracker {
    /**
     * The prefix keeps a pending start apart from the page's running total.
     */
    private static final String START = "start:";

    private final SharedPreferences store;

    private PageTracker(Context context) {
        store = context.getSharedPreferences("page_tracker", Context.MODE_PRIVATE);
    }

    public static PageTracker getInstance(Context context) {
        return new PageTracker(context);
    }

    public void onPageStart(String page) {
        // A second start before an end overwrites the first start.
        store.edit().putLong(START + page, SystemClock.elapsedRealtime()).apply();
    }

    public void onPageEnd(String page) {
        // With no pending start (-1), the end is ignored. Example: a start at 10,000 ms, an end at
        // 15,000 ms and a stored total of 2,000 give 7,000. elapsedRealtime does not follow
        // wall-clock changes.
        long start = store.getLong(START + page, -1);
        if (start >= 0) {
            store.edit().remove(START + page)
                    .putLong(page, store.getLong(page, 0) + SystemClock.elapsedRealtime() - start)
                    .apply();
        }
    }
}
