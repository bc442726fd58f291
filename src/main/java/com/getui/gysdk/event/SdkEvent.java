/*
 * An immutable pair of an event type and its GYResponse, built only through create. VerifyClient
 * uses the result code itself as the type.
 */
package com.getui.gysdk.event;

import com.getui.gysdk.GYResponse;

/**
 * SDK内部事件
 */
public class SdkEvent {

    private final int type;
    private final GYResponse response;

    private SdkEvent(int type, GYResponse response) {
        this.type = type;
        this.response = response;
    }

    public static SdkEvent create(int type, GYResponse response) {
        return new SdkEvent(type, response);
    }

    public int getType() {
        return type;
    }

    public GYResponse getResponse() {
        return response;
    }
}
