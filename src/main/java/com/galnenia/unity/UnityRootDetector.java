/*
 * Reports to Unity which root check matched on the current activity, as a code from 1 to 6, or 0
 * when none matched.
 */
package com.galnenia.unity;

import android.app.Activity;

import com.galnenia.util.RootDetector;
import com.unity3d.player.UnityPlayer;

public class UnityRootDetector {
	/**
	 * Checks run in a fixed order and the first match returns, so a device matching several gets
	 * the lowest code; an exception from any check also yields 0.
	 */
	public static int getRooted() {
		final Activity activity = UnityPlayer.currentActivity;
		try {
			if (RootDetector.hasRootApps(activity)) {
				return 1;
			}
			if (RootDetector.hasDangerousApps(activity)) {
				return 2;
			}
			if (RootDetector.hasSuBinary()) {
				return 3;
			}
			if (RootDetector.hasSuExists()) {
				return 4;
			}
			if (RootDetector.hasMagiskBinary()) {
				return 5;
			}
			if (RootDetector.hasRootCloakingApps(activity)) {
				return 6;
			}
		} catch(Exception e) {

		}
		return 0;
	}
}
