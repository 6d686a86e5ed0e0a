/*
 * Runs a short-lived translucent activity that either asks for the external storage permissions or
 * lets the user pick a gallery image, then reports back through static callbacks. The static entry
 * methods store the caller's callback and then start this activity with a "code" extra. onCreate
 * dispatches on that code, and the permission or activity result handler invokes the stored
 * callback and finishes. onDestroy clears the callbacks and the code, so a result that arrives
 * after the activity is gone is dropped.
 */
package com.zaldelor.aplussdk.base.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zaldelor.aplussdk.base.ui.APJBaseFragment;

/**
 * 透明的辅助页面，
 * ①申请存储权限
 * ②选择相册图片
 */
public class APJAlphaUtil extends AppCompatActivity {

    public static int NotifyRequestCode = 300;
    /**
     * StorageCode and PhotoCode serve both as the "code" extra that picks the task and as the
     * request code matched in the result handlers.
     */
    private static int StorageCode = 200;
    private static int PhotoCode = 201;
    private static int currentCode = 0;
    /**
     * These callbacks are static, so only one pending request of each kind exists; a second call
     * before the first finishes overwrites the earlier callback.
     */
    private static VCallback permissionCallback;
    private static Callback<String> photoCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // A missing intent, a missing extra or an unknown code finishes the activity at once
        // without calling a callback.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("code")) {

                currentCode = getIntent().getExtras().getInt("code");

                if (currentCode == StorageCode) {
                    // 申请储存卡权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, StorageCode);

                } else if (currentCode == PhotoCode) {
                    // 选择照片
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // onActivityResult reads only the single URI from getData(), so at most one
                    // picked image reaches the callback.
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 6);
                    startActivityForResult(intent, currentCode);

                } else {
                    finish();
                }

            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    /**
     * When both permissions are already granted, the callback runs synchronously on the caller's
     * thread and no activity starts. With no current activity nothing happens, and the callback is
     * never called.
     */
    public static void requestStoragePermission(VCallback callback) {
        Activity activity = APJDeviceUtil.getActivity();
        if (activity != null) {
            boolean ok = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean ok2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (ok && ok2) {
                callback.callback();
            } else {
                permissionCallback = callback;
                Intent intent = new Intent(activity, APJAlphaUtil.class);
                intent.putExtra("code", StorageCode);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * 选择相册里的图片
     */
    public static void selectPhoto(Callback<String> callback) {
        Activity activity = APJDeviceUtil.getActivity();
        if (activity != null) {
            photoCallback = callback;
            Intent intent = new Intent(activity, APJAlphaUtil.class);
            intent.putExtra("code", PhotoCode);
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A touch that reaches this activity closes it; onDestroy then clears the callbacks, so
        // the pending request ends without any callback.
        finish();
        return super.onTouchEvent(event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentCode = 0;
        permissionCallback = null;
        photoCallback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            APJBaseFragment.resetCenterWindow(getWindow());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callback fires whatever the user chose, because grantResults is not examined, so it
        // signals only that the request has finished.
        if (requestCode == StorageCode) {
            if (permissionCallback != null) {
                permissionCallback.callback();
            }
        }
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        APJDeviceUtil.print("APJAlphaUtil onActivityResult() requestCode = " + requestCode);
        if (requestCode == PhotoCode) {
            // A cancelled or empty pick skips the callback entirely; a non-null URI can still
            // yield a null path from getPathFromURI.
            if (data != null && data.getData() != null) {
                String path = getPathFromURI(data.getData());
                if (photoCallback != null) {
                    photoCallback.callback(path);
                }
            }
        }
        this.finish();
    }


    /**
     * Returns the MediaStore DATA path of the first row, or null when the query finds no row or the
     * provider gives no cursor.
     */
    public String getPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

}
