/*
 * Static entry points that Unity calls by reflection. Each one forwards to the DownloadManager
 * singleton or to DownloadService's static settings, and startDownload first parses the file list
 * from JSON. setDownloadPending has to be called before startDownload, pauseDownload or
 * resumeDownload.
 */
package com.unity3d.backgrounddownload;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity 调用的静态接口（AndroidJavaClass.CallStatic）
 */
public class Downloader {

    /**
     * 点击通知回到游戏，也是服务用的 Context，要在下载前调用
     */
    public static void setDownloadPending(Activity activity) {
        DownloadManager.getInstance().setDownloadPending(activity);
    }

    public static void setSmallIcon(int icon) {
        DownloadManager.getInstance().setSmallIcon(icon);
    }

    /**
     * 开发模式才打日志
     */
    public static void isDevelopType(boolean isDev) {
        DownloadManager.getInstance().setDevelopType(isDev);
    }

    /**
     * 开始下载
     * objectName: 接收错误消息的 Unity 对象 (OnDownloadError / OnDownloadNoNetwork)
     * filesJson: [{"name":"a","cdnFilePath":"res/a.ab","destPath":"/sdcard/.../a.ab","size":1024}]
     */
    public static void startDownload(String objectName, String cdnUrl, String tempPath, String filesJson) throws JSONException {
        // Malformed JSON, or an item missing name, cdnFilePath or destPath, throws JSONException
        // back to Unity before any state changes.
        JSONArray array = new JSONArray(filesJson);
        List<FileInfo> files = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // optLong gives 0 when "size" is missing, so that file adds nothing to the total until
            // it finishes.
            files.add(new FileInfo(item.getString("name"), item.getString("cdnFilePath"), item.getString("destPath"), item.optLong("size")));
        }
        // This replaces any earlier list, finished sizes and progress, and restarts the service.
        DownloadManager.getInstance().startDownload(objectName, cdnUrl, tempPath, files);
    }

    // 暂停 ACTION_STOP
    public static void pauseDownload() {
        DownloadManager.getInstance().pauseDownload();
    }

    // 恢复 ACTION_RETRY
    public static void resumeDownload() {
        DownloadManager.getInstance().resumeDownload();
    }

    public static void setMaxDownloadThread(int number) {
        // The thread limit is passed straight to the service's static setting and is not checked
        // here.
        DownloadService.setMaxDownloadThread(number);
    }

    // MB/s, 0 不限制
    public static void setMaxDownloadSpeed(float speed) {
        DownloadService.setMaxDownloadSpeed(speed);
    }
}
