package com.bytedance.bdtracker;

import com.bytedance.sdk.openadsdk.TTAdManager;

/** Holds the ad SDK's manager. */
public class uu {
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager a() {
        return manager;
    }
}
