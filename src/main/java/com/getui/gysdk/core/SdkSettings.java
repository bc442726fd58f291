/*
 * Holds the SDK's process-wide settings and state in static fields, and persists the per-day
 * verify count and the last SMS and cloud-verify times in the "gysdk" preferences. init must run
 * first, because every preference access goes through the stored context. onRegistered then stores
 * the server-issued intervals, daily limit and quick-login credentials and marks the SDK
 * initialized, which VerifyClient.checkPhone requires.
 */
package com.getui.gysdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.getui.gysdk.util.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK配置与状态; 校验时间和次数保存在SharedPreferences中
 */
public class SdkSettings {

    private static Context context;
    private static String appid;
    private static boolean initialized;
    private static boolean coreLoaded;
    private static DeviceInfo deviceInfo;
    /**
     * Empty until onRegistered, so request bodies built before registration carry an empty uid.
     */
    private static String uid = "";
    private static String phone;
    private static String verifyType;
    private static String smsType;
    private static String smsCode;
    private static long smsInterval;
    private static long cloudVerifyInterval;
    /**
     * Zero until onRegistered; while it is zero, isUnderDailyLimit is false on any day that
     * already has a stored count.
     */
    private static int dailyLimit;
    private static String umcAppid;
    private static String umcAppkey;

    /**
     * 新的应用上下文即新的进程, 内存中的状态从头开始
     */
    public static synchronized void init(Context ctx) {
        // Contexts are compared by reference, so passing the same context again keeps initialized,
        // coreLoaded and the SMS code. Appid, uid, device info and the intervals are kept in
        // either case.
        if (context != ctx) {
            context = ctx;
            initialized = false;
            coreLoaded = false;
            smsCode = null;
        }
    }

    /**
     * Throws a NullPointerException if called before init, because context is still null then.
     */
    private static SharedPreferences sp() {
        return context.getSharedPreferences("gysdk", Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppid() {
        return appid;
    }

    public static void setAppid(String id) {
        appid = id;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 注册成功后保存服务端下发的配置
     */
    public static void onRegistered(String userId, long smsIntervalSeconds, long cloudIntervalSeconds, int limit,
                                    String quickLoginAppid, String quickLoginAppkey) {
        uid = userId;
        smsInterval = smsIntervalSeconds;
        cloudVerifyInterval = cloudIntervalSeconds;
        dailyLimit = limit;
        umcAppid = quickLoginAppid;
        umcAppkey = quickLoginAppkey;
        initialized = true;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static void setDeviceInfo(DeviceInfo info) {
        deviceInfo = info;
    }

    public static boolean shouldLoadCore() {
        return !coreLoaded;
    }

    static void setCoreLoaded() {
        coreLoaded = true;
    }

    public static void setPhone(String p) {
        phone = p;
    }

    public static void setVerifyType(String type) {
        verifyType = type;
    }

    public static void setSmsType(String type) {
        smsType = type;
    }

    /**
     * Gives eight digits, year then month then day. The stored day is compared to this as text, so
     * the count starts again once this string changes.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    public static boolean isUnderDailyLimit() {
        // On a new day this is true without reading the count. Otherwise the count must be below
        // the limit: with limit 5, a stored count of 5 gives false and a count of 4 gives true.
        return !today().equals(sp().getString("verifyday", "")) || sp().getInt("verifycount", 0) < dailyLimit;
    }

    public static void increaseVerifyCount() {
        // A stored day other than today starts from zero, so the first verify of a day writes
        // count 1. apply writes in the background.
        int count = today().equals(sp().getString("verifyday", "")) ? sp().getInt("verifycount", 0) : 0;
        sp().edit().putString("verifyday", today()).putInt("verifycount", count + 1).apply();
    }

    public static long getSmsTime() {
        return sp().getLong("smstime", 0L);
    }

    public static void setSmsTime(long time) {
        sp().edit().putLong("smstime", time).apply();
    }

    /**
     * @return 短信校验间隔, 秒
     */
    public static long getSmsInterval() {
        return smsInterval;
    }

    public static long getCloudVerifyTime() {
        return sp().getLong("cloudverifytime", 0L);
    }

    public static void setCloudVerifyTime(long time) {
        sp().edit().putLong("cloudverifytime", time).apply();
    }

    /**
     * @return 云校验间隔, 秒
     */
    public static long getCloudVerifyInterval() {
        return cloudVerifyInterval;
    }

    public static String getSmsCode() {
        return smsCode;
    }

    public static void setSmsCode(String code) {
        smsCode = code;
    }

    public static String getUid() {
        return uid;
    }

    public static String getUmcAppid() {
        return umcAppid;
    }

    public static String getUmcAppkey() {
        return umcAppkey;
    }
}
