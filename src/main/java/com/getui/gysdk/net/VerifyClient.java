/*
 * Talks to the verification server and delivers the outcomes. Verify, SMS-code check and event
 * requests run on one background thread, and their results go out as SdkEvents through
 * EventDispatcher. postCheck answers its callback on the main thread, and register blocks its
 * caller. After the server reports that an SMS was sent, a broadcast receiver reads incoming SMS,
 * stores the first run of 4 to 8 digits in SdkSettings and posts it as an event. setContext must
 * come before any call that registers or unregisters that receiver.
 */
package com.getui.gysdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.cmic.sso.sdk.auth.AuthManager;
import com.getui.gysdk.CheckCallBack;
import com.getui.gysdk.GYManager;
import com.getui.gysdk.GYResponse;
import com.getui.gysdk.core.ErrorReporter;
import com.getui.gysdk.core.SdkSettings;
import com.getui.gysdk.event.EventDispatcher;
import com.getui.gysdk.event.SdkEvent;
import com.getui.gysdk.net.request.CheckRequest;
import com.getui.gysdk.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与校验服务通信; 请求在子线程, 结果经EventDispatcher交给宿主
 */
public class VerifyClient {

    private static final VerifyClient instance = new VerifyClient();

    /**
     * find takes the first run of at least 4 digits, capped at 8. "code 123456 valid 5 min" gives
     * 123456, while a 10-digit run gives its first 8 digits.
     */
    private static final Pattern SMS_CODE = Pattern.compile("\\d{4,8}");

    /**
     * A single thread, so requests run in submission order and never overlap; one slow request
     * delays all later ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;

    private BroadcastReceiver smsReceiver;// 短信验证码读取

    private interface Request {
        void run() throws Exception;
    }

    public static VerifyClient getInstance() {
        return instance;
    }

    public synchronized void setContext(Context context) {
        // The receiver is dropped without unregistering, so the next SMS send registers a new one
        // on the new context.
        if (this.context != context) {
            smsReceiver = null;// 新的应用上下文, 旧的接收者已随旧进程失效
        }
        this.context = context;
    }

    public boolean checkPhone(String phone) {
        if (!SdkSettings.isInitialized()) {
            ErrorReporter.getInstance().report(GYManager.MSG.SDK_NOT_INIT, GYManager.MSG.SDK_NOT_INIT_MSG);
            return false;
        }
        // Requires exactly 11 digits starting with 1. 13800138000 passes; null, 12-digit or
        // +86-prefixed numbers report the empty-phone error.
        if (phone == null || !phone.matches("1\\d{10}")) {
            ErrorReporter.getInstance().report(GYManager.MSG.VERIFY_PHONE_IS_EMPTY, GYManager.MSG.VERIFY_PHONE_IS_EMPTY_MSG);
            return false;
        }
        return true;
    }

    /**
     * 开始新的校验前清除上一次的短信验证码
     */
    public synchronized void reset() {
        SdkSettings.setSmsCode(null);
        if (smsReceiver != null) {
            // setContext drops the receiver whenever the context changes, so this context is the
            // one the receiver was registered with.
            context.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    public void requestVerify(final String phone, final String type, final String smsType) {
        execute(new Request() {
            @Override
            public void run() throws Exception {
                JSONObject res = AuthManager.post(buildUrl("/v1/verify"), body().put("phone", phone).put("type", type).put("smsType", smsType));
                int code = res.getInt("code");
                // Listening starts before the result is posted, so it is already active when the
                // host sees the sent-SMS result.
                if (code == GYManager.MSG.SMS_SEND_SUCCESS || code == GYManager.MSG.CLOUD_NOT_PASS_SMS_SEND_SUCCESS) {
                    listenForSmsCode();
                }
                postResult(code, res.optString("msg"));
            }
        });
    }

    public void requestSmsCodeVerify(final String phone, final String code, final String local) {
        execute(new Request() {
            @Override
            public void run() throws Exception {
                JSONObject res = AuthManager.post(buildUrl("/v1/sms/verify"), body().put("phone", phone).put("code", code).put("local", local));
                postResult(res.getInt("code"), res.optString("msg"));
            }
        });
    }

    public void postCheck(final String url, final CheckRequest request, final CheckCallBack callBack) {
        execute(new Request() {
            @Override
            public void run() {
                GYResponse response;
                try {
                    JSONObject res = AuthManager.post(url, request.toJson());
                    // Succeeds only when the server code is 0. A missing code throws and becomes
                    // the HTTP-exception response, so the callback always gets a result.
                    response = GYResponse.obtain(res.getInt("code") == 0, res.getInt("code"), res.optString("msg"));
                } catch (Exception e) {
                    response = GYResponse.obtain(false, GYManager.MSG.HTTP_EXCEPTION, GYManager.MSG.HTTP_EXCEPTION_MSG);
                }
                final GYResponse result = response;
                // Callbacks run on the main thread, while results of verify requests reach their
                // handlers on the executor thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            callBack.onSuccess(result);
                        } else {
                            callBack.onFailed(result);
                        }
                    }
                });
            }
        });
    }

    public JSONObject register() throws Exception {
        // Runs on the caller's thread and throws on failure. Device info must be set first, or
        // toJson is called on null.
        return AuthManager.post(buildUrl("/v1/init"), body().put("device", SdkSettings.getDeviceInfo().toJson()));
    }

    public void sendEvent(final String eventId) {
        execute(new Request() {
            @Override
            public void run() {
                try {
                    AuthManager.post(buildUrl("/v1/event"), body().put("eventId", eventId).put("time", System.currentTimeMillis()));
                } catch (Exception e) {
                    // Failures are only logged, and only when Logger debug is on; nothing is
                    // reported to the host.
                    Logger.log("event " + eventId + " not sent " + e);// 统计失败不打扰宿主
                }
            }
        });
    }

    public static String buildUrl(String path) {
        // Plain concatenation of the GY_SERVER_URL manifest meta-data and the path; the path
        // supplies its own leading slash.
        return metaData("GY_SERVER_URL") + path;
    }

    public static String metaData(String name) {
        return AuthManager.metaData(SdkSettings.getContext(), name);
    }

    /**
     * 短信下发后读取收到的验证码
     */
    private synchronized void listenForSmsCode() {
        // Only one receiver exists at a time; a second SMS send while it is still listening reuses
        // it.
        if (smsReceiver != null) {
            return;
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    Matcher matcher = SMS_CODE.matcher(message.getMessageBody());
                    if (matcher.find()) {
                        // reset unregisters this receiver, so later SMS are ignored, and it clears
                        // the old code. It must run before setSmsCode, or it would erase the new
                        // code.
                        reset();
                        SdkSettings.setSmsCode(matcher.group());
                        postResult(GYManager.MSG.SMS_GET_SUCCESS, matcher.group());
                        return;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // From API 33 a receiver registered at runtime needs an export flag. It is exported so
        // that system SMS broadcasts can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(smsReceiver, filter);
        }
    }

    private void postResult(int code, String msg) {
        // Codes from SMS_GET_SUCCESS up to 29999 count as success. Codes of 30000 or more, and
        // codes below SMS_GET_SUCCESS, are failures.
        boolean success = code >= GYManager.MSG.SMS_GET_SUCCESS && code < 30000;
        EventDispatcher.getInstance().post(SdkEvent.create(code, GYResponse.obtain(success, code, msg)));
    }

    private JSONObject body() throws JSONException {
        return new JSONObject().put("appid", SdkSettings.getAppid()).put("uid", SdkSettings.getUid());
    }

    private void execute(final Request request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.run();
                } catch (Exception e) {
                    Logger.log("request failed " + e);
                    ErrorReporter.getInstance().report(GYManager.MSG.HTTP_EXCEPTION, GYManager.MSG.HTTP_EXCEPTION_MSG);
                }
            }
        });
    }
}
