// Stand-in for Play Asset Delivery's AssetPackErrorCode (the library is not served here): the documented values
// of the codes that StorePack and the stand-in manager use.
package com.google.android.play.core.assetpacks.model;

public @interface AssetPackErrorCode {
	int NO_ERROR = 0;
	int PACK_UNAVAILABLE = -2;
	int API_NOT_AVAILABLE = -5;
	int INSUFFICIENT_STORAGE = -10;
	int NETWORK_UNRESTRICTED = -12;
	int INTERNAL_ERROR = -100;
}
