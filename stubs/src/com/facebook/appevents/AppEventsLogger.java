// Stand-in for the Facebook SDK's app events logger.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private final Context context;

    private AppEventsLogger(Context context) {
        this.context = context;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }
}
