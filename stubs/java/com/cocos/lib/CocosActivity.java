// Stand-in for the Cocos Creator engine's activity: the engine is not available here, so this is a plain
// Activity with an empty content view that records itself in GlobalObject and loads the game's native
// library (stubs/native, libgame.so) once.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CocosActivity extends Activity {
	static {
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalObject.sActivity = this;
		setContentView(new FrameLayout(this));
	}
}
