// Stand-in for Fabric: SDK host, retired and not served. with() starts its kits once per process and
// keeps them in KITS for tests.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fabric {
	public static final List<Kit> KITS = new CopyOnWriteArrayList<>();
	private static Fabric singleton;

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric();
			Collections.addAll(KITS, kits);
		}
		return singleton;
	}
}
