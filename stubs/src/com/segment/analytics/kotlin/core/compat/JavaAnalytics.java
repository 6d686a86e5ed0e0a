// Stand-in for Segment's Java wrapper around Analytics.
package com.segment.analytics.kotlin.core.compat;

import com.segment.analytics.kotlin.core.Analytics;

import java.util.Map;

public class JavaAnalytics {
    private final Analytics analytics;

    public JavaAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void track(String name, Map<String, Object> properties) {
        analytics.track(name, properties);
    }

    public void identify(Map<String, Object> traits) {
        analytics.identify(null, traits);
    }

    public void identify(String userId, Map<String, Object> traits) {
        analytics.identify(userId, traits);
    }
}
