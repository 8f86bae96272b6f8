// Stand-in for Crashlytics, Fabric's crash-report kit: retired and not served. Fabric.with keeps it in Fabric.KITS.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
