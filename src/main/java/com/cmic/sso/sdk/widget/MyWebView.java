/*
 * WebView that draws a thin progress bar over its top edge and advances it smoothly instead of in
 * WebView's jumps. ProgressChromeClient shows the bar on the first update below 100, then a 100 ms
 * timer moves it up by shrinking steps until 90 or until the load finishes. At 100 it hides the
 * bar, cancels the timer and sets the loadFinished flag it shares with the view. loadUrl clears
 * that flag, onScrollChanged moves the bar with the scroll offset, and detaching forces a finished
 * state.
 */
package com.cmic.sso.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyWebView extends WebView {

	private Context context;
    private String tag = "MyWebView";
    /* 进度条*/
	private ProgressBar progressBar;
	
	/**
	 * Shared by the view and its chrome client. loadUrl clears it, and a progress update of 100
	 * sets it.
	 */
	private AtomicBoolean loadFinished = new AtomicBoolean(false);
	private ProgressChromeClient chromeClient;

	public static class ProgressChromeClient extends WebChromeClient {

		/**
		 * The weak reference keeps the client from holding the bar alive. Updates are skipped once
		 * the bar is gone.
		 */
		private WeakReference<ProgressBar> progressBarRef;
		private int startProgress = 10;
		/**
		 * step equals startProgress only before a progress run begins. The first tick lowers it,
		 * so later updates below 100 do not restart the timer.
		 */
		private int step = startProgress, timerPeriod = 100;
		private AtomicBoolean loadFinished;

		public ProgressChromeClient(ProgressBar progressBar, AtomicBoolean loadFinished) {
			progressBarRef = new WeakReference<>(progressBar);
			this.loadFinished = loadFinished;
		}

		private int currentProgress;
		private Timer progressTimer;

		@Override
		public synchronized void onProgressChanged(WebView view, int newProgress) {

			Logger.debug("","onProgressChanged: " + newProgress);

			if (progressBarRef.get() == null)
				return;

			if (newProgress == 100) {
                // Restoring step lets the next load start a fresh timer run.
                step = startProgress;
				loadFinished.compareAndSet(false, true);
				if (progressTimer != null) {
					progressTimer.cancel();
				}
				progressBarRef.get().setVisibility(View.GONE);
			} else {
				if (step == startProgress) {
					progressBarRef.get().setVisibility(View.VISIBLE);
					progressBarRef.get().setProgress(newProgress);
					// For an update of 30, currentProgress becomes 40. Ticks then show 40, 49, 57,
					// 64, 70, 75, 79, 82, 84, 85, and then 86 through 89 one at a time. Once
					// currentProgress reaches 90, ticks do nothing.
					currentProgress = newProgress + step;
					if (progressTimer != null) {
						progressTimer.cancel();
					}
					progressTimer = new Timer();
					progressTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Locks on the client so ticks and onProgressChanged never change step
							// and currentProgress at the same time.
							synchronized (ProgressChromeClient.this) {
								if (currentProgress < 90 && !loadFinished.get()) {

									Logger.debug("","progress:" + currentProgress);

									if (progressBarRef.get() != null) {
										progressBarRef.get().setProgress(currentProgress);
									}

									if (step > 1) step--;

									currentProgress += step;
								}
							}
						}
					}, timerPeriod, timerPeriod);
				}
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Logger.debug("","onDetachedFromWindow:");
		stopLoading();
		// Ends the simulated progress as a finished load does, so its timer stops with the view.
		chromeClient.onProgressChanged(this, 100);
	}


	/**
	 * 构造方法--1个参数和2个参数
	 */
	public MyWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
		// The application context is used for resources and storage paths, while inflation uses
		// the context passed in.
		this.context = context.getApplicationContext();
		initView(context);
	}

	public MyWebView(Context context) {
		super(context);
		this.context = context.getApplicationContext();
		initView(context);
	}
	
	/**
	 * 初始化数据
	 */
	private void initView(Context context) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The bar is inflated without a parent and then placed at (0,0), full width and 3 dp tall.
		// At density 2.0 that is 6 px. At 1.5 it is 4.5, which the cast truncates to 4.
		progressBar = (ProgressBar)(LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(this.context, "umcsdk_webview_progressbar"), null));

		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT,
                (int) (3 * dm.density),
                0,
                0
        );
		progressBar.setLayoutParams(layoutParams);
		addView(progressBar);
		/*辅助属性*/
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		// 设置WebViewClient,(WebViewClient)辅助WebView处理各种通知，请求事件的,如页面开始加载、加载完毕
		this.setWebChromeClient(chromeClient = new ProgressChromeClient(progressBar,loadFinished));
		this.setWebViewClient(new PageLoadClient());
		WebSettings settings = getSettings();
		// 设置自适应大小
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		// 启用支持JavaScript
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 提高渲染的优先级
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH); 

		// 启用数据库存储
		settings.setDatabaseEnabled(true);
		// Web database files go under the app-private "databases" directory.
		String dir = this.context.getDir("databases", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(dir);
		// 启用DOM存储
		settings.setDomStorageEnabled(true);
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		// Clearing the flag after loading starts lets the next progress run advance the bar.
		loadFinished.compareAndSet(true,false);
	}


	/**
	* 自定义PageLoadClient类
	*/
	private  class PageLoadClient extends WebViewClient {
		
		/**
		 * 链接跳转时记录日志
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Logger.info(tag, "OverrideUrlLoading url" + url);
			// Only adds logging, and the default decision is returned unchanged.
			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * 页面开始加载
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.info(tag, "onPageStarted url" + url);
		}

		/**
		 * 页面加载完毕
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.info(tag, "onPageFinished url:" + url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Logger.debug(tag, "onLoadResource:" + url);
		}
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{		
		// WebView is an AbsoluteLayout, and initView gave the bar AbsoluteLayout params, so this
		// cast holds. Moving the bar to the scroll offsets keeps it at the visible top-left
		// corner.
		LayoutParams lParams = (LayoutParams) progressBar.getLayoutParams();
		lParams.x=l;
		lParams.y=t;
		progressBar.setLayoutParams(lParams);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
