// Stand-in for Google Mobile Ads' RewardedAdLoadCallback: ad service, not available here. Hooks to override.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
	public void onAdLoaded(RewardedAd rewardedAd) {}

	public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
