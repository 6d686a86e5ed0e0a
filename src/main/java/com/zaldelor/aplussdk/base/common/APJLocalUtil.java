package com.zaldelor.aplussdk.base.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地持久化：App 级别的 SharedPreferences（APJDeviceUtil.getApplication()）
 */
public class APJLocalUtil {

    private static final String PREFERENCES_NAME = "APJSDK_Local_Preferences";

    private static SharedPreferences getPreferences() {
        return APJDeviceUtil.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getGlobalString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * apply() writes to disk later, but later reads in this process already see the value.
     */
    public static void saveGlobalString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
