// Stand-in for the LINE SDK's LineProfile: LINE sign-in service, not available here.
package com.linecorp.linesdk;

public class LineProfile {
	private final String userId, displayName;

	public LineProfile(String userId, String displayName) {
		this.userId = userId;
		this.displayName = displayName;
	}

	public String getUserId() {
		return userId;
	}

	public String getDisplayName() {
		return displayName;
	}
}
