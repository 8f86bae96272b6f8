// Stand-in for the AppsFlyer SDK's AFInAppEventType: attribution service, not available here.
package com.appsflyer;

public class AFInAppEventType {
	public static final String PURCHASE = "af_purchase";
}
