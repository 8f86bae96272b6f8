// Stand-in for the Facebook SDK's AccessToken: sign-in service, not available here.
// The current token is set by the stand-in login (see CallbackManager) and cleared by LoginManager.logOut.
package com.facebook;

public class AccessToken {
	private static volatile AccessToken current;
	private final String token, userId;

	AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
