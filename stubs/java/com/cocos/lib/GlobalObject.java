// Stand-in for the Cocos Creator engine's GlobalObject: holds the running activity (set by CocosActivity).
package com.cocos.lib;

import android.app.Activity;
import android.content.Context;

public class GlobalObject {
	static Activity sActivity;

	public static Activity getActivity() {
		return sActivity;
	}

	public static Context getContext() {
		return sActivity;
	}
}
