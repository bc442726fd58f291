/*
 * Callbacks for SDK events. GyMessageReceiver implements them with empty defaults and forwards
 * received broadcasts to them through SdkCore.dispatch.
 */
package com.getui.gysdk;

import android.content.Context;

public interface GYEventHandler {

    void onInit(Context context, boolean result);

    void onVerify(Context context, GYResponse data);

    void onSendVerifyCode(Context context, GYResponse data);

    void onFetchVerifyCodeSuccess(Context context, String vcode);

    void onError(Context context, GYResponse data);

}
