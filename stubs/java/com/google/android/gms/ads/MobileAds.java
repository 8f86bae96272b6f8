// Stand-in for Google Mobile Ads' MobileAds: ad service, not available here (no served version has both
// the old RewardedVideoAd and the new RewardedAd API). Initialization completes on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	public static volatile boolean initialized;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		initialized = true;
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd();
	}
}
