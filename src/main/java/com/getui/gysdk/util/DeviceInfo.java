/*
 * Reads the SIM's IMSI and the device id once through DeviceInfoUtils, using SdkSettings' context.
 * It serializes them together with the model and OS release for the register request.
 */
package com.getui.gysdk.util;

import android.os.Build;

import com.cmic.sso.sdk.utils.DeviceInfoUtils;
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
        DeviceInfoUtils device = DeviceInfoUtils.getInstance(SdkSettings.getContext());
        DeviceInfo info = new DeviceInfo();
        info.imsi = device.getImsi();
        info.imei = device.getDeviceId();
        return info;
    }

    public JSONObject toJson() throws JSONException {
        // Model and OS release are read at call time. A null IMSI or id is left out, because
        // org.json removes the key for a null value.
        return new JSONObject().put("imsi", imsi).put("imei", imei)
                .put("model", Build.MODEL).put("os", Build.VERSION.RELEASE);
    }
}
