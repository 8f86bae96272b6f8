// Stand-in for the LINE SDK's LineAccessToken: LINE sign-in service, not available here.
// getTokenString is the v5 name (program A), getAccessToken the older one (program B).
package com.linecorp.linesdk;

public class LineAccessToken {
	private final String token;

	public LineAccessToken(String token) {
		this.token = token;
	}

	public String getTokenString() {
		return token;
	}

	public String getAccessToken() {
		return token;
	}
}
