/*
 * Builds the risk-check request body once, from a CheckBuilder plus the user id.
 * VerifyClient.postCheck sends the object from toJson as it is.
 */
package com.getui.gysdk.net.request;

import com.getui.gysdk.CheckBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 风控请求
 */
public class CheckRequest {

    private final JSONObject body = new JSONObject();

    public static CheckRequest create(String uid, CheckBuilder c) {
        CheckRequest request = new CheckRequest();
        try {
            // org.json removes the key when a value is null, so unset builder fields are absent
            // from the body rather than null. A JSONException, for example from a NaN or infinite
            // double, stops the chain and leaves only the fields put before it.
            request.body.put("uid", uid).put("appid", c.getAppid()).put("account", c.getAccount())
                    .put("email", c.getEmail()).put("pn", c.getPn()).put("pwd", c.getPwd())
                    .put("nickName", c.getNickName()).put("registerTime", c.getRegisterTime())
                    .put("loginTime", c.getLoginTime()).put("runEnv", c.getRunEnv())
                    .put("moveCount", c.getMoveCount()).put("clickCount", c.getClickCount())
                    .put("keyCount", c.getKeyCount()).put("operatingTime", c.getOperatingTime())
                    .put("ip", c.getIp()).put("appVer", c.getAppVer()).put("mac", c.getMac())
                    .put("imei", c.getImei()).put("imsi", c.getImsi()).put("referrer", c.getReferrer())
                    .put("userAgent", c.getUserAgent()).put("xForwardFor", c.getxForwardFor())
                    .put("result", c.getResult()).put("reason", c.getReason()).put("loginType", c.getLoginType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    public JSONObject toJson() {
        // Returns the live object, so any later change to it also changes what this request sends.
        return body;
    }
}
