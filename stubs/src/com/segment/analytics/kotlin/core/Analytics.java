// Stand-in for Segment's Analytics client: tracked and identify calls are kept in events.
package com.segment.analytics.kotlin.core;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Analytics {
    // 已记录的调用 "track name {key=value}" / "identify userId {traits}"
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private final Configuration configuration;
    private String userId;

    public Analytics(Configuration configuration) {
        this.configuration = configuration;
        Log.i("Segment", "Analytics: " + configuration);
    }

    public void track(String name, Map<String, Object> properties) {
        record("track " + name + " " + new TreeMap<>(properties));
    }

    // userId 为 null 时沿用之前的 userId
    public void identify(String userId, Map<String, Object> traits) {
        if (userId != null) {
            this.userId = userId;
        }
        record("identify " + this.userId + " " + new TreeMap<>(traits));
    }

    private void record(String event) {
        Log.i("Segment", event);
        events.add(event);
    }
}
