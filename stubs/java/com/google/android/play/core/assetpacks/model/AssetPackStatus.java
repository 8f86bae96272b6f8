// Stand-in for Play Asset Delivery's AssetPackStatus (the library is not served here): the documented values.
package com.google.android.play.core.assetpacks.model;

public @interface AssetPackStatus {
	int UNKNOWN = 0;
	int PENDING = 1;
	int DOWNLOADING = 2;
	int TRANSFERRING = 3;
	int COMPLETED = 4;
	int FAILED = 5;
	int CANCELED = 6;
	int WAITING_FOR_WIFI = 7;
	int NOT_INSTALLED = 8;
	int REQUIRES_USER_CONFIRMATION = 9;
}
