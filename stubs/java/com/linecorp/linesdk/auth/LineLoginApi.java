// Stand-in for the LINE SDK's LineLoginApi: LINE sign-in service, not available here.
// The login intent opens the stand-in login screen (action com.linecorp.linesdk.LOGIN, extras "channelId",
// "scopes"). Its result answers from the system properties line.account (user id; the tokens are made from it)
// and line.name (display name): no account set means the user cancelled.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;

import java.util.stream.Collectors;

public class LineLoginApi {
	// The signed-in account's token, as the SDK's token store keeps it; LineApiClient.logout clears it.
	public static volatile LineAccessToken signedIn;

	public static Intent getLoginIntent(Context context, String channelId) {
		return new Intent("com.linecorp.linesdk.LOGIN").putExtra("channelId", channelId);
	}

	public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
		return getLoginIntent(context, channelId)
				.putExtra("scopes", params.getScopes().stream().map(Scope::getCode).collect(Collectors.joining(" ")));
	}

	public static LineLoginResult getLoginResultFromIntent(Intent intent) {
		String id = System.getProperty("line.account", "");
		if (intent == null) {
			return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, null,
					new LineApiError("Callback intent is null"));
		}
		if (id.isEmpty()) {
			return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, null, new LineApiError("cancelled by the user"));
		}
		signedIn = new LineAccessToken("line-token-" + id);
		return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(signedIn),
				new LineProfile(id, System.getProperty("line.name", "")), new LineIdToken("line-id-token-" + id), null);
	}
}
