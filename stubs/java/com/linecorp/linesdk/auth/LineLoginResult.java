// Stand-in for the LINE SDK's LineLoginResult: LINE sign-in service, not available here.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;

/**
 * Holds a login outcome built by LineLoginApi.getLoginResultFromIntent: a response code with
 * credential, profile and ID token, or an error.
 */
public class LineLoginResult {
	private final LineApiResponseCode code;
	private final LineCredential credential;
	private final LineProfile profile;
	private final LineIdToken idToken;
	private final LineApiError error;

	LineLoginResult(LineApiResponseCode code, LineCredential credential, LineProfile profile, LineIdToken idToken,
			LineApiError error) {
		this.code = code;
		this.credential = credential;
		this.profile = profile;
		this.idToken = idToken;
		this.error = error;
	}

	public LineApiResponseCode getResponseCode() {
		return code;
	}

	public LineCredential getLineCredential() {
		return credential;
	}

	public LineProfile getLineProfile() {
		return profile;
	}

	public LineIdToken getLineIdToken() {
		return idToken;
	}

	public LineApiError getErrorData() {
		return error;
	}
}
