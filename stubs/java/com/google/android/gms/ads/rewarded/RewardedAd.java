// Stand-in for Google Mobile Ads' RewardedAd (new API): ad service, not available here.
// load() answers on the main looper with a blank ad, or with a no-fill error (code 3) when the system
// property ads.fill=false. show() reports shown, grants the reward (see RewardItem), then dismissed; a
// second show() fails with code 1 (ad reused).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private FullScreenContentCallback callback;
	private boolean shown;

	private RewardedAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
		boolean fill = !"false".equals(System.getProperty("ads.fill"));
		MAIN.post(() -> {
			if (fill) loadCallback.onAdLoaded(new RewardedAd(adUnitId));
			else loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
		});
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		boolean reused = shown;
		shown = true;
		MAIN.post(() -> {
			FullScreenContentCallback c = callback != null ? callback : new FullScreenContentCallback() {};
			if (reused) {
				c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
				return;
			}
			c.onAdShowedFullScreenContent();
			listener.onUserEarnedReward(new RewardItem());
			c.onAdDismissedFullScreenContent();
		});
	}
}
