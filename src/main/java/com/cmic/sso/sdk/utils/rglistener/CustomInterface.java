/*
 * Click handler for a custom view, given the current context.
 */
package com.cmic.sso.sdk.utils.rglistener;

import android.content.Context;

/**
 * 自定义控件点击事件
 */
public interface CustomInterface {

	void onClick(Context context);
}
