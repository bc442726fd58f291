/*
 * Lets subclass screens wire click handlers registered through RegistListener: for each key in the
 * registered map, bindClickListeners finds the view whose id ResourceUtils resolves from that key,
 * and a click on it calls that key's CustomInterface with the application context. Call it after
 * setContentView so the views exist.
 */
package com.cmic.sso.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cmic.sso.sdk.utils.ResourceUtils;
import com.cmic.sso.sdk.utils.rglistener.CustomInterface;
import com.cmic.sso.sdk.utils.rglistener.RegistListener;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 基类
 * 实现自定义控件点击事件
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 绑定监听器
	 */
	protected void bindClickListeners(final Context context) {
		final HashMap<String, CustomInterface> map = RegistListener.getInstance().get();
		Iterator<String> iters = map.keySet().iterator();
		while (iters.hasNext()) {
			final String key = iters.next();
			try {
				// An exception while resolving or wiring one key's view is caught, so that key is
				// skipped and the loop goes on to the remaining keys.
				findViewById(ResourceUtils.getViewId(this, key)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CustomInterface customInterface = map.get(key);
						customInterface.onClick(context.getApplicationContext());
					}
				});
			} catch (Exception e) {
				e.toString();
			}
		}

	}


}
