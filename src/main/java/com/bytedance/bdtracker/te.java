/*
 * Keeps one shared instance that loads a full-screen video ad for the current activity and shows
 * it at most once, plus static helpers for the free-download limit. loadExitAd must come first: it
 * records the activity and drops any earlier ad. The ad then arrives later through the listener,
 * so showExitAd returns false until it arrives, or for good when loading fails. release drops both
 * references.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.meldatra.manager.font.R;
import com.meldatra.manager.font.util.UiUtils;

import billing.BillingStandIn;

/**
 * The screen's exit ad, and the daily free-download limit with the purchase that removes it.
 */
public class te {
    private static final te instance = new te();

    private Activity activity;
    private TTFullScreenVideoAd exitAd;

    public static te getInstance() {
        return instance;
    }

    /** Loads the exit ad of this activity; the code id comes from config under "exit_ad_id". */
    public void loadExitAd(Activity activity) {
        this.activity = activity;
        exitAd = null;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ub.a(activity, "exit_ad_id", "YOUR_EXIT_CODE_ID"))
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        AdManagerHolder.get().createAdNative(activity).loadFullScreenVideoAd(adSlot,
                new TTAdNative.FullScreenVideoAdListener() {
                    // A failed load leaves exitAd null, so showExitAd keeps returning false until
                    // the next loadExitAd.
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        exitAd = ad;
                    }
                });
    }

    /** Shows the exit ad once it has loaded and returns true; returns false when there is none. */
    public boolean showExitAd() {
        if (exitAd == null || activity == null) {
            return false;
        }
        exitAd.showFullScreenVideoAd(activity);
        // Cleared after showing, so each loaded ad is shown only once and another loadExitAd is
        // needed for the next one.
        exitAd = null;
        return true;
    }

    public void release() {
        activity = null;
        exitAd = null;
    }

    /** Whether the daily free-download limit is on: config "download_limit_enable". */
    public static boolean h(Context context) {
        // A key that was never set reads as false, so the limit is off by default.
        return ub.a(context, "download_limit_enable");
    }

    /** How many removals of the limit were purchased. */
    public static int i(Context context) {
        // The context is not read; the count comes straight from BillingStandIn.
        return BillingStandIn.purchases();
    }

    /** Buys one removal of the limit; tells the user when the store answers unpaid. */
    public static void j(Activity activity) {
        // Only a false answer from buy shows a message; a true answer shows nothing here.
        if (!BillingStandIn.buy()) {
            UiUtils.showToast(activity, R.string.ads_donwload_limit_unpaid);
        }
    }
}
