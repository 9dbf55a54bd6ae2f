/* Stand-in for the ad SDK (not rebuilt here; see TTAdManager): a loaded full-screen video ad. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/**
 * Unlike the SDK's full-screen ad, this one has no interaction listener setter.
 */
public interface TTFullScreenVideoAd {
    void showFullScreenVideoAd(Activity activity);
}
