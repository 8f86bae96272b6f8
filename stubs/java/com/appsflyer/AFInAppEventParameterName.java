// Stand-in for the AppsFlyer SDK's AFInAppEventParameterName: attribution service, not available here.
package com.appsflyer;

public class AFInAppEventParameterName {
	public static final String REVENUE = "af_revenue";
}
