// Stand-in for the Facebook SDK's CallbackManager: sign-in service, not available here.
// Answers the stand-in login screen's activity result from the system property facebook.account (the user id;
// the token is made from it): set and RESULT_OK -> onSuccess; a result neither OK nor CANCELED -> onError, as
// the SDK's "Unexpected call"; otherwise the user cancelled -> onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public FacebookCallback<LoginResult> login;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || login == null) return false;
		String id = System.getProperty("facebook.account", "");
		if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
			login.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
			return true;
		}
		if (resultCode != Activity.RESULT_OK || id.isEmpty()) {
			login.onCancel();
			return true;
		}
		AccessToken token = new AccessToken("fb-token-" + id, id);
		AccessToken.setCurrentAccessToken(token);
		login.onSuccess(new LoginResult(token));
		return true;
	}
}
