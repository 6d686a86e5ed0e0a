// Stand-in for Segment's Configuration.
package com.segment.analytics.kotlin.core;

import android.content.Context;

public class Configuration {
    final String writeKey;
    final Context application;
    int flushAt = 20;
    int flushInterval = 30;
    boolean collectDeviceId;
    boolean trackApplicationLifecycleEvents;
    boolean trackDeepLinks;

    public Configuration(String writeKey, Context application) {
        this.writeKey = writeKey;
        this.application = application;
    }

    /**
     * Setters only store values; nothing here batches or flushes events, unlike the real client.
     */
    public void setFlushAt(int value) {
        flushAt = value;
    }

    public void setFlushInterval(int value) {
        flushInterval = value;
    }

    public void setCollectDeviceId(boolean value) {
        collectDeviceId = value;
    }

    public void setTrackApplicationLifecycleEvents(boolean value) {
        trackApplicationLifecycleEvents = value;
    }

    public void setTrackDeepLinks(boolean value) {
        trackDeepLinks = value;
    }

    @Override
    public String toString() {
        return "writeKey=" + writeKey + " flushAt=" + flushAt + " flushInterval=" + flushInterval;
    }
}
