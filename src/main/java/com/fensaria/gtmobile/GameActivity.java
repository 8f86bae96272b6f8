package com.fensaria.gtmobile;

import android.os.Bundle;

import com.fensaria.utility.GameAppBase;

// Program B's activity: the game's own GameAppBase, which also registers for push and starts MobileAppTracker.
public class GameActivity extends GameAppBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RegisterPushNotifications(getString(R.string.gcm_project_number));
		InitializeMAT(getString(R.string.mat_conversion_key));
	}
}
