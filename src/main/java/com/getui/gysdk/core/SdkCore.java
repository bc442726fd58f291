/*
 * Holds the GY side's setup checks, device registration and result routing. InitThread registers
 * through VerifyClient, stores the returned settings in SdkSettings on success, and posts exactly
 * one SdkEvent with the outcome to the EventDispatcher. dispatch maps a GYResponse code onto a
 * single GYEventHandler callback and sends any code it does not list to onError. The static
 * helpers check the INTERNET grant, read the appid from meta-data, and detect and load the
 * AuthnHelper library.
 */
package com.getui.gysdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.getui.gysdk.GYEventHandler;
import com.getui.gysdk.GYManager;
import com.getui.gysdk.GYResponse;
import com.getui.gysdk.event.EventDispatcher;
import com.getui.gysdk.event.SdkEvent;
import com.getui.gysdk.net.VerifyClient;
import com.getui.gysdk.util.Logger;

import org.json.JSONObject;

/**
 * SDK核心: 初始化注册, 结果分发
 */
public class SdkCore {

    private static final SdkCore instance = new SdkCore();

    public static SdkCore getInstance() {
        return instance;
    }

    /**
     * @return 宿主是否允许联网
     */
    public static boolean prepare(Context context) {
        // Outside an IPC call this checks the package's own grant.
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return 宿主 meta-data GY_APP_ID
     */
    public static String loadAppid() {
        return VerifyClient.metaData("GY_APP_ID");
    }

    /**
     * @return 号码认证SDK是否存在
     */
    public static boolean hasCoreLibrary() {
        try {
            // Class.forName also initializes AuthnHelper when found; a ClassNotFoundException
            // means the library is absent.
            Class.forName("com.cmic.sso.sdk.auth.AuthnHelper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void loadCore(Context context) {
        // Creating the instance is the load itself; the flag is set only if getInstance returns
        // without throwing.
        AuthnHelper.getInstance(context);
        SdkSettings.setCoreLoaded();
    }

    public static void dispatch(Context context, GYResponse response, GYEventHandler handler) {
        // Codes are grouped onto shared callbacks. Both init codes go to onInit as true or false,
        // and the send and verify groups pass the whole response so the host reads success and
        // code from it. SMS_GET_SUCCESS hands onFetchVerifyCodeSuccess only the message string.
        switch (response.getCode()) {
            case GYManager.MSG.SDK_INIT_SUCCESS:
                handler.onInit(context, true);
                break;
            case GYManager.MSG.SDK_INIT_FAILED:
                handler.onInit(context, false);
                break;
            case GYManager.MSG.SMS_GET_SUCCESS:
                handler.onFetchVerifyCodeSuccess(context, response.getMsg());
                break;
            case GYManager.MSG.SMS_SEND_SUCCESS:
            case GYManager.MSG.CLOUD_NOT_PASS_SMS_SEND_SUCCESS:
            case GYManager.MSG.SMS_SEND_FAILED:
            case GYManager.MSG.CLOUD_NOT_PASS_SMS_SEND_FAILED:
                handler.onSendVerifyCode(context, response);
                break;
            case GYManager.MSG.CLOUD_VERIFY_SUCCESS:
            case GYManager.MSG.ALL_CLOUD_VERIFY_SUCCESS:
            case GYManager.MSG.SMS_VERIFY_SUCCESS:
            case GYManager.MSG.ALL_SMS_VERIFY_SUCCESS:
            case GYManager.MSG.CLOUD_VERIFY_FAILED:
            case GYManager.MSG.SMS_VERIFY_FAILED:
            case GYManager.MSG.CLOUD_VERIFY_FAILED2:
            case GYManager.MSG.CLOUD_VERIFY_FAILED3:
                handler.onVerify(context, response);
                break;
            default:
                handler.onError(context, response);
                break;
        }
    }

    /**
     * Affects only the gysdk Logger, not com.cmic.sso.sdk.utils.Logger.
     */
    public void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }

    public String getAppid() {
        return SdkSettings.getAppid();
    }

    /**
     * 向服务端注册设备, 获取uid和校验配置
     */
    public class InitThread extends Thread {

        @Override
        public void run() {
            GYResponse response;
            try {
                JSONObject res = VerifyClient.getInstance().register();
                // A reply with a missing or different code takes the failure branch and carries
                // the server's msg.
                if (res.optInt("code") == GYManager.MSG.SDK_INIT_SUCCESS) {
                    // The arguments are all read before the call, and getString, getLong and
                    // getInt throw on a missing or mistyped field. In that case the catch reports
                    // SDK_INIT_FAILED, so SdkSettings changes only when all six fields parse.
                    SdkSettings.onRegistered(res.getString("uid"), res.getLong("smsInterval"), res.getLong("cloudInterval"),
                            res.getInt("dailyLimit"), res.getString("umcAppid"), res.getString("umcAppkey"));
                    response = GYResponse.obtain(true, GYManager.MSG.SDK_INIT_SUCCESS, GYManager.MSG.SDK_INIT_SUCCESS_MSG);
                } else {
                    response = GYResponse.obtain(false, GYManager.MSG.SDK_INIT_FAILED, res.optString("msg"));
                }
            } catch (Exception e) {
                Logger.log("init failed " + e);
                response = GYResponse.obtain(false, GYManager.MSG.SDK_INIT_FAILED, GYManager.MSG.SDK_INIT_FAILED_MSG);
            }
            // Success or failure, each run posts one event.
            EventDispatcher.getInstance().post(SdkEvent.create(response.getCode(), response));
        }
    }
}
