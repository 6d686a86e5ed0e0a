// Stand-in for Segment's Android entry point (Kotlin file facade AndroidAnalyticsKt).
package com.segment.analytics.kotlin.android;

import android.content.Context;

import com.segment.analytics.kotlin.core.Analytics;
import com.segment.analytics.kotlin.core.Configuration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AndroidAnalyticsKt {
    /**
     * A blank writeKey is accepted here, unlike Segment's, which throws.
     */
    public static Analytics Analytics(String writeKey, Context context, Function1<Configuration, Unit> configs) {
        Configuration configuration = new Configuration(writeKey, context);
        configs.invoke(configuration);
        return new Analytics(configuration);
    }
}
