/*
 * Singleton entry point of the SDK. init prepares SdkCore, stores the appid and device info in
 * SdkSettings, loads the core library and starts its init thread; failures along the way go to
 * ErrorReporter instead of being thrown. SdkSettings is the shared static state: init fills in its
 * context and appid, and verify writes the phone, type, SMS type and rate-limit timestamps.
 * smsCodeVerify reads back the stored SMS code, and the check calls read the uid. Verification
 * takes two calls in order: verify starts a cloud or SMS check, then smsCodeVerify submits the
 * code the user typed. checkLogin and checkRegister post CheckBuilder data to fixed paths through
 * VerifyClient, umcLogin hands over to UmcClient, and MSG gathers the numeric result codes with
 * their display texts.
 */
package com.getui.gysdk;

import android.content.Context;
import android.text.TextUtils;

import com.getui.gysdk.core.ErrorReporter;
import com.getui.gysdk.core.EventReporter;
import com.getui.gysdk.core.SdkCore;
import com.getui.gysdk.core.SdkSettings;
import com.getui.gysdk.event.EventDispatcher;
import com.getui.gysdk.event.SdkEvent;
import com.getui.gysdk.net.VerifyClient;
import com.getui.gysdk.net.request.CheckRequest;
import com.getui.gysdk.util.DeviceInfo;
import com.getui.gysdk.util.Logger;
import com.getui.gysdk.umc.UmcClient;
import com.getui.gysdk.umc.UmcListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GYManager {

    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static GYManager instance = null;

    public static final String AUTH_TYPE_DYNAMIC_SMS = "2";

    public static final String AUTH_TYPE_WAP = "3";

    /**
     * 校验类型
     */
    public enum VerifyType {
        /**
         * value() is what verify compares and sends. CLOUD "1" uses the cloud timer and needs no
         * smsType. SMS "2" uses the SMS timer. CLOUDSMS "0" is neither "1" nor "2", so it needs an
         * smsType yet shares the cloud timer.
         */
        CLOUD("1"), SMS("2"), CLOUDSMS("0");
        private String type;

        VerifyType(String type) {
            this.type = type;
        }

        public final String value() {
            return type;
        }
    }


    /**
     * Double-checked creation: after the first call the lock is skipped. The inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static GYManager getInstance() {
        if (instance == null) {
            synchronized (GYManager.class) {
                if (instance == null) {
                    instance = new GYManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化SDK
     *
     * @param context 上下文, 内部使用其Application上下文
     */
    public void init(Context context) {
        // A null context returns silently, with no error report.
        if (context == null) return;
        Logger.log("init sdk");
        SdkCore core = SdkCore.getInstance();
        Context applicationContext = context.getApplicationContext();
        try {
            // When prepare returns false, nothing further happens and no error is reported.
            if (SdkCore.prepare(applicationContext)) {
                SdkSettings.init(applicationContext);
                SdkSettings.setAppid(SdkCore.loadAppid());
                Logger.log("init sdk appid:" + SdkSettings.getAppid());
                // already initialized: nothing more to do
                if (!SdkSettings.isInitialized()) {
                    // Device info is collected and the reporter registered only once a non-empty
                    // appid has been loaded. An empty appid goes straight to the APPID_EMPTY_ERROR
                    // report below.
                    if (!TextUtils.isEmpty(SdkSettings.getAppid())) {
                        SdkSettings.setDeviceInfo(DeviceInfo.collect());
                        ErrorReporter reporter = ErrorReporter.getInstance();
                        EventDispatcher.getInstance().register(reporter);
                        // Without the core library, the SDK reports VERIFY_MISS_CORE_LIBRARY and
                        // stops. No VerifyClient context is set, no init thread starts and no
                        // event is sent.
                        if (SdkCore.hasCoreLibrary()) {
                            Logger.log("gysdk core run");
                            if (SdkSettings.shouldLoadCore()) {
                                SdkCore.loadCore(applicationContext);
                            }
                            // VerifyClient takes its context from SdkSettings, so this call must
                            // stay after SdkSettings.init above.
                            VerifyClient.getInstance().setContext(SdkSettings.getContext());
                            // InitThread is an inner class of SdkCore, so it is created on the
                            // instance fetched at the top of init. The success path returns below,
                            // so the error reports after it do not run.
                            core.new InitThread().start();
                            EventReporter.send("10000");
                            return;
                        }
                        SdkEvent missingCore = SdkEvent.create(MSG.VERIFY_MISS_CORE_LIBRARY,
                                GYResponse.obtain(false, MSG.VERIFY_MISS_CORE_LIBRARY, MSG.VERIFY_MISS_CORE_LIBRARY_MSG));
                        ErrorReporter.getInstance().handle(missingCore);
                        return;
                    }
                    SdkEvent emptyAppid = SdkEvent.create(MSG.APPID_EMPTY_ERROR,
                            GYResponse.obtain(false, MSG.APPID_EMPTY_ERROR, MSG.APPID_EMPTY_ERROR_MSG));
                    ErrorReporter.getInstance().handle(emptyAppid);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means even errors raised while loading the core become an
            // SDK_INIT_FAILED report instead of propagating out of init.
            ErrorReporter.getInstance().report(MSG.SDK_INIT_FAILED, MSG.SDK_INIT_FAILED_MSG);
        }

    }

    /**
     * 是否开启日志
     *
     * @param debug 是否开启
     */
    public void setDebug(boolean debug) {
        SdkCore.getInstance().setDebug(debug);
    }

    /**
     * 获取appid
     */
    public String getAppid() {
        return SdkCore.getInstance().getAppid();
    }

    /**
     * 用户本机号码校验(第一步)
     *
     * @param phone 用户手机号
     * @param type  校验类型
     * @param smsType 短信类型, 校验类型不为CLOUD时不能为空
     */
    public void verify(String phone, VerifyType type, String smsType) {
        // type must not be null, because value() is called on it before any check.
        VerifyClient client = VerifyClient.getInstance();
        String actionType = type.value();
        // If checkPhone rejects the number, verify does nothing more here.
        if (client.checkPhone(phone)) {
            if (TextUtils.isEmpty(actionType)) {
                ErrorReporter.getInstance().report(MSG.VERIFY_TYPE_IS_EMPTY, MSG.VERIFY_TYPE_IS_EMPTY_MSG);

                return;
            }
            // Any type other than CLOUD, including CLOUDSMS, needs a non-empty smsType.
            if (!actionType.equals(VerifyType.CLOUD.value())
                    && TextUtils.isEmpty(smsType)) {
                ErrorReporter.getInstance().report(MSG.VERIFY_SMS_TYPE_IS_EMPTY, MSG.VERIFY_SMS_TYPE_IS_EMPTY_MSG);
                return;
            }
            // The client is reset and the phone, type and smsType are stored before the rate
            // limits are checked. SdkSettings therefore holds the latest request even when that
            // request is then refused.
            client.reset();
            SdkSettings.setPhone(phone);
            SdkSettings.setVerifyType(actionType);
            SdkSettings.setSmsType(smsType);
            // The daily limit is checked before the per-type interval, and both branches below
            // raise the same verify count.
            if (SdkSettings.isUnderDailyLimit()) {
                if (actionType.equals(VerifyType.SMS.value())) {
                    // A request is allowed only when more than the interval has passed since the
                    // last SMS request. With an interval of 60 seconds the bound is 60000 ms, so a
                    // repeat after 30000 ms is refused. Math.abs also counts a stored time in the
                    // future as elapsed time. The time and count are updated before the request is
                    // sent, so a request that fails still counts.
                    if (Math.abs(System.currentTimeMillis() - SdkSettings.getSmsTime()) > SdkSettings.getSmsInterval() * 1000L) {
                        SdkSettings.setSmsTime(System.currentTimeMillis());
                        SdkSettings.increaseVerifyCount();
                        client.requestVerify(phone, actionType, smsType);
                    } else {
                        ErrorReporter.getInstance().report(MSG.VERIFY_FREQUENCY_ERROR_MINUTELY, MSG.VERIFY_FREQUENCY_ERROR_MINUTELY_MSG);
                    }
                } else {
                    // CLOUD and CLOUDSMS share this timer and interval, with the same
                    // update-before-send order.
                    if (Math.abs(System.currentTimeMillis() - SdkSettings.getCloudVerifyTime()) > SdkSettings.getCloudVerifyInterval() * 1000L) {
                        SdkSettings.setCloudVerifyTime(System.currentTimeMillis());
                        SdkSettings.increaseVerifyCount();
                        client.requestVerify(phone, actionType, smsType);
                    } else {
                        ErrorReporter.getInstance().report(MSG.VERIFY_FREQUENCY_ERROR_MINUTELY, MSG.VERIFY_FREQUENCY_ERROR_MINUTELY_MSG);
                    }
                }
            } else {
                ErrorReporter.getInstance().report(MSG.VERIFY_FREQUENCY_ERROR_DAILY_1, MSG.VERIFY_FREQUENCY_ERROR_DAILY_1_MSG);
            }
        }
    }

    /**
     * 短信验证码校验(第二步)
     *
     * @param phone 手机号
     * @param code 用户输入的验证码
     */
    public void smsCodeVerify(String phone, String code){
        VerifyClient client = VerifyClient.getInstance();
        if (client.checkPhone(phone)) {
            // An empty code is reported, and nothing is sent.
            if (TextUtils.isEmpty(code)){
                ErrorReporter.getInstance().report(MSG.VERIFY_CODE_IS_EMPTY, MSG.VERIFY_CODE_IS_EMPTY_MSG);
                return;
            }

            // "0" when the code matches the locally stored one, "1" otherwise
            String localCode = SdkSettings.getSmsCode();
            // With no stored code, any input is sent with flag "1".
            if (!TextUtils.isEmpty(localCode) && localCode.equals(code)){
                client.requestSmsCodeVerify(phone, code, "0");
            }else {
                client.requestSmsCodeVerify(phone, code, "1");
            }
        }
    }

    /**
     * Same as the two-argument overload, with the fixed scrip value "32".
     */
    public void umcLogin(UmcListener l){
        try {
            UmcClient.init(SdkSettings.getContext());
            UmcClient.login("32", l);
        }catch (Throwable e){
            // Any failure from init or login, whatever its cause, reaches the listener as an
            // SDK_NOT_INIT result, so l must not be null.
            umcLoginFailed(l);
        }
    }

    public void umcLogin(String scrip, UmcListener l){
        try {
            UmcClient.init(SdkSettings.getContext());
            UmcClient.login(scrip, l);
        }catch (Throwable e){
            umcLoginFailed(l);
        }
    }

    /**
     * 一键登录未能发起时(如未初始化, 上下文为空)也回调监听
     */
    private static void umcLoginFailed(UmcListener l) {
        JSONObject json = new JSONObject();
        try {
            // resultCode is put as a string such as "10002", not as a number. JSONObject.put
            // throws only for a null key or a non-finite number, neither of which can occur here,
            // so the exception is ignored.
            json.put("resultCode", String.valueOf(MSG.SDK_NOT_INIT)).put("resultString", MSG.SDK_NOT_INIT_MSG);
        } catch (JSONException ignored) {
        }
        l.onGetTokenComplete(json);
    }

    /**
     * 版本信息
     */
    public String getVersion() {
        return "GY-1.2.1.0";
    }

    /**
     * 登录风控接口
     *
     * @param c        校验参数
     * @param callBack 结果回调
     */
    public void checkLogin(CheckBuilder c, CheckCallBack callBack) {
        // The uid is read from SdkSettings at call time. callBack is handed to postCheck together
        // with the URL built from the login path.
        CheckRequest request = CheckRequest.create(SdkSettings.getUid(), c);
        VerifyClient.getInstance().postCheck(VerifyClient.buildUrl("/v1/af/check/login"), request, callBack);
    }

    /**
     * 注册风控接口
     *
     * @param c        校验参数
     * @param callBack 结果回调
     */
    public void checkRegister(CheckBuilder c, CheckCallBack callBack) {
        // Same flow as checkLogin; only the path differs.
        CheckRequest request = CheckRequest.create(SdkSettings.getUid(), c);
        VerifyClient.getInstance().postCheck(VerifyClient.buildUrl("/v1/af/check/register"), request, callBack);
    }

    /**
     * Pairs each int code with a _MSG text where one exists. These pairs are the values that
     * GYResponse.obtain and ErrorReporter.report receive in this class.
     */
    public class MSG {

        /**
         * 初始化成功
         */
        public static final int SDK_INIT_SUCCESS = 10000;
        /**
         * 初始化成功
         */
        public static final String SDK_INIT_SUCCESS_MSG = "初始化成功";
        /**
         * 初始化失败
         */
        public static final int SDK_INIT_FAILED = 10001;
        /**
         * 初始化失败
         */
        public static final String SDK_INIT_FAILED_MSG = "初始化失败";
        /**
         * 未初始化
         */
        public static final int SDK_NOT_INIT = 10002;
        /**
         * 未初始化
         */
        public static final String SDK_NOT_INIT_MSG = "未初始化";
        /**
         * 手机号有误
         */
        public static final int VERIFY_PHONE_IS_EMPTY = 10003;
        /**
         * 手机号有误
         */
        public static final String VERIFY_PHONE_IS_EMPTY_MSG = "手机号有误";
        /**
         * 验证类型为空
         */
        public static final int VERIFY_TYPE_IS_EMPTY = 10004;
        /**
         * 验证类型为空
         */
        public static final String VERIFY_TYPE_IS_EMPTY_MSG = "验证类型为空";
        /**
         * 验证码为空
         */
        public static final int VERIFY_CODE_IS_EMPTY = 10005;
        /**
         * 验证码为空
         */
        public static final String VERIFY_CODE_IS_EMPTY_MSG = "验证码为空";

        /**
         * 网络请求异常
         */
        public static final int HTTP_EXCEPTION = 10006;
        /**
         * 网络请求异常
         */
        public static final String HTTP_EXCEPTION_MSG = "网络请求异常";

        /**
         * 未知错误
         */
        public static final int HTTP_RESULT_EMPTY = 10007;
        /**
         * 未知错误
         */
        public static final String HTTP_RESULT_EMPTY_MSG = "未知错误";

        /**
         * Shares its display text with HTTP_RESULT_EMPTY, so the two can be told apart only by the
         * code.
         */
        public static final int HTTP_PARSE_ERROR = 10008;
        /**
         * 未知错误
         */
        public static final String HTTP_PARSE_ERROR_MSG = "未知错误";

        /**
         * 短信类型为空
         */
        public static final int VERIFY_SMS_TYPE_IS_EMPTY = 10009;
        /**
         * 短信类型为空
         */
        public static final String VERIFY_SMS_TYPE_IS_EMPTY_MSG = "短信类型为空";

        /**
         * 分钟频次问题
         */
        public static final int VERIFY_FREQUENCY_ERROR_MINUTELY = 10010;
        /**
         * 分钟频次提示
         */
        public static final String VERIFY_FREQUENCY_ERROR_MINUTELY_MSG = "请求过快，请稍后再试";

        /**
         * 单日频次问题
         */
        public static final int VERIFY_FREQUENCY_ERROR_DAILY_1 = 10011;
        /**
         * 单日频次提示
         */
        public static final String VERIFY_FREQUENCY_ERROR_DAILY_1_MSG = "今日验证次数超限";


        /**
         * 缺少核心依赖库
         */
        public static final int VERIFY_MISS_CORE_LIBRARY = 10012;
        /**
         * 缺少核心依赖库
         */
        public static final String VERIFY_MISS_CORE_LIBRARY_MSG = "缺少核心依赖库";


        /**
         * Used by GyMessageReceiver when reading a broadcast throws.
         */
        public static final int RECEIVER_PARSE_ERROR = 10013;

        public static final String RECEIVER_PARSE_ERROR_MSG = "未知错误";

        /**
         * APPID为空
         */
        public static final int APPID_EMPTY_ERROR = 10014;
        /**
         * APPID为空
         */
        public static final String APPID_EMPTY_ERROR_MSG = "APPID 为空";

        /**
         * 短信验证码获取成功
         */
        public static final int SMS_GET_SUCCESS = 11000;

        /**
         * 云校验成功
         */
        public static final int CLOUD_VERIFY_SUCCESS = 21001;

        public static final int ALL_CLOUD_VERIFY_SUCCESS = 20001;

        /**
         * 云校验没通过, 但是SMS已经发送成功
         */
        public static final int CLOUD_NOT_PASS_SMS_SEND_SUCCESS = 20002;

        /**
         * 短信验证通过
         */
        public static final int ALL_SMS_VERIFY_SUCCESS = 20003;

        /**
         * 短信验证通过
         */
        public static final int SMS_VERIFY_SUCCESS = 22002;

        /**
         * SMS发送成功
         */
        public static final int SMS_SEND_SUCCESS = 22001;
        /**
         * 注册成功
         */
        public static final int REGISTER_SUCCESS = 29001;

        /**
         * 注册信息发送成功
         */
        public static final int REGISTER_INFO_UPDATE_REQUEST_SUCCESS = 29002;
        /**
         * 注册信息发送成功
         */
        public static final String REGISTER_INFO_UPDATE_REQUEST_SUCCESS_MSG = "初始化成功";

        public static final int SDK_GYUID_INVALID = 40009;

        /**
         * 云校验异常
         */
        public static final int CLOUD_VERIFY_FAILED = 90001;

        /**
         * 云校验异常
         */
        public static final int CLOUD_VERIFY_FAILED2 = 90004;

        /**
         * 云校验异常
         */
        public static final int CLOUD_VERIFY_FAILED3 = 90005;

        /**
         * 云校验异常消息
         */
        public static final String CLOUD_VERIFY_FAILED_MSG = "云验证失败";

        /**
         * SMS验证异常
         */
        public static final int SMS_VERIFY_FAILED = 90002;

        /**
         * SMS发送异常
         */
        public static final int SMS_SEND_FAILED = 90003;

        /**
         * 云验证异常, SMS发送失败
         */
        public static final int CLOUD_NOT_PASS_SMS_SEND_FAILED = 90006;

        /**
         * 云验证异常, SMS发送失败消息体
         */
        public static final String CLOUD_NOT_PASS_SMS_SEND_FAILED_MSG = "云验证失败，发送短信失败";

    }

}
