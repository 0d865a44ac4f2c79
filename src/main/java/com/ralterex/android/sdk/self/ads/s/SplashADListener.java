package com.ralterex.android.sdk.self.ads.s;

/**
 * 开屏广告监听
 * 
 */
public interface SplashADListener {
	
	/**
	 * 广告显示成功回调
	 */
	void onSplashShow();
	
	/**
	 * 广告被点击回调事件
	 */
	void onSplashClick();
	
	/**
	 * 广告被关闭回调
	 */
	void onSplashClose();

	/**
	 * 
	 * 广告加载失败回调
	 * 
	 * @param errorMessage 错误信息
	 */
	void onSplashFailed(String errorMessage);
	
}
