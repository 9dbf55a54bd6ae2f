/* Stand-in for the ad SDK (not rebuilt here; see TTAdManager): its constants. */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int VERTICAL = 1;

    /**
     * Only CUSTOMIZE_SCENES exists here; the SDK's enum lists more scenes.
     */
    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
