/*
 * Names the five analytics platforms that event handling can target.
 */
package com.zaldelor.aplussdk.base.common;

/***
 * 统计平台 event
 */
public enum APJEventPlatform {
    AppsflyerEvent,
    SingularEvent,

    SegmentEvent,
    ThinkingDataEvent,
    FirebaseEvent
}
