/*
 * ImageView that shows a loading animation while work is in progress. Every constructor loads the
 * "umcsdk_anim_loading" animation with a linear interpolator. startLoading shows the view and
 * starts the animation, stopLoading hides it and clears it, and setLoadingBackground swaps the
 * background.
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

public class LoadingImageVIew extends ImageView {

	private Animation loadingAnimation = null;	//加载进度条动画
	private LinearInterpolator interpolator = null;	//插值器
	
	/**
	 * 构造方法--3个参数
	 * */
	public LoadingImageVIew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimation();
	}

	public LoadingImageVIew(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
	}

	public LoadingImageVIew(Context context) {
		super(context);
		initAnimation();
	}
	
	/**
	 * Runs from every constructor, so startLoading always finds an animation. The linear
	 * interpolator keeps the speed constant.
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
		// GONE also removes the view from layout space, not only from sight.
		this.setVisibility( View.GONE);
		clearAnimation();
	}
	
	public void setLoadingBackground(int resId){
		// Stops the animation before the background is swapped. startLoading() starts it again.
		clearAnimation();
		setBackgroundResource(resId);
	}
}
