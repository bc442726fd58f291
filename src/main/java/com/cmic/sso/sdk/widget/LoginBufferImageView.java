/*
 * Loading indicator. Each constructor loads the "umcsdk_anim_loading" animation with a linear
 * interpolator. startLoading makes the view visible and starts the animation, and stopLoading
 * hides it and clears the animation.
 */
package com.cmic.sso.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.cmic.sso.sdk.utils.ResourceUtils;

/**
 * 说明:加载进度条
 */
public class LoginBufferImageView extends ImageView {
	
	private Animation loadingAnimation = null;

	private LinearInterpolator interpolator = null;
	
	public LoginBufferImageView(Context context, AttributeSet attrs,
                                int defStyle) {
		super(context, attrs, defStyle);
		initAnimation();
	}

	public LoginBufferImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
	}

	public LoginBufferImageView(Context context) {
		super(context);
		initAnimation();
	}
	
	/**
	 * Called from every constructor, so the animation exists before startLoading. The linear
	 * interpolator gives constant speed.
	 */
	protected void initAnimation(){
		loadingAnimation = AnimationUtils.loadAnimation(getContext(), ResourceUtils.getAnimId(getContext(), "umcsdk_anim_loading"));
		interpolator = new LinearInterpolator();
		loadingAnimation.setInterpolator(interpolator);
	}
	
	public void startLoading(){
		setVisibility(View.VISIBLE);
		startAnimation(loadingAnimation);
	}
	
	public void stopLoading(){
		// GONE frees the indicator's layout space as well as hiding it.
		this.setVisibility( View.GONE);
		clearAnimation();
	}
}
