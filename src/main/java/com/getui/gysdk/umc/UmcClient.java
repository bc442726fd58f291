/*
 * Starts a quick login through the number-authentication helper, using the appid and appkey issued
 * at registration. The token result is passed on to the caller's UmcListener.
 */
package com.getui.gysdk.umc;

import android.content.Context;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.getui.gysdk.core.SdkSettings;

import org.json.JSONObject;

/**
 * 一键登录: 用初始化时下发的appid和appkey调用号码认证SDK
 */
public class UmcClient {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    /**
     * @param loginType 登录类型, "32" 先WAP取号, 失败后短信验证码
     */
    public static void login(String loginType, final UmcListener l) {
        // init must run first to set the context, and onRegistered to set the credentials, which
        // are null before it.
        AuthnHelper.getInstance(context).getTokenExp(SdkSettings.getUmcAppid(), SdkSettings.getUmcAppkey(), loginType,
                new TokenListener() {
                    @Override
                    public void onGetTokenComplete(JSONObject jsonObject) {
                        l.onGetTokenComplete(jsonObject);
                    }
                });
    }
}
