/*
 * Asks the Play in-app review API for a review flow and, once that request completes successfully,
 * launches it on the current activity. Both steps are asynchronous, the call returns at once, and
 * a failed request is dropped without notice.
 */
package com.galnenia.unity;

import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

public class UnityStoreReview {
	public static void requestReview() {
		// Below Lollipop the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final ReviewManager manager = ReviewManagerFactory.create(UnityPlayer.currentActivity);
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
				@Override
				public void onComplete(Task<ReviewInfo> task) {
					if (task.isSuccessful()) {
						ReviewInfo reviewInfo = task.getResult();
						// The activity is read again here, when the request completes, not when
						// requestReview was called.
						Task<Void> flow = manager.launchReviewFlow(UnityPlayer.currentActivity, reviewInfo);
						flow.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									//dummy
								}
						});
					}
				}
			});
		}
	}
}
