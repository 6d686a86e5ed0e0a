// Stand-in for Google Sign-In: reads the account from the sign-in screen's result, which resultIntent builds (for a test or the start).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {
    // 登录被取消（没有账号的结果）
    static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    // 登录界面返回的结果（测试或启动示例用它模拟用户选择的账号）
    public static Intent resultIntent(String id, String displayName) {
        // resultIntent has no counterpart in the public GoogleSignIn class; it builds the result
        // intent a real sign-in screen would return.
        Intent data = new Intent(GoogleSignInClient.ACTION_SIGN_IN);
        data.putExtra("id", id);
        data.putExtra("displayName", displayName);
        return data;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null || id.isEmpty()) {
            source.setException(new ApiException(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        } else {
            source.setResult(new GoogleSignInAccount(id, data.getStringExtra("displayName")));
        }
        return source.getTask();
    }
}
