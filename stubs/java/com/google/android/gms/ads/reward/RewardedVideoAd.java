// Stand-in for Google Mobile Ads' RewardedVideoAd (old API; an interface there, one class here): ad
// service, not available here. loadAd() loads a blank ad on the main looper, or fails with no fill (3)
// when the system property ads.fill=false. show() reports opened, started, completed, the reward (see
// RewardItem) and closed. While paused, callbacks wait for resume(); destroy() drops the ad and listener.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public class RewardedVideoAd {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Runnable> held = new ArrayList<>();
	private RewardedVideoAdListener listener;
	private boolean loading, loaded, paused;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		if (loading || loaded) return;
		loading = true;
		boolean fill = !"false".equals(System.getProperty("ads.fill"));
		deliver(() -> {
			loading = false;
			loaded = fill;
			RewardedVideoAdListener l = listener;
			if (l != null && fill) l.onRewardedVideoAdLoaded();
			else if (l != null) l.onRewardedVideoAdFailedToLoad(3);
		});
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		deliver(() -> {
			RewardedVideoAdListener l = listener;
			if (l == null) return;
			l.onRewardedVideoAdOpened();
			l.onRewardedVideoStarted();
			l.onRewardedVideoCompleted();
			l.onRewarded(new RewardItem());
			l.onRewardedVideoAdClosed();
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		List<Runnable> due = new ArrayList<>(held);
		held.clear();
		for (Runnable r : due) r.run();
	}

	public void destroy() {
		listener = null;
		loading = loaded = false;
		held.clear();
	}

	private void deliver(Runnable r) {
		main.post(() -> {
			if (paused) held.add(r);
			else r.run();
		});
	}
}
