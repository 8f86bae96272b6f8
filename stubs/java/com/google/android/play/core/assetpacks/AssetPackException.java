// Stand-in for Play Asset Delivery's AssetPackException (the library is not served here): an ApiException whose
// status code is an AssetPackErrorCode.
package com.google.android.play.core.assetpacks;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class AssetPackException extends ApiException {
	AssetPackException(int errorCode) {
		super(new Status(errorCode, "Asset Pack Download Error(" + errorCode + ")"));
	}

	public int getErrorCode() {
		return getStatusCode();
	}
}
