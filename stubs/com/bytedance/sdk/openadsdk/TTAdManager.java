/*
 * Stand-in for the ad SDK's manager. The ad service is not rebuilt here and no ad server is
 * reached: every load answers at once with an ad; showing a reward video reports show, video
 * complete, the slot's reward as verified, and close; a full-screen ad shows nothing. Its ads
 * download no apps, so their download listeners are never called.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadRewardVideoAd(final AdSlot slot, RewardVideoAdListener listener) {
                // The load callback and then onRewardVideoCached both run inside
                // loadRewardVideoAd, on the caller's thread, and onError never runs; the SDK
                // answers later.
                listener.onRewardVideoAdLoad(new TTRewardVideoAd() {
                    private RewardAdInteractionListener interaction;

                    @Override
                    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
                        interaction = listener;
                    }

                    @Override
                    public void setDownloadListener(TTAppDownloadListener listener) {
                    }

                    @Override
                    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes,
                            String scenesName) {
                        // All four events run inside showRewardVideoAd before it returns, and only
                        // if a listener was set first; the SDK reports them as the video plays.
                        if (interaction != null) {
                            interaction.onAdShow();
                            interaction.onVideoComplete();
                            interaction.onRewardVerify(true, slot.rewardAmount, slot.rewardName);
                            interaction.onAdClose();
                        }
                    }
                });
                listener.onRewardVideoCached();
            }

            @Override
            public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd() {
                    @Override
                    public void showFullScreenVideoAd(Activity activity) {
                    }
                });
            }
        };
    }
}
