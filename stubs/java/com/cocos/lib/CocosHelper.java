// Stand-in for the Cocos Creator engine's CocosHelper: the engine has no game thread here, so the main
// looper plays it (deterministic under Robolectric's paused looper).
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
	public static void runOnGameThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
