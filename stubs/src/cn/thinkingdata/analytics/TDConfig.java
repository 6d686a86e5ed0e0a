// Stand-in for ThinkingData's config.
package cn.thinkingdata.analytics;

import android.content.Context;

public class TDConfig {
    public enum TDMode { NORMAL, DEBUG }

    final String appId;
    final String serverUrl;
    TDMode mode = TDMode.NORMAL;

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * Context is ignored here; ThinkingData's getInstance needs it.
     */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(appId, serverUrl);
    }

    public void setMode(TDMode tdMode) {
        mode = tdMode;
    }

    @Override
    public String toString() {
        return "appId=" + appId + " serverUrl=" + serverUrl + " mode=" + mode;
    }
}
