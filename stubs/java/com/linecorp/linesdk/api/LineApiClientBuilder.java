// Stand-in for the LINE SDK's LineApiClientBuilder: LINE API service, not available here.
// The built client's logout signs the stand-in account out (LineLoginApi.signedIn); with none signed in it fails.
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClientBuilder {
	public LineApiClientBuilder(Context context, String channelId) {
	}

	public LineApiClient build() {
		return () -> {
			if (LineLoginApi.signedIn == null) {
				return new LineApiResponse<Void>(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("access token is null"));
			}
			LineLoginApi.signedIn = null;
			return new LineApiResponse<Void>(LineApiResponseCode.SUCCESS, null);
		};
	}
}
