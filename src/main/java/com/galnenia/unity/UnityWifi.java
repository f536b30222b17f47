/*
 * Returns the current Wi-Fi signal strength as a level from 0 to 4, or 0 when the level cannot be
 * read.
 */
package com.galnenia.unity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

public class UnityWifi {
	public static int getSignalLevel() {
		try {
			WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// The RSSI is mapped into 5 buckets; with no connection, a very low RSSI usually maps
			// to 0.
			return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		} catch(Exception e) {

		}
		return 0;
	}
}
