// Stand-in for the Zubhium crash-report and update SDK: does nothing (the app never creates one).
package com.zubhium;

import android.app.Activity;

public class ZubhiumSDK {

	public void registerUpdateReceiver(Activity activity) {
	}

	public void unRegisterUpdateReceiver() {
	}
}
