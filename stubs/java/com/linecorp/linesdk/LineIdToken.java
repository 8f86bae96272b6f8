// Stand-in for the LINE SDK's LineIdToken: LINE sign-in service, not available here.
package com.linecorp.linesdk;

public class LineIdToken {
	private final String rawString;

	public LineIdToken(String rawString) {
		this.rawString = rawString;
	}

	public String getRawString() {
		return rawString;
	}
}
