// Stand-in for the LINE SDK's LineApiClient: LINE API service, not available here.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;

public interface LineApiClient {
	LineApiResponse<?> logout();
}
