/*
 * Turns each SdkEvent into a broadcast limited to the host's package, with action
 * com.getui.gy.action plus the appid and the GYResponse under the extra response. report wraps a
 * failed response with the given code. Until SdkSettings has a context, events are only logged and
 * not sent.
 */
package com.getui.gysdk.core;

import android.content.Context;
import android.content.Intent;

import com.getui.gysdk.GYResponse;
import com.getui.gysdk.event.EventDispatcher;
import com.getui.gysdk.event.SdkEvent;
import com.getui.gysdk.util.Logger;

/**
 * 把事件以广播发给宿主的GyMessageReceiver
 */
public class ErrorReporter implements EventDispatcher.Handler {

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    @Override
    public void handle(SdkEvent event) {
        Context context = SdkSettings.getContext();
        Logger.log("event " + event.getType() + " " + event.getResponse());
        if (context == null) {
            return;
        }
        // For example, appid gyapp001 gives com.getui.gy.action.gyapp001.
        Intent intent = new Intent("com.getui.gy.action." + SdkSettings.getAppid());
        intent.setPackage(context.getPackageName());
        intent.putExtra("response", event.getResponse());
        context.sendBroadcast(intent);
    }

    public void report(int code, String msg) {
        handle(SdkEvent.create(code, GYResponse.obtain(false, code, msg)));
    }
}
