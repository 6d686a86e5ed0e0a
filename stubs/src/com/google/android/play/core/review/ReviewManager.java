// Stand-in for Play in-app review's ReviewManager: the flow completes at once; launched flows are kept in flows.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReviewManager {
    // 已启动的评分流程（Activity 类名）
    public static final List<String> flows = new CopyOnWriteArrayList<>();
    // Play 商店错误码：找不到 Play 商店
    static final int PLAY_STORE_NOT_FOUND = -1;

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        // Completes at once, where the real request is answered asynchronously by the Play Store.
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        if (context == null) {
            source.setException(new ReviewException(PLAY_STORE_NOT_FOUND));
        } else {
            source.setResult(new ReviewInfo(context.getPackageName()));
        }
        return source.getTask();
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (activity == null || reviewInfo == null) {
            source.setException(new ReviewException(PLAY_STORE_NOT_FOUND));
        } else {
            Log.i("ReviewManager", "review flow for " + reviewInfo.packageName + " in " + activity.getLocalClassName());
            // flows exists only in this stub; the real manager keeps no record of launched flows.
            flows.add(activity.getLocalClassName());
            source.setResult(null);
        }
        return source.getTask();
    }
}
