package com.game.adapter;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App更新下载 (startUpdateApp): downloads the APK at the URL into the app's files dir on a
 * background thread and tells Unity the progress, then the file's uri (for installAPK) or the
 * failure. Not the resource downloader of com.unity3d.backgrounddownload.
 */
public class DownloadService {

    public static void start(Context context, String url) {
        // The application context's files directory is resolved on the calling thread. The worker
        // then needs no Context.
        final File dir = context.getApplicationContext().getFilesDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, dir);
            }
        }, "AppUpdateDownload").start();
    }

    private static void download(String url, File dir) {
        // The file name comes from the URL's last path segment, so ".../game.apk?v=2" saves as
        // "game.apk". A URL with no path uses "update.apk".
        String name = Uri.parse(url).getLastPathSegment();
        File apkFile = new File(dir, name == null ? "update.apk" : name);
        // Bytes are written to "<name>.tmp", so a partial download never sits under the final APK
        // name.
        File tmpFile = new File(dir, apkFile.getName() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as a failure before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SdkManager.log("update download fail, http " + conn.getResponseCode() + " " + url);
                SdkManager.onUpdateAppFailure();
                return;
            }
            // This is -1 when the server sends no length, and that switches progress to per-chunk
            // reporting.
            long total = conn.getContentLengthLong();
            long downloaded = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmpFile)) {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    downloaded += len;
                    // 按百分比上报进度; 总大小未知时每块都上报
                    int percent = total > 0 ? (int) (downloaded * 100 / total) : -1;
                    if (percent != lastPercent || total <= 0) {
                        lastPercent = percent;
                        SdkManager.onUpdateAppProgress(downloaded, total);
                    }
                }
            }
            // A size mismatch or a failed rename both count as failure, and the temp file is
            // deleted.
            if ((total > 0 && downloaded != total) || !tmpFile.renameTo(apkFile)) {
                SdkManager.log("update download incomplete " + downloaded + "/" + total);
                tmpFile.delete();
                SdkManager.onUpdateAppFailure();
                return;
            }
            SdkManager.onUpdateAppCompleted(Uri.fromFile(apkFile).toString());
        } catch (Exception e) {
            SdkManager.log("update download fail " + e);
            tmpFile.delete();
            SdkManager.onUpdateAppFailure();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
