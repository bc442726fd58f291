package com.getui.gysdk.umc;

import org.json.JSONObject;

/**
 * 获取umcToken监听
 */
public interface UmcListener {
    /**
     * 获取umcToken完成回调
     *
     * @param jsonObject 响应信息
     */
    void onGetTokenComplete(JSONObject jsonObject);
}
