/*
 * A static toolkit shared across the SDK: it tracks the host activity and application, moves work
 * between the main thread and a small thread pool, writes debug logs, caches screen sizes and
 * builds persistent device identifiers. The identifiers are layered, with getAndroidId feeding
 * getDID and getDID feeding getPID. Each identifier is saved through APJLocalUtil, so later calls
 * return the stored value. Many helpers go through getActivity or getApplication and fall back to
 * zero, false or null when neither is available.
 */
package com.zaldelor.aplussdk.base.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class APJDeviceUtil {

    public static Application application;

    private static WeakReference<Activity> mWeakRefActivity;

    public static void setActivity(Activity context) {
        if (context == null) {
            APJDeviceUtil.print("Error: setActivity() Activity is null！");
            return;
        }

        // The first live activity is kept: a new one replaces it only once the stored one has been
        // collected, is finishing or is destroyed, so later activities do not take over while it
        // is alive.
        if (mWeakRefActivity == null || mWeakRefActivity.get() == null
                || mWeakRefActivity.get().isFinishing() || mWeakRefActivity.get().isDestroyed()) {
            APJDeviceUtil.print("setActivity 的 Activity: " + context.toString());
            mWeakRefActivity = new WeakReference<>(context);
        }

    }


    /**
     * getActivity reads this as a fallback when the weak reference gives no live activity; nothing
     * in this class assigns it.
     */
    public static Activity currentActivity;


    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback is always posted, even when called on the main thread, so it runs on a later
     * loop pass rather than immediately.
     */
    public static void mainThread(final VCallback callBack) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.callback();
            }
        });
    }

    /**
     * The pool has 2 core threads, at most 4 threads and a queue of 10. Tasks 3 to 12 queue, tasks
     * 13 and 14 add threads, and task 15 is rejected with RejectedExecutionException by the
     * default policy. Extra threads end after 10 idle seconds.
     */
    private static final Executor threadExecutor = new ThreadPoolExecutor(2, 4, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10));

    /**
     * 子线程中执行
     *
     * @param callBack 子线程处理逻辑
     */
    public static void subThread(final VCallback callBack) {

        threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                callBack.callback();
            }
        });
    }


    /**
     * Each call starts a new thread that sleeps and then posts the callback to the main thread; if
     * the sleep is interrupted, the callback is dropped.
     */
    public static void delay(final int millisecond, final VCallback callBack) {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(millisecond);
                    APJDeviceUtil.mainThread(() -> {

                        callBack.callback();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    public static void print(final String message) {
        // Because && binds tighter than ||, logging is on for a debuggable build, or when SDK
        // params are loaded and not release.
        boolean testFlag = isApkInDebug() || APJHttp.getSdkParam() != null && !APJHttp.getSdkParam().isRelease();
        if (testFlag) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n-----------APJLogger Start Version %s-----------%s\n\n")
                    .append("%s\n\n")
                    .append("-----------APJLogger End-----------\n");

            String traceName = Thread.currentThread().getName();
            // The three %s slots receive the version, the thread name and the message, in that
            // order; the message is passed as an argument, so % signs in it are not parsed.
            Log.d("APJSDKLogger", String.format(Locale.CHINA, sb.toString(), APJSDKVersion, traceName, message));
        }
    }


    public static Activity getActivity() {
        Activity a = mWeakRefActivity != null ? mWeakRefActivity.get() : null;
        // When the tracked activity is gone, currentActivity is returned if it is set. Otherwise a
        // non-null but finishing activity is still returned, or null if there is none.
        if (a == null || a.isFinishing() || a.isDestroyed()) {

            if (currentActivity != null) {
                APJDeviceUtil.print("getActivity 使用的currentActivity!!" + currentActivity.toString());
                return currentActivity;
            } else {
                APJDeviceUtil.print("Error: getActivity 是 null！");
            }
        }
        if (a != null) {
            APJDeviceUtil.print("getActivity 的 Activity: " + a.toString());
        }
        return a;
    }

    public static Application getApplication() {
        if (application != null) {
            return application;
        }
        try {
            // Reads the running application through android.app.ActivityThread by reflection and
            // caches it; any failure leaves the cache null, and null is returned.
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            final Object app = activityThreadClass.getMethod("getApplication").invoke(activityThread);
            if (app == null) {
                APJDeviceUtil.print("getApplication 失败！");
            } else {
                application = (Application) app;
            }
        } catch (Exception e) {
            APJDeviceUtil.print("getApplication 失败！Error:\n" + e.getMessage());
            e.printStackTrace();
        }
        return application;
    }

    public static String getDeviceBrand() {
        return Build.BRAND.toUpperCase();//品牌；
    }

    public static String getDeviceModel() {
        return Build.MODEL;//型号
    }

    public static String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 系统深色模式的开关状态
     */
    public static boolean isDarkMode() {
        // The resource configuration's night bits are checked first, then UiModeManager; any
        // exception, such as one from a null application, yields false.
        try {
            if ((getApplication().getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                return true;

            UiModeManager uiManager = (UiModeManager) getApplication().getSystemService(Context.UI_MODE_SERVICE);
            if (uiManager.getNightMode() == UiModeManager.MODE_NIGHT_YES)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 屏幕宽高的缓存
     */
    private static int width = 0, widthPx = 0, height = 0, heightPx = 0;

    /**
     * Width takes the shorter side of the real display and height the longer side, so the values
     * are portrait-oriented: a 2400x1080 landscape screen gives width 1080. A non-zero result
     * stays cached; while no activity exists the value stays 0 and is retried.
     */
    public static int screenWidthPx() {
        if (widthPx == 0 && getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            widthPx = Math.min(dm.widthPixels, dm.heightPixels);
        }
        return widthPx;
    }

    public static int screenHeightPx() {
        if (heightPx == 0 && getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            heightPx = Math.max(dm.widthPixels, dm.heightPixels);
        }
        return heightPx;
    }

    /**
     * A 0 from a missing activity leaves the cache at 0, so the value is recomputed on the next
     * call.
     */
    public static int screenWidthDp() {
        if (width == 0) {
            width = dpFromPx(screenWidthPx());
        }
        return width;
    }

    public static int screenHeightDp() {
        if (height == 0) {
            height = dpFromPx(screenHeightPx());
        }
        return height;
    }
    //DP PX转换

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int dpFromPx(final int pxValue) {
        if (getActivity() != null) {
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            // Adds 0.5 before truncation to round to the nearest value: 1080 px at density 2.75
            // gives 392.7 + 0.5, which truncates to 393 dp.
            return (int) (pxValue / scale + 0.5f);
        }
        return 0;
    }

    /**
     * 根据手机的分辨率从 dp(设备独立像素) 的单位 转成为 px
     */
    public static int pxFromDp(final int dpValue) {
        if (getActivity() != null) {
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            // Uses the same rounding: 16 dp at density 2.75 gives 44.0 + 0.5, which truncates to
            // 44 px.
            return (int) (dpValue * scale + 0.5f);
        }
        return 0;
    }


    public static final String APJSDKVersion = "3.2.0";


    /**
     * 获取Android设备唯一标识
     * 保存一份到Preferences中，后续使用该值
     *
     * @return DeviceId:channelId-md5（androidId+deviceBrand+deviceModel）
     */
    public static String getDID() {

        // The stored value wins, so the ID stays fixed after it is first created, even if brand,
        // model or channel later change.
        String deviceId = APJLocalUtil.getGlobalString("DID_Key", "");
        if (!APJStringUtil.isEmpty(deviceId)) {

            return deviceId;
        }

        // APJHttp.getSdkParam() must be non-null when the ID is first built, since its channel id
        // is read without a check; the result has the form channelId-hash.
        String originId = APJDeviceUtil.getAndroidId() + APJDeviceUtil.getDeviceBrand() + APJDeviceUtil.getDeviceModel();
        //使用设备信息md5做deviceId的id
        deviceId = String.format("%s-%s", APJHttp.getSdkParam().getAppChannelId(), APJStringUtil.md5(originId));

        APJLocalUtil.saveGlobalString("DID_Key", deviceId);
        return deviceId;
    }

    /**
     * 获取PID：md5（DID+首次安装时间）
     * 保存一份到Preferences中，后续使用该值
     *
     * @return id
     */
    public static String getPID() {

        Context context = getApplication();
        String pid = APJLocalUtil.getGlobalString("PID_Key", "");
        if (!APJStringUtil.isEmpty(pid)) {

            return pid;
        }

        // The PID builds on getDID, so a stored DID also fixes the PID. If the package lookup
        // fails, the hash covers the DID alone.
        String originPid = getDID();
        try {

            PackageManager pm = context.getPackageManager();
            String appPackageName = context.getPackageName();
            // 获取包信息
            PackageInfo packageInfo = pm.getPackageInfo(appPackageName, 0);

            originPid = originPid + packageInfo.firstInstallTime;

        } catch (Exception e) {
            APJDeviceUtil.print("getPID Error:\n" + e.getMessage());
            e.printStackTrace();
        }

        originPid = APJStringUtil.md5(originPid);

        APJLocalUtil.saveGlobalString("PID_Key", originPid);
        return originPid;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF maps
     * negative bytes to 0..255, so byte 0xAF gives 175, which yields 'A' then 'F'.
     */
    private static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {

            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * 保存一份到Preferences中，后续使用该值
     *
     * @return 设备 Android ID
     */
    public static String getAndroidId() {
        //先从本地缓存取
        String id = APJLocalUtil.getGlobalString("Android_Id_Key", "");
        if (!APJStringUtil.isEmpty(id)) {

            return id;
        }

        @SuppressLint("HardwareIds") String androidId = Settings.System.getString(APJDeviceUtil.getApplication().getContentResolver(), Settings.System.ANDROID_ID);
        // An empty ID, or one equal to this literal, is replaced by a random UUID. Caching it
        // keeps that UUID, and the IDs built on it, stable until local storage is cleared.
        if (APJStringUtil.isEmpty(androidId) || "9774d56d682e549c".equalsIgnoreCase(androidId)) {
            //取不到值或为无效的默认值时，使用一次性ID
            androidId = APJStringUtil.getUUID();
            APJDeviceUtil.print("getAndroidId(): Android ID 是空！！");
        }
        //缓存本地，后续直接使用
        APJLocalUtil.saveGlobalString("Android_Id_Key", androidId);
        return androidId;
    }


    /***
     * 判断应用是否是Debug版本
     * @return true：是debug版本，false：release版本
     **/
    public static boolean isApkInDebug() {
        try {
            ApplicationInfo info = getApplication().getApplicationInfo();
            // Any exception, including one from a null application, reports false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getReferrerMedia() {
        // Returns Organic when no media source has been stored.
        return APJLocalUtil.getGlobalString("AF_Media_Source_Key", "Organic");
    }

}
