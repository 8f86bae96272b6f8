// Stand-in for Google Mobile Ads' FullScreenContentCallback: ad service, not available here. Hooks to override.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdShowedFullScreenContent() {}

	public void onAdFailedToShowFullScreenContent(AdError adError) {}

	public void onAdDismissedFullScreenContent() {}
}
