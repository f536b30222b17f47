/*
 * Static wrappers around ActivityCompat permission calls, all aimed at the current Unity activity.
 */
package com.galnenia.unity;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class UnityPermission {
	/**
	 * The user's answer arrives later in the activity's permission-result callback with this
	 * request code.
	 */
	public static void requestPermission(String permission, int requestCode) {
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
				new String[]{permission}, requestCode);
	}
	
	public static boolean checkSelfPermission(String permission) {
		int res = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
				permission);
		// Any result other than PERMISSION_GRANTED counts as not granted.
		if (res != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}
	
	public static boolean shouldShowRequestPermissionRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,
				permission);
	}
}
