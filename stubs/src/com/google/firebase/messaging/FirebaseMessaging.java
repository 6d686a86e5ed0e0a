// Stand-in for Firebase Cloud Messaging: getToken() hands back the token fed by setToken (a test or the start).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    // 喂入推送 token（测试或启动示例调用）
    public static void setToken(String value) {
        token = value;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (token == null) {
            source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        } else {
            source.setResult(token);
        }
        return source.getTask();
    }
}
