package org.brisarex.playreview;

import android.util.Log;

import c.c.a.d.a.a.b_2;
import c.c.a.d.a.a.c_2;
import c.c.a.d.a.a.d_2;

import com.google.android.gms.tasks.Task;

import org.cocos2dx.lua.AppActivity;

public class PlayReview {

	private static final String TAG = "PlayReview";

	public static AppActivity _activity;
	
	public static void init(AppActivity activity){
		_activity = activity;
	}

	public static void startReview(){

		// Requires init to have run first, since the review manager is built from the stored
		// activity.
		c_2 manager = d_2.a(_activity);
		Task<b_2> request = manager.a();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				b_2 reviewInfo = task.getResult();
				Log.i(TAG, "PlayReview task isSuccessful");
				Task<Void> flow = manager.a(_activity, reviewInfo);
				// Status 0 is reported whatever the flow's outcome, so native code cannot tell
				// whether the review card was shown.
				flow.addOnCompleteListener(task1 -> onPlayReviewStatus(0));

			} else {
				Log.i(TAG, "PlayReview task error:"+task.getException().getMessage());
				onPlayReviewStatus(-1);
			}
		});

	}




	public static native void onPlayReviewStatus(int status);

}
