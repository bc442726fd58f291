package com.getui.gysdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.getui.gysdk.core.SdkSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfo {

    private String imsi;
    private String imei;

    public static DeviceInfo collect() {
        DeviceInfo info = new DeviceInfo();
        TelephonyManager manager = (TelephonyManager) SdkSettings.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            info.imsi = manager.getSubscriberId();
            info.imei = manager.getDeviceId();
        } catch (SecurityException e) {
            Logger.log("no READ_PHONE_STATE permission");
        }
        return info;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("imsi", imsi).put("imei", imei)
                .put("model", Build.MODEL).put("os", Build.VERSION.RELEASE);
    }
}
