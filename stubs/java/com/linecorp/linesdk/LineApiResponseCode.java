// Stand-in for the LINE SDK's LineApiResponseCode: LINE sign-in service, not available here.
package com.linecorp.linesdk;

public enum LineApiResponseCode { SUCCESS, CANCEL, INTERNAL_ERROR }
