/*
 * Holds the state of one background resource download and connects Unity, DownloadService and the
 * tasks. startDownload stores the file list, CDN address and temp path, then starts the service,
 * which takes files from mFileInfoList and reports each running task through RefreshDownInfo.
 * Broadcasts from the service reach DownloadReceiver, which records finished sizes, reports
 * progress to SdkManager and pauses on errors. mStatus gates the pause and resume commands.
 * setDownloadPending must run before any download, because it supplies the Context that both
 * commands and the receiver use.
 */
package com.unity3d.backgrounddownload;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.game.adapter.SdkManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DownloadService 的数据来源：文件列表、CDN 地址、临时目录、通知设置。
 * 它还接收服务的广播，把进度和结果告诉 Unity。
 */
public class DownloadManager {
    private static final String TAG = "BackgroundDownload";
    private static DownloadManager mInstance;

    private Context mContext;
    private PendingIntent mDownloadPending;
    /**
     * This is the default notification icon until setSmallIcon replaces it.
     */
    private int mSmallIcon = R.drawable.download_notify_icon;
    private boolean mIsDev = false;
    /**
     * null means the check has not run yet. The first call to checkHarmonyOS stores the result
     * here.
     */
    private Boolean mIsHarmonyOS;
    private String mUnityObjectName = "";
    private String mCDNUrl = "";
    private String mTempPath = "";
    // 还没开始的文件，服务直接从这个 List 里取
    private CopyOnWriteArrayList<FileInfo> mFileInfoList = new CopyOnWriteArrayList<>();
    private List<FileInfo> mAllFileList = new CopyOnWriteArrayList<>(); // 本次全部文件
    private ConcurrentHashMap<String, Long> mFinishSizes = new ConcurrentHashMap<>(); // 已完成 name -> 大小
    private ConcurrentHashMap<String, DownloadService.DownloadTask> mRunTasks = new ConcurrentHashMap<>(); // 正在下载
    private long mKeepDownloadSize = 0; // 已下载大小，只增不减
    /**
     * 0 means idle, meaning not started or finished.
     */
    private volatile int mStatus = 0; // 1 下载中 2 暂停

    public static synchronized DownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }
        return mInstance;
    }

    public void log(String msg) {
        if (mIsDev) {
            Log.d(TAG, msg);
        }
    }

    public void setDevelopType(boolean isDev) {
        mIsDev = isDev;
    }

    public boolean checkHarmonyOS() {
        if (mIsHarmonyOS == null) {
            try {
                Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
                // The brand method is called by reflection and its result is compared to "harmony"
                // ignoring case. Any reflection failure counts as false, and the result is cached.
                mIsHarmonyOS = "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(buildEx)));
            } catch (Throwable e) {
                mIsHarmonyOS = false;
            }
        }
        return mIsHarmonyOS;
    }

    /**
     * 点击通知回到游戏
     */
    public void setDownloadPending(Activity activity) {
        Context context = activity.getApplicationContext();
        // The receiver is registered again only when the application context changes, so repeated
        // calls do not stack receivers.
        if (mContext != context) {
            // 每个应用 Context 注册一次广播接收
            mContext = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadService.ACTION_FINISH);
            filter.addAction(DownloadService.ACTION_FAILED);
            filter.addAction(DownloadService.ACTION_CATCH);
            filter.addAction(DownloadService.ACTION_TIMEOUT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the export flag is required, and NOT_EXPORTED limits delivery to
                // this app's own broadcasts.
                mContext.registerReceiver(new DownloadReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(new DownloadReceiver(), filter);
            }
        }
        // A SINGLE_TOP intent to the activity's own class brings the running game to the front
        // instead of stacking a new copy.
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The immutable flag is added only on API 23 and above, where it exists.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        mDownloadPending = PendingIntent.getActivity(activity, 0, intent, flags);
    }

    public PendingIntent getDownloadPending() {
        return mDownloadPending;
    }

    public void setSmallIcon(int icon) {
        mSmallIcon = icon;
    }

    public int getSmallIcon() {
        return mSmallIcon;
    }

    public CopyOnWriteArrayList<FileInfo> getFileInfoList() {
        return mFileInfoList;
    }

    public String getCDNUrl() {
        return mCDNUrl;
    }

    public String getTempPath() {
        return mTempPath;
    }

    /**
     * 下载失败后用来判断有没有网络的地址，系统属性 download.netcheck.url 可以改（测试指向本机）
     */
    public String getNetCheckUrl() {
        // The system property, when set, replaces the built-in address.
        return System.getProperty("download.netcheck.url", "http://www.baidu.com");
    }

    public boolean checkDownloadStatus(int status) {
        return mStatus == status;
    }

    /**
     * type 1 任务开始, 2 任务结束离开, 4 全部停止
     */
    public void RefreshDownInfo(int type, String name, DownloadService.DownloadTask task) {
        // Type 3 and any other value leave the running-task map unchanged.
        if (type == 1) {
            mRunTasks.put(name, task);
        } else if (type == 2) {
            mRunTasks.remove(name);
        } else if (type == 4) {
            mRunTasks.clear();
        }
    }

    /**
     * 总大小：完成的文件用实际大小，其余用列表给的大小
     */
    public long getDownloadSize() {
        // Example: files a (100) and b (200), where a finished with an actual size of 120, give
        // 120 + 200 = 320.
        long size = 0;
        for (FileInfo fileInfo : mAllFileList) {
            Long finish = mFinishSizes.get(fileInfo.name);
            size += finish != null ? finish : fileInfo.size;
        }
        return size;
    }

    /**
     * 已下载：完成的文件 + 正在下载的任务。任务失败重试时会短暂变小，所以只保留最大值
     */
    public synchronized long getTotalDownloadSize() {
        // Example: the earlier kept value is 500. A retried task restarts at 0, so finished 400
        // plus running 50 gives 450, and 500 is still returned.
        long size = 0;
        for (long finish : mFinishSizes.values()) {
            size += finish;
        }
        for (DownloadService.DownloadTask task : mRunTasks.values()) {
            size += task.getFinishedSize();
        }
        mKeepDownloadSize = Math.max(mKeepDownloadSize, size);
        return mKeepDownloadSize;
    }

    /**
     * 任务失败时先记下当前进度，重试期间大小不会倒退
     */
    public void keepDownloadSize() {
        // Only the side effect is wanted: the current maximum is stored in mKeepDownloadSize.
        getTotalDownloadSize();
    }

    public void startDownload(String objectName, String cdnUrl, String tempPath, List<FileInfo> files) {
        mUnityObjectName = objectName;
        mCDNUrl = cdnUrl;
        mTempPath = tempPath;
        // Two separate copies are made. The service removes entries from mFileInfoList as it
        // starts them, while mAllFileList keeps the full set for totals and the completion check.
        mAllFileList = new CopyOnWriteArrayList<>(files);
        mFileInfoList = new CopyOnWriteArrayList<>(files);
        mFinishSizes.clear();
        mKeepDownloadSize = 0;
        // The status is set before the start command, so broadcasts from the new run see it as
        // running.
        mStatus = 1;
        sendCommand(new Intent(DownloadService.ACTION_START));
    }

    public void pauseDownload() {
        // Pausing works only from the running state. A second pause or a pause while idle sends
        // nothing.
        if (mStatus == 1) {
            mStatus = 2;
            sendCommand(new Intent(DownloadService.ACTION_STOP));
        }
    }

    public void resumeDownload() {
        // Resuming works only from the paused state, so an idle manager does not restart the
        // service.
        if (mStatus == 2) {
            mStatus = 1;
            sendCommand(new Intent(DownloadService.ACTION_RETRY));
        }
    }

    private void sendCommand(Intent intent) {
        // mContext comes from setDownloadPending. Without that call there is no Context to start
        // the service with.
        intent.setClass(mContext, DownloadService.class);
        mContext.startService(intent);
    }

    private void sendUnity(String func, String name, int errorCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("downloadName", name);
            json.put("errorCode", errorCode);
            // The message goes to the Unity object named in startDownload, as a JSON object with
            // downloadName and errorCode.
            UnityPlayer.UnitySendMessage(mUnityObjectName, func, json.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 只处理本应用的服务发出的广播
            if (!context.getPackageName().equals(intent.getStringExtra("appPakegeName"))) {
                return;
            }
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            String action = intent.getAction();
            log("DownloadReceiver " + action + " " + fileInfo.name);
            if (DownloadService.ACTION_FINISH.equals(action)) {
                // The size recorded is the one in the broadcast FileInfo, which holds the actual
                // downloaded size.
                mFinishSizes.put(fileInfo.name, fileInfo.size);
                DownloadService.updateNotificationForProgress();
                SdkManager.onUpdateResProgress(getTotalDownloadSize(), getDownloadSize(), fileInfo.name);
                // Completion is judged by the count of distinct finished names against the full
                // list. A file that never broadcasts a finish keeps the download from completing.
                if (mFinishSizes.size() >= mAllFileList.size()) { // 全部文件已就位
                    mStatus = 0;
                    SdkManager.onDownloadFinish();
                    // The service is stopped only after Unity has been told the download is
                    // finished.
                    context.stopService(new Intent(context, DownloadService.class));
                }
            } else if (DownloadService.ACTION_FAILED.equals(action)) {
                // 5 cdn没有该文件：暂停，Unity 恢复时重下；6 移动失败：暂停，但该文件在移动前已移出下载队列，恢复不再下它，也不会有 OnDownloadFinish
                pauseDownload();
                sendUnity("OnDownloadError", fileInfo.name, intent.getIntExtra("errorCode", 0));
            } else if (DownloadService.ACTION_CATCH.equals(action)) {
                // 暂停中不重试，恢复时会从临时文件续传
                if (mStatus == 1) {
                    // The failed file is sent back to the service for a retry while the download
                    // is still running.
                    Intent service = new Intent(DownloadService.ACTION_CATCH);
                    service.putExtra("fileInfo", fileInfo);
                    sendCommand(service);
                }
            } else if (DownloadService.ACTION_TIMEOUT.equals(action)) {
                // 没网：暂停，等 Unity 恢复
                pauseDownload();
                sendUnity("OnDownloadNoNetwork", fileInfo.name, 0);
            }
        }
    }
}
