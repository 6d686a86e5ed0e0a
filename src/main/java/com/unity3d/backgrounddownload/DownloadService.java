/*
 * Runs a foreground download service that fetches a queue of files from a CDN base URL into a temp
 * folder and then moves each one to its destination path. onCreate posts the progress
 * notification, and onStartCommand acts on the intent's action. On a start, the file list is
 * loaded from DownloadManager and openDownloadTask moves files from the pending list into running
 * DownloadTasks, up to MAX_DOWNLOAD_THREAD at a time. Each task's thread resumes from its temp
 * file, shares one bandwidth throttle with the other threads, broadcasts its outcome and, on
 * success, calls openDownloadTask again to fill the freed slot. When checkHarmonyOS is true, a
 * looping player runs alongside the downloads, with its volume derived from the system music
 * volume.
 */
package com.unity3d.backgrounddownload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
    /**
     * START, RETRY, STOP and CATCH are handled in onStartCommand; FINISH, FAILED, TIMEOUT and
     * CATCH are also used as broadcast actions by the download threads.
     */
    public static final String ACTION_START = "ACTION_START";//开始命令
    public static final String ACTION_RETRY = "ACTION_RETRY";// 恢复命令
    public static final String ACTION_STOP = "ACTION_STOP";// 暂停命令
    public static final String ACTION_CATCH = "ACTION_CATCH";// 捕获一次异常命令
    public static final String ACTION_TIMEOUT = "ACTION_TIMEOUT";// 没网的异常命令
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_FINISH = "ACTION_FINISH";
    public static final String ACTION_FAILED = "ACTION_FAILED";
    /**
     * Static so that the static updateNotificationForProgress can reach them; both are set in
     * onCreate, and the id is the current time truncated to an int.
     */
    public static NotificationManager mNotificationManager;
    public static int mNotifyId;
    /**
     * Pending files; openDownloadTask takes them from the front, and ACTION_START replaces the
     * whole list with the manager's list.
     */
    private static CopyOnWriteArrayList<FileInfo> mFileList = new CopyOnWriteArrayList<>(); // 原始List，未下载
    /**
     * Files whose task has started but not yet finished; checkDownloadFile uses it to skip
     * duplicates by name, and ACTION_RETRY restarts every entry.
     */
    private static CopyOnWriteArrayList<FileInfo> mDownloadFileList = new CopyOnWriteArrayList<>(); // 下载队列的List
    /**
     * Running or paused tasks keyed by file name; its size is the concurrency count, and a second
     * task for the same name replaces the first entry.
     */
    private static ConcurrentHashMap<String, DownloadTask> mTaskList = new ConcurrentHashMap<>();//下载队列map
    /**
     * Bytes already present in temp files when their tasks were built, summed over all tasks and
     * adjusted through addCacheDownloadSize.
     */
    public static long mCacheDownloadSize = 0;
    // 默认的线程池线程数量 1
    public static int MAX_DOWNLOAD_THREAD = 1;
    public static String VOLUME_CHANGED = "VOLUME_CHANGED";
    /**
     * Bytes per second allowed across all threads together; 0 turns the throttle off.
     */
    private static int bandWidthLimit = 0;    //默认不限制
    public String DOWNLOAD_CHANNEL_ID = "DOWNLOAD_CHANNEL_ID";
    public String DOWNLOAD_CHANNEL_NAME = "DOWNLOAD_CHANNEL_NAME";
    /**
     * Bytes counted since the last throttle reset and the time of that reset, shared by every
     * DownloadThread of this service; lastTime starts at 0, so the first check never sleeps.
     */
    int bytesReadBandWidth = 0;
    long lastTime = 0;
    // Guards the two fields above. openDownloadTask's lock is not used, so a throttle sleep holds
    // up only the other downloads.
    private final Object bandWidthLock = new Object();
    /**
     * The player and equalizer exist only when checkHarmonyOS was true in onCreate; the other
     * paths check mMediaPlayer for null.
     */
    private MediaPlayer mMediaPlayer;
    private Equalizer equalizer;
    private AudioManager mAudioManager;
    /**
     * Makes getVolumeValue raise a muted music stream at most once per service creation.
     */
    private boolean mVolumeReset = false;
    /**
     * Static so the progress update can reuse it; it stays null until onCreate runs, and until
     * then updateNotificationForProgress does nothing.
     */
    private static NotificationCompat.Builder mBuilder;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVolumeReset = false;
        if (DownloadManager.getInstance().checkHarmonyOS()) {
            DownloadManager.getInstance().log("DownloadService onCreate checkHarmonyOS");
            // 创建循环播放的播放器
            mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.music);
            mMediaPlayer.setLooping(true);
            // Attaches an equalizer at priority 0 to the player's audio session and sets every
            // band it reports to level 1.
            equalizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
            for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                equalizer.setBandLevel((short) i, (short) 1);
            }
            // The player volume comes from the current system music volume; see getVolumeValue for
            // the mapping.
            float volume = getVolumeValue();
            mMediaPlayer.setVolume(volume, volume);

        }
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyId = (int) System.currentTimeMillis();
        // The channel is created only on Android O and later, and only if it does not exist yet,
        // so a repeated onCreate reuses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(DOWNLOAD_CHANNEL_ID) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, DOWNLOAD_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            // 不显示角标
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        PendingIntent contentIntent = DownloadManager.getInstance().getDownloadPending();
        int resID = DownloadManager.getInstance().getSmallIcon();
        mBuilder = new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
                .setContentTitle("Downloading:0%")
                .setSmallIcon(resID)
                .setProgress(100, 0, false)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent);
        // notify and startForeground use the same id, so later progress updates replace this
        // foreground notification in place.
        mNotificationManager.notify(mNotifyId, mBuilder.build());
        startForeground(mNotifyId, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command starts a new thread that calls mMediaPlayer.start; after stopPlayMusic the
        // null check makes this do nothing.
        if (DownloadManager.getInstance().checkHarmonyOS()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startPlayMusic();
                }
            }).start();
        }
        // A null intent is ignored apart from the music start above.
        if (intent != null) {
            if (intent.getAction().equals(ACTION_START)) {
                mCacheDownloadSize = 0; // 重置缓存的下载大小
                // stopAllDownloadTask stops the running tasks and waits for their threads. Their files
                // leave the in-progress list, so the new list starts them again.
                stopAllDownloadTask();
                // Emptying the in-progress list keeps checkDownloadFile from skipping files that
                // were stopped just above.
                mDownloadFileList.clear();
                mFileList = DownloadManager.getInstance().getFileInfoList(); //读取列表
                DownloadManager.getInstance().log("onStartCommand：" + mFileList.size());
                openDownloadTask(); //执行下载
            } else if (intent.getAction().equals(ACTION_RETRY)) {
                mCacheDownloadSize = 0; // 重置缓存的下载大小
                stopAllDownloadTask();
                DownloadManager.getInstance().log("恢复下载的数量:" + mDownloadFileList.size());
                for (FileInfo fileInfo : mDownloadFileList) {
                    DownloadTask downloadTask = downloadFile(fileInfo);
                    mTaskList.put(fileInfo.name, downloadTask);
                    DownloadManager.getInstance().RefreshDownInfo(1, fileInfo.name, downloadTask); //刷新
                }
                openDownloadTask();
            } else if (intent.getAction().equals(ACTION_STOP)) {
                DownloadManager.getInstance().log("暂停下载");
                for (DownloadTask task : mTaskList.values()) {
                    task.isPause = true;
                }
            } else if (intent.getAction().equals(ACTION_CATCH)) {
                DownloadManager.getInstance().log("文件下载异常 DownloadService");
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                // Replaces the task for the file carried in the intent's fileInfo extra with a
                // fresh one that resumes from its temp file.
                againDownloadTask(fileInfo);
            } else if (intent.getAction().equals(VOLUME_CHANGED)) {
                if (mMediaPlayer != null) {
                    float volume = getVolumeValue();
                    mMediaPlayer.setVolume(volume, volume);
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                DownloadManager.getInstance().log("蓝牙事件 链接");
                if (mMediaPlayer != null) {
                    float volume = getVolumeValue();
                    // With a Bluetooth connection the player volume is doubled, for example 0.2
                    // becomes 0.4.
                    volume *= 2;
                    mMediaPlayer.setVolume(volume, volume);
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                DownloadManager.getInstance().log("蓝牙事件 断开");
                if (mMediaPlayer != null) {
                    float volume = getVolumeValue();
                    mMediaPlayer.setVolume(volume, volume);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private float getVolumeValue() {
        // The AudioManager is looked up once and cached.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取系统最大音量
        int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // If the music stream is muted, it is set to 1 once so that the volume read afterwards is
        // no longer 0.
        if (!mVolumeReset && curVolume == 0) {
            mVolumeReset = true;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            DownloadManager.getInstance().log("系统音量 重新设置：" + curVolume);
        }
        // Maps the system volume inversely onto the player volume: 0 of 15 gives 0.35, 5 of 15
        // gives about 0.234, and 15 of 15 gives 0.002.
        float volume = (float) (0.35 - 0.348 * ((float) curVolume / (float) maxVolume));
        DownloadManager.getInstance().log("系统音量 curVolume：" + curVolume + "       maxVolume:" + maxVolume + "       volume:" + volume);
        return volume;
    }

    private void startPlayMusic() {
        DownloadManager.getInstance().log("refreshHarmonyOS 222");
        if (mMediaPlayer != null) {
            DownloadManager.getInstance().log("startPlayMusic: 启动后台播放音乐");
            mMediaPlayer.start();
        }
    }

    private void stopPlayMusic() {
        DownloadManager.getInstance().log("refreshHarmonyOS 333");
        if (mMediaPlayer != null) {
            DownloadManager.getInstance().log("stopPlayMusic: 关闭后台播放音乐");
            // Stops and releases both the player and its equalizer; the null set afterwards turns
            // later volume intents and startPlayMusic into no-ops.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            equalizer.release();
        }
        mMediaPlayer = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().log("关闭下载服务");
        // Every thread is stopped and joined before the lists are cleared, so no thread is still
        // writing a temp file during teardown.
        stopAllDownloadTask();
        mFileList.clear();
        mDownloadFileList.clear();
        if (DownloadManager.getInstance().checkHarmonyOS()) {
            stopPlayMusic();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * openDownloadTask reads this value both as its loop count and as its slot cap, so a change
     * takes effect on its next call.
     */
    public static void setMaxDownloadThread(int number) {
        MAX_DOWNLOAD_THREAD = number;
    }

    /**
     * 限制最大下载速度
     * speed :MB/s
     */
    public static void setMaxDownloadSpeed(float speed) {
        // Converts MB/s to bytes per second, for example 0.5 becomes 524288; 0 turns the throttle
        // off.
        bandWidthLimit = (int) (1024 * 1024 * speed);
    }

    /**
     * Synchronized because finishing download threads call it from their own threads while
     * commands may call it at the same time.
     */
    public synchronized void openDownloadTask() {
        // Nothing starts unless DownloadManager reports status 1 for downloads.
        if (!DownloadManager.getInstance().checkDownloadStatus(1)) {
            return;
        }

        DownloadManager.getInstance().log("openDownloadTask：" + mFileList.size());
        // An empty pending list is reloaded from the manager when the manager still has files.
        if (mFileList.size() == 0 && DownloadManager.getInstance().getFileInfoList().size() != 0) { // 再次读取一下
            mFileList = DownloadManager.getInstance().getFileInfoList();
        }
        // Each pass starts at most one task while a slot is free. With a cap of 2, one task
        // running and three files pending, the first pass fills the second slot and the second
        // pass does nothing.
        for (int i = 0; i < MAX_DOWNLOAD_THREAD; i++) {
            if (mFileList.size() > 0) {
                if (mTaskList.size() < MAX_DOWNLOAD_THREAD) {
                    FileInfo item = mFileList.remove(0);
                    // A file already in progress is still removed from the pending list but is not
                    // started, so that pass starts nothing.
                    if (!checkDownloadFile(item)) {
                        mDownloadFileList.add(item);
                        DownloadTask downloadTask = downloadFile(item);
                        mTaskList.put(item.name, downloadTask);
                        DownloadManager.getInstance().RefreshDownInfo(1, item.name, downloadTask); //刷新
                    }
                }
            }
        }
    }

    private boolean checkDownloadFile(FileInfo fileInfo) {
        // Files are matched by name only, with a linear scan.
        for (FileInfo item : mDownloadFileList) {
            if (item.name.equals(fileInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static and blocking: each task is flagged and its thread joined in turn. The in-progress
     * list is left as it is, which is what ACTION_RETRY relies on, and code 4 tells the manager
     * that every task is gone.
     */
    public static void stopAllDownloadTask() {
        for (DownloadTask task : mTaskList.values()) {
            task.stopLoad();
        }
        mTaskList.clear();
        DownloadManager.getInstance().RefreshDownInfo(4, "", null); //刷新
    }

    public void removeDownloadingFile(FileInfo fileInfo) {
        // Removing while looping works because the copy-on-write list iterates over a snapshot;
        // only the first match by name is removed.
        for (FileInfo item : mDownloadFileList) {
            if (item.name.equals(fileInfo.name)) {
                mDownloadFileList.remove(item);
                break;
            }
        }
    }

    public DownloadTask downloadFile(FileInfo fileInfo) {
        DownloadManager.getInstance().log("准备下载的文件:" + fileInfo.name);
        // The constructor adds the existing temp length to the cache total before the thread
        // starts; callers must put the returned task into mTaskList themselves.
        DownloadTask downloadTask = new DownloadTask(DownloadService.this, fileInfo);
        downloadTask.downLoad(); //开始下载
        return downloadTask;
    }

    public void removeDownloadTask(FileInfo fileInfo) {
        // Code 2 tells the manager that this file's task has left the running set.
        mTaskList.remove(fileInfo.name);
        DownloadManager.getInstance().RefreshDownInfo(2, fileInfo.name, null); //刷新
    }

    public void againDownloadTask(FileInfo fileInfo) {
        DownloadManager.getInstance().log("文件下载异常 againDownloadTask");
        // The new task counts the temp file again, so the failed task's count is taken back.
        DownloadTask failed = mTaskList.get(fileInfo.name);
        if (failed != null) {
            addCacheDownloadSize(-failed.mstartSize);
        }
        removeDownloadTask(fileInfo);
        DownloadTask downloadTask = downloadFile(fileInfo);
        mTaskList.put(fileInfo.name, downloadTask);
        DownloadManager.getInstance().RefreshDownInfo(1, fileInfo.name, downloadTask); //刷新
    }

    public static long getCacheDownloadSize() {
        return mCacheDownloadSize;
    }

    /**
     * Adds to the running total rather than replacing it. Each task constructor passes its
     * existing temp-file length, and a negative size takes a count back.
     */
    public static void addCacheDownloadSize(long size) {
        mCacheDownloadSize += size;
    }

    /**
     * Counts every entry in the map, paused tasks included.
     */
    public static int getDownloadNumber() {
        return mTaskList.size();
    }


    /**
     * totalSize holds the overall size and downloadedSize the bytes done. 250 of 1000 shows 25%,
     * and a zero overall size shows 0%.
     */
    public static void updateNotificationForProgress() {
        if (mBuilder != null) {
            long totalSize = DownloadManager.getInstance().getDownloadSize();
            long downloadedSize = DownloadManager.getInstance().getTotalDownloadSize();
            int percent = 0;
            if (totalSize > 0) {
                // Worked in float and truncated, so 333 of 1000 shows 33%.
                percent = (int) (downloadedSize * 100.0F / totalSize);
            }
            String title = "Downloading:" + percent + "%";
            mBuilder.setContentTitle(title).setProgress(100, percent, false);
            mNotificationManager.notify(mNotifyId, mBuilder.build());
        }
    }

    /**
     * An inner class, so its thread calls the service's openDownloadTask, removeDownloadTask and
     * removeDownloadingFile directly.
     */
    class DownloadTask {
        private FileInfo mFileInfo;
        private Context mContext;
        private String mTempPath;
        private String mTempFilePath;
        /**
         * Bytes written by the current run; it is reset to 0 when a failure is reported.
         */
        private long mFinished = 0;
        public boolean isPause = false;
        private DownloadThread downLoadThread;
        /**
         * Length of the temp file when the task was built, used as the resume offset; it is reset
         * to 0 when the server ignores the Range request.
         */
        private long mstartSize = 0;

        /**
         * 初始化
         */
        public DownloadTask(Context context, FileInfo fileInfo) {
            mContext = context;
            mFileInfo = fileInfo;
            mTempPath = DownloadManager.getInstance().getTempPath();
            // The file name may contain subfolders, which is why the parent of the temp file is
            // created next.
            mTempFilePath = String.format("%s/%s", mTempPath, mFileInfo.name);
            File fileTmp = new File(mTempFilePath);
            File tempDir = new File(fileTmp.getParent());
            if (!tempDir.exists()) {
                DownloadManager.getInstance().log("文件夹不存在  创建文件夹: " + fileTmp.getParent());
                tempDir.mkdirs();
            }
            // An existing partial file becomes the resume point, and its length is added to the
            // service-wide cache total.
            if (fileTmp.exists()) {
                long fileTmpSize = fileTmp.length();
                mstartSize = fileTmpSize;
                DownloadService.addCacheDownloadSize(fileTmpSize);
            }
            DownloadManager.getInstance().log("DownloadTask filePath:" + mFileInfo.destPath + "  开始写入的位置：" + mstartSize);
        }

        // 下载线程
        class DownloadThread extends Thread {

            @Override
            public void run() {
                super.run();
                // 设置路径
                int errorCode = 0;
                String ACTION = ACTION_FAILED;
                HttpURLConnection conn = null;
                // The URL is the CDN base URL joined with the file's cdnFilePath.
                String downloadUrl = getDownloadUrl();
                InputStream inStream = null;
                FileOutputStream fileOutStream = null;
                try {
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // A connect or read stall longer than 10 seconds throws, which lands in the
                    // catch and reports a failure.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("GET");
                    // Resumes from the current length of the temp file, which is opened in append
                    // mode below (on a 206) so new bytes continue after it.
                    if (mstartSize > 0) {
                        conn.setRequestProperty("Range", "bytes=" + mstartSize + "-"); // 设置获取实体数据的范围,断点位置
                    } else {
                        conn.connect();
                    }

                    // Only 200 and 206 lead to a download; any other status gives error code 5 and
                    // deletes the partial temp file.
                    int curStatus = conn.getResponseCode();
                    if (curStatus == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        // 获取文件大小
                        DownloadManager.getInstance().log("开始文件下载：" + mFileInfo.name + "   初始位置:" + mstartSize + "  cdn获取下载大小:0");
                        // On a 206 this is the number of remaining bytes, not the file size, and
                        // it is -1 when the server sends no length.
                        int fileSize = conn.getContentLength();
                        inStream = conn.getInputStream();

                        BufferedInputStream bis = new BufferedInputStream(inStream);
                        // A 200 to a ranged request carries the whole file, which then replaces the
                        // temp file instead of following it.
                        if (curStatus == HttpURLConnection.HTTP_OK && mstartSize > 0) {
                            DownloadService.addCacheDownloadSize(-mstartSize);
                            mstartSize = 0;
                        }
                        // Appends only when resuming, so a fresh or restarted download truncates
                        // the temp file.
                        fileOutStream = new FileOutputStream(mTempFilePath, mstartSize > 0);

                        byte[] buffer = new byte[2048];
                        // Reads 2048-byte chunks until end of stream; each chunk is written before
                        // the next read.
                        int len = bis.read(buffer);
                        while (len != -1) {
                            mFinished += len;
                            fileOutStream.write(buffer, 0, len);
                            len = bis.read(buffer);
                            //bandwidth limit
                            synchronized (bandWidthLock) {
                                // One counter covers all threads. Once the total since lastTime
                                // reaches the limit, the thread sleeps out the rest of that
                                // second: with a 1 MiB limit reached after 400 ms, it sleeps 600
                                // ms and then resets the window.
                                bytesReadBandWidth += len;
                                if (bandWidthLimit != 0 && bytesReadBandWidth >= bandWidthLimit) {
                                    long offsetTime = System.currentTimeMillis() - lastTime;
                                    DownloadManager.getInstance().log("下载量 时间   offsetTime：" + offsetTime);
                                    if (offsetTime < 1000) {
                                        if (offsetTime < 0) {
                                            offsetTime = 0;
                                        }
                                        try {
                                            Thread.sleep(1000 - offsetTime);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    lastTime = System.currentTimeMillis();
                                    bytesReadBandWidth = 0;
                                }
                            }

                            // A pause returns without any broadcast and keeps the temp file, so
                            // the next task for this file resumes from its length.
                            if (isPause) {
                                // 取消了下载，连接和文件流在 finally 中关闭
                                return;
                            }
                        }

                        //下载完成
                        removeDownloadingFile(mFileInfo);
                        if (moveTargetPath(mTempFilePath, mFileInfo.destPath)) {
                            removeDownloadTask(mFileInfo);
                            // Frees this task's slot and immediately starts the next pending file
                            // from this thread.
                            openDownloadTask(); //执行下载
                            // The final size is the resume offset plus this response's length, for
                            // example 300 resumed and 700 received give 1000.
                            mFileInfo.size = mstartSize + fileSize;
                            ACTION = ACTION_FINISH;
                            DownloadManager.getInstance().log("单文件下载完成:" + mFileInfo.name + "   size:" + mFileInfo.size);
                        } else {
                            // Error code 6 marks a finished download whose temp file could not be
                            // moved.
                            errorCode = 6;
                            DownloadManager.getInstance().log("单文件下载失败 移动未完成:" + mFileInfo.name);
                        }
                    } else {
                        // cdn没有该文件
                        errorCode = 5;
                        DownloadManager.getInstance().log("文件下载异常 cdn没有该文件：" + mFileInfo.name);
                        File fs = new File(mTempFilePath);
                        if (fs.exists()) {
                            fs.delete();
                        }
                    }
                    // The broadcast carries FINISH or FAILED with error code 0, 5 or 6, plus the
                    // file info and this package's name.
                    Intent intent = new Intent(ACTION);
                    intent.putExtra("appPakegeName", getPackageName());
                    intent.putExtra("fileInfo", mFileInfo);
                    intent.putExtra("errorCode", errorCode);
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 失败: 保存当前下载数据
                    downloadFailed();
                    DownloadManager.getInstance().log("文件下载异常   写入：" + mFileInfo.name + "当前写入大小:" + mFinished);
                } finally {
                    // The connection and both streams are closed on every path, the pause return
                    // included.
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }

                        if (inStream != null) {
                            inStream.close();
                        }

                        if (fileOutStream != null) {
                            fileOutStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DownloadManager.getInstance().log("文件下载异常   关闭：" + mFileInfo.name + "当前写入大小:" + mFinished);
                    }
                }
            }

            private void downloadFailed() {
                // The manager is asked to save its download size before the network probe, which
                // can take up to 1.5 seconds.
                DownloadManager.getInstance().keepDownloadSize();
                DownloadManager.getInstance().log("文件下载异常 保存下载数据");
                String action = "";
                // TIMEOUT is broadcast when the probe URL cannot be reached, and CATCH otherwise,
                // which onStartCommand answers by restarting the file.
                if (!isOpenNetWork(mContext)) {
                    action = ACTION_TIMEOUT;
                    DownloadManager.getInstance().log("文件下载异常 没有网络");
                } else {
                    action = ACTION_CATCH;
                }
                // After this reset, getFinishedSize reports only the resume offset.
                mFinished = 0;
                Intent intent = new Intent(action);
                intent.putExtra("fileInfo", mFileInfo);
                intent.putExtra("appPakegeName", getPackageName());
                mContext.sendBroadcast(intent);
            }

            private boolean isOpenNetWork(Context context) {
                HttpURLConnection con = null;
                try {
                    // Probes the manager's check URL with a 1.5-second connect timeout; only a 200
                    // counts as online, and any IOException counts as offline.
                    con = (HttpURLConnection) new URL(DownloadManager.getInstance().getNetCheckUrl()).openConnection();
                    con.setRequestProperty("User-Agent", "Test");
                    con.setRequestProperty("Connection", "close");
                    con.setConnectTimeout(1500);
                    con.connect();
                    return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
                } catch (IOException e) {
                    return false;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }

        public void downLoad() {
            // Each call makes and starts a new thread, and stopLoad joins the latest one.
            downLoadThread = new DownloadThread();
            downLoadThread.start();
            DownloadManager.getInstance().log("downLoad:" + mFileInfo.name);
        }

        /**
         * Waits for the thread, so a file's next task reads the temp length after its last write.
         */
        public void stopLoad() {
            isPause = true;
            try {
                downLoadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private String getDownloadUrl() {
            String baseURL = DownloadManager.getInstance().getCDNUrl();
            // The URL is built by simple string formatting, with no encoding of the path.
            String url = String.format("%s/%s", baseURL, mFileInfo.cdnFilePath);
            DownloadManager.getInstance().log("下载文件urlPath:" + url);
            return url;
        }

        public String getFileInfoDestPath() {
            return mFileInfo.destPath;
        }

        public long getFinishedSize() {
            // Bytes on disk for this file: the resume offset plus the bytes written in this run.
            return mstartSize + mFinished;
        }

        public boolean moveTargetPath(String sourcePath, String targetPath) {
            File file = new File(sourcePath);
            if (!file.exists()) {
                DownloadManager.getInstance().log("文件移动失败  找不到源文件：" + sourcePath);
                return false;
            }
            File targetFile = new File(targetPath);
            // When the target does not exist yet, its parent folders are created so that the
            // rename can succeed.
            if (!targetFile.exists()) {
                if (!targetFile.isDirectory()) {
                    File directory = targetFile.getParentFile();
                    directory.mkdirs();
                }
            }
            // File.renameTo reports failure with false, for example across file systems; the temp
            // file is then left in place.
            if (!file.renameTo(targetFile)) {
                DownloadManager.getInstance().log("文件移动失败：" + sourcePath);
                return false;
            }
            return true;
        }
    }
}
