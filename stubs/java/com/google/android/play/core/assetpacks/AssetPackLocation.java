// Stand-in for Play Asset Delivery's AssetPackLocation (the library is not served here): where a pack is installed.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
	private final String assetsPath;

	AssetPackLocation(String assetsPath) {
		this.assetsPath = assetsPath;
	}

	public String assetsPath() {
		return assetsPath;
	}
}
