// Stand-in for Play Asset Delivery's AssetPackManagerFactory (the Play Store is absent): makes the local manager.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
	public static AssetPackManager getInstance(Context context) {
		return new AssetPackManager(context);
	}
}
