// Stand-in for the Facebook share dialog: show() starts a chooser for result; that result comes back through the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC }

    // 分享界面的 requestCode，结果经 CallbackManager.onActivityResult 回到回调
    public static final int REQUEST_CODE = 0xface;

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> facebookCallback) {
        callback = facebookCallback;
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("postId")));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("share failed, resultCode " + resultCode));
            }
        });
    }

    // 在主线程上校验内容并拉起分享
    public void show(ShareContent content, Mode mode) {
        // The Facebook SDK opens the Facebook app or a web share dialog; this stub instead
        // validates here and starts Android's ACTION_SEND chooser, so a postId comes only from an
        // extra on the returned intent.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            String error = null;
            if (content instanceof ShareLinkContent) {
                ShareLinkContent link = (ShareLinkContent) content;
                if (link.getContentUrl() == null) {
                    error = "Cannot share a link without a url";
                } else {
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, link.getContentUrl().toString());
                }
            } else if (content instanceof SharePhotoContent) {
                SharePhotoContent photos = (SharePhotoContent) content;
                if (photos.getPhotos().isEmpty()) {
                    error = "Cannot share an empty photo list";
                }
                for (SharePhoto photo : photos.getPhotos()) {
                    if (photo.getBitmap() == null) {
                        error = "Cannot share a photo without a bitmap";
                    }
                }
                send.setType("image/*");
                send.putExtra("photo_count", photos.getPhotos().size());
            } else {
                error = "Unsupported share content";
            }
            if (error == null && activity == null) {
                error = "No activity to show the share dialog";
            }
            Log.i("ShareDialog", "show " + mode + ": " + (error == null ? send.getExtras() : error));
            if (error != null) {
                if (callback != null) {
                    callback.onError(new FacebookException(error));
                }
                return;
            }
            activity.startActivityForResult(Intent.createChooser(send, "Facebook"), REQUEST_CODE);
        });
    }
}
