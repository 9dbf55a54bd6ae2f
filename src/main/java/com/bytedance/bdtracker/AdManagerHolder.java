/*
 * Creates one ad manager when the class loads and hands that same instance to every caller of get.
 */
package com.bytedance.bdtracker;

import com.bytedance.sdk.openadsdk.TTAdManager;

/** Holds the ad SDK's manager. */
public class AdManagerHolder {
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager get() {
        return manager;
    }
}
