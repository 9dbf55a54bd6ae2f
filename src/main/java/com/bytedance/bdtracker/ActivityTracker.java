/*
 * Forwards an activity's resume and pause to PageTracker under the activity's full class name, so
 * the time between the two is added up for that class.
 */
package com.bytedance.bdtracker;

import android.app.Activity;

import com.meldatra.manager.font.util.PageTracker;

/** Times each activity from resume to pause, under its class name. */
public class ActivityTracker {
    public static void onResume(Activity activity) {
        PageTracker.getInstance(activity).onPageStart(activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        PageTracker.getInstance(activity).onPageEnd(activity.getClass().getName());
    }
}
