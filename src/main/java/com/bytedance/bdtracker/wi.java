package com.bytedance.bdtracker;

import android.app.Activity;

import com.meldatra.manager.font.util.PageTracker;

/** Times each activity from resume to pause, under its class name. */
public class wi {
    public static void b(Activity activity) {
        PageTracker.getInstance(activity).onPageStart(activity.getClass().getName());
    }

    public static void a(Activity activity) {
        PageTracker.getInstance(activity).onPageEnd(activity.getClass().getName());
    }
}
