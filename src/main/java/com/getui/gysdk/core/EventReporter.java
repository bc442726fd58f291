/*
 * Forwards an event id to VerifyClient.sendEvent.
 */
package com.getui.gysdk.core;

import com.getui.gysdk.net.VerifyClient;

/**
 * 统计事件上报
 */
public class EventReporter {

    public static void send(String eventId) {
        VerifyClient.getInstance().sendEvent(eventId);
    }
}
