// Stand-in for the LINE SDK's LineApiResponse: LINE API service, not available here.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
	private final LineApiResponseCode code;
	private final LineApiError error;

	public LineApiResponse(LineApiResponseCode code, LineApiError error) {
		this.code = code;
		this.error = error;
	}

	public boolean isSuccess() {
		return code == LineApiResponseCode.SUCCESS;
	}

	public LineApiError getErrorData() {
		return error;
	}
}
