// Stand-in for Google Mobile Ads' reward.RewardItem (old API): ad service, not available here.
// The ad unit's reward: type from the system property ads.reward.type (default "coins"), amount from
// ads.reward.amount (default 10).
package com.google.android.gms.ads.reward;

public class RewardItem {
	private final String type = System.getProperty("ads.reward.type", "coins");
	private final int amount = Integer.getInteger("ads.reward.amount", 10);

	public String getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}
}
