/*
 * Creates a notification channel with the given ID, name and importance for the current Unity
 * activity.
 */
package com.galnenia.unity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class UnityNotificationManager {
	public static void createNotificationChannel(String channelID, String channelName, int importance) {
		// Notification channels exist only from API 26; on older versions the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
			NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
