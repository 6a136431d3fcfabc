/*
 * Stand-in for the Facebook SDK's ShareDialog: opens the (absent) Facebook share screen with
 * startActivityForResult, the content in its extras; the answer comes back through
 * CallbackManager.onActivityResult: RESULT_OK is success, RESULT_CANCELED cancel, else an error.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

import java.util.List;

public class ShareDialog {
    public static final int REQUEST_CODE = 64207;
    // Answer extras of the share screen.
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";
    private static final String TAG = "ShareDialog";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decides from the content type alone, unlike the Facebook SDK, which also checks whether a
     * share mode can show it; photo content there needs the Facebook app installed.
     */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                String err = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                callback.onError(new FacebookException(err != null ? err : "share failed, resultCode " + resultCode));
            }
        });
    }

    public void show(ShareLinkContent content) {
        String url = content.getContentUrl() == null ? null : content.getContentUrl().toString();
        Log.i(TAG, "show link url=" + url + " quote=" + content.getQuote());
        open(new Intent().putExtra("url", url).putExtra("quote", content.getQuote()));
    }

    public void show(SharePhotoContent content) {
        List<SharePhoto> photos = content.getPhotos();
        for (SharePhoto p : photos) {
            if (p.getBitmap() == null) photos = null;
        }
        if (photos == null || photos.isEmpty()) {
            // Invalid content never reaches the share screen.
            Log.w(TAG, "show photo: no photo with a bitmap");
            if (callback != null) callback.onError(new FacebookException("SharePhotoContent needs photos with bitmaps"));
            return;
        }
        Bitmap b = photos.get(0).getBitmap();
        Log.i(TAG, "show photo " + photos.size() + " bitmap " + b.getWidth() + "x" + b.getHeight());
        open(new Intent().putExtra("photos", photos.size())
                .putExtra("width", b.getWidth()).putExtra("height", b.getHeight()));
    }

    private void open(Intent intent) {
        activity.startActivityForResult(intent.setClassName(activity, "com.facebook.FacebookActivity"), REQUEST_CODE);
    }
}
