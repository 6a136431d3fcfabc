/*
 * Stand-in for Play Core's ReviewManagerFactory. The review flow needs the Play Store: it is granted
 * when com.android.vending is installed and fails otherwise. Launching it offers the review card
 * (logged under "ReviewManager") and completes; the user's choice is never reported. Tasks complete
 * on the main looper.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new PlayReviewManager(context);
    }
}

class PlayReviewManager implements ReviewManager {
    private static final String PLAY_STORE = "com.android.vending";
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    PlayReviewManager(Context context) {
        this.context = context;
    }

    @Override
    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        main.post(() -> {
            try {
                context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
                source.setResult(new ReviewInfo());
            } catch (PackageManager.NameNotFoundException e) {
                source.setException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Play Store not found")));
            }
        });
        return source.getTask();
    }

    @Override
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "launchReviewFlow review card offered in " + activity.getPackageName());
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        main.post(() -> source.setResult(null));
        return source.getTask();
    }
}
