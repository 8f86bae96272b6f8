// Stand-in for Google Mobile Ads' InitializationStatus: ad service, not available here. No mediation adapters.
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
	public Map<String, Object> getAdapterStatusMap() {
		return Collections.emptyMap();
	}
}
