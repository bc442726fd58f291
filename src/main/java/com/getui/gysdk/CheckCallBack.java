/*
 * Callback for GYManager risk-check results, with one method for success and one for failure.
 */
package com.getui.gysdk;

public interface CheckCallBack {


    void onSuccess(GYResponse data);

    void onFailed(GYResponse data);

}
