/*
 * Asks Google Play for a review request and, if it succeeds, launches the in-app review flow on
 * the activity stored by init, which must run before startReview. The outcome reaches native code
 * through onPlayReviewStatus.
 */
package org.brisarex.playreview;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.cocos2dx.lua.AppActivity;

public class PlayReview {

	private static final String TAG = "PlayReview";

	public static AppActivity _activity;
	
	public static void init(AppActivity activity){
		_activity = activity;
	}

	public static void startReview(){

		ReviewManager manager = ReviewManagerFactory.create(_activity);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				Log.i(TAG, "PlayReview task isSuccessful");
				Task<Void> flow = manager.launchReviewFlow(_activity, reviewInfo);
				// Reports 0 once the launched flow finishes, without looking at task1's result;
				// only a failed review request reports -1.
				flow.addOnCompleteListener(task1 -> onPlayReviewStatus(0));

			} else {
				Log.i(TAG, "PlayReview task error:"+task.getException().getMessage());
				onPlayReviewStatus(-1);
			}
		});

	}




	public static native void onPlayReviewStatus(int status);

}
