/*
 * Maps share-platform names to Android package names and checks whether a package is installed. It
 * also loads a bitmap from a local file or an http(s) address. Every method is a static helper,
 * and no state is shared between them.
 */
package com.game.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtils {

    /**
     * Share platform names sent by Unity -> app package names. Unknown names are taken as
     * package names already.
     */
    public static String getApplicationPackageName(String platname) {
        // The lowercased name is used only for matching. The default branch returns the argument
        // unchanged, so "Com.Example.App" comes back with its capitals intact.
        switch (platname.toLowerCase()) {
            case "facebook":
                return "com.facebook.katana";
            case "messenger":
                return "com.facebook.orca";
            case "instagram":
                return "com.instagram.android";
            case "twitter":
                return "com.twitter.android";
            case "line":
                return "jp.naver.line.android";
            case "whatsapp":
                return "com.whatsapp";
            case "wechat":
                return "com.tencent.mm";
            case "qq":
                return "com.tencent.mobileqq";
            case "weibo":
                return "com.sina.weibo";
            case "douyin":
                return "com.ss.android.ugc.aweme";
            default:
                return platname;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details. The call is used only for its
            // NameNotFoundException, which means the package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 从本地路径或Url读取图片, 读不到时返回null
     */
    public static Bitmap openImage(String path) {
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
                // try-with-resources closes the stream before the finally block disconnects the
                // connection.
                try (InputStream is = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    conn.disconnect();
                }
            }
            // decodeFile returns null when the file is missing or cannot be decoded. No exception
            // is raised in that case.
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            SdkManager.log("openImage fail " + path + " " + e);
            return null;
        }
    }
}
