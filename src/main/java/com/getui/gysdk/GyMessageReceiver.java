/*
 * Base broadcast receiver that turns SDK broadcasts into GYEventHandler callbacks. onReceive
 * checks that the intent targets this app's package and carries the appid-specific action, then
 * lets SdkCore.dispatch call the matching method on this receiver. All callbacks default to empty,
 * so subclasses override only the ones they need.
 */
package com.getui.gysdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.getui.gysdk.core.SdkCore;
import com.getui.gysdk.core.SdkSettings;

/**
 * 接收SDK广播的Receiver
 * <p>
 * 继承本类, 然后重写对应的onXXX方法获取回调
 */

public abstract class GyMessageReceiver extends BroadcastReceiver implements GYEventHandler {
    @Override
    public void onReceive(Context context, Intent intent) {
        SdkCore.getInstance();
        try {
            // Intents without an explicit package, or addressed to another package, are ignored.
            String packageName = intent.getPackage();
            if (!TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName())) {
                // The action is built from the current appid, so a receiver reacts only to
                // broadcasts for that appid.
                String action = "com.getui.gy.action." + SdkSettings.getAppid();
                if (action.equals(intent.getAction())) {
                    SdkCore.dispatch(context, (GYResponse) intent.getSerializableExtra("response"), this);
                }
            }
        } catch (Exception e) {
            // A failure while reading the intent, such as the response extra not being a
            // GYResponse, goes to onError with RECEIVER_PARSE_ERROR instead of being thrown.
            onError(context, GYResponse.obtain(false, GYManager.MSG.RECEIVER_PARSE_ERROR, GYManager.MSG.RECEIVER_PARSE_ERROR_MSG));
        }
    }

    @Override
    public void onInit(Context context, boolean result) {}

    @Override
    public void onVerify(Context context, GYResponse data) {}

    @Override
    public void onSendVerifyCode(Context context, GYResponse data) {}

    @Override
    public void onFetchVerifyCodeSuccess(Context context, String vcode) {}

    @Override
    public void onError(Context context, GYResponse data) {}
}
