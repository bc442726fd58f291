/*
 * Result passed to the host: a success flag, a numeric code and a message, set only through obtain
 * and exposed without setters. Serializable so ErrorReporter can put it in a broadcast Intent
 * extra.
 */
package com.getui.gysdk;

import java.io.Serializable;

/**
 * SDK回调给宿主的结果
 */
public class GYResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private int code;
    private String msg;

    public static GYResponse obtain(boolean success, int code, String msg) {
        GYResponse response = new GYResponse();
        response.success = success;
        response.code = code;
        response.msg = msg;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "GYResponse{success=" + success + ", code=" + code + ", msg=" + msg + "}";
    }
}
