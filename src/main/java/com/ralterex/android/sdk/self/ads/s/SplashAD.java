/*
 * Shows a splash ad inside a caller-supplied container. The constructor builds a WebView and two
 * labels, one for the countdown and one for skip. A background task assembles a JSON request body,
 * and the request is then sent. The response is parsed into AdData, stored as the WebView's tag,
 * and its HTML is loaded. The nested WebViewClient waits, within a 3-second timeout, for the page
 * to reach full progress, then adds the views, reports the show, and runs a 5-second countdown
 * that closes the ad. Link clicks are intercepted, reported and routed to a download, an in-app
 * browser or the system browser, and the `destroyed` flag stops late response handling and
 * countdown work.
 */
package com.ralterex.android.sdk.self.ads.s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralterex.android.sdk.self.config.AppConfig;
import com.ralterex.android.sdk.self.core.ClickTrackingView;
import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.action.AdActionHandler;
import com.ralterex.android.sdk.self.util.net.AdRequest;
import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.self.util.prefs.SdkPreferences;
import com.ralterex.android.sdk.self.entity.AdData;
import com.ralterex.android.sdk.self.entity.AdReport;
import com.ralterex.android.sdk.self.entity.Failed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 开屏广告的引导类,供广告发布方调用
 * 
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class SplashAD implements View.OnClickListener{
	
	Activity activity;
	/**
	 * Created in the constructor with the no-argument form, so it binds to the calling thread's
	 * Looper; the constructor must run on a Looper thread such as the main thread, and every
	 * timeout and countdown update is posted through it.
	 */
	Handler handler;

	private SplashADListener listener;
	private FrameLayout containerFrame;
	/**
	 * Its tag holds the parsed AdData; the tag stays null until a response parses, and the show,
	 * click and URL-interception code all read it back from here.
	 */
	WebView webView;
	TextView countdownView;  //倒计时
	private TextView skipView; //跳过
	private ViewGroup container;
    /**
     * Set only by destory(); the response callback, the countdown's label updates, the countdown's
     * final close and onClick all check it.
     */
    boolean destroyed;
    /**
     * Sent as the request's adLocationID exactly as it stands; nothing in this class reassigns it.
     */
    String adLocationId = "";//广告位 id
    
	/**
	 * Marks the start of the show-duration measure: with creation at 1000 ms and display at 3500
	 * ms, the show report carries 2500.
	 */
	private long createTime;
	/**
	 * Set when the ad is displayed; a click report subtracts it from the click time.
	 */
	private long showTime;
	/**
	 * While true, the countdown thread keeps looping without decrementing; window focus changes
	 * and the in-app browser toggle it.
	 */
	boolean paused;
	
	/**
	 *
	 * 开屏广告构造函数
	 *
	 * @param activity 当前Activity上下文中的对象
	 * @param appkey 应用的appkey
	 * @param container 用于添加开屏广告容器的View
	 * @param sizeAD 未使用
	 * @param timeout 未使用
	 * @param listener 开屏广告回调监听
	 */
	public SplashAD(Activity activity, String appkey, ViewGroup container,int sizeAD, int timeout, SplashADListener listener){
		// These checks throw before any field or preference is touched, so a rejected call leaves
		// no partial state behind.
		if(activity == null){
			throw new RuntimeException("The param \"activity\" should not be null!!");
		}
		if(container == null){
			throw new RuntimeException("The param \"container\" should not be null!!");
		}
		if(listener == null){
			throw new RuntimeException("The param \"listener\" should not be null!!");
		}
		
		this.activity = activity;
		this.listener = listener;
		this.container = container;
		this.destroyed = false;
		this.paused = false;
		
		handler = new Handler();
		
		// 保存应用的appkey
		SdkPreferences.putString(activity, "appkey", appkey);
		
		createTime = System.currentTimeMillis();
		
		// Losing window focus, for example when a dialog or another activity covers it, pauses the
		// countdown, and regaining focus resumes it.
		containerFrame = new FrameLayout(activity){
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				if(hasFocus){
					paused = false;
				}else{
					paused = true;
				}
			}
		};
		// The frame is attached at once but stays empty until the page finishes loading, so
		// nothing is visible before the ad is ready.
		this.container.addView(containerFrame, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Created as ClickTrackingView so that a click report can read back the touch position.
		webView = new ClickTrackingView(activity);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
		// This client drives the load timeout, the display, the countdown and click interception.
		webView.setWebViewClient(new SplashWebViewClient());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		
		countdownView = new TextView(activity);
		countdownView.setTextSize(16);
		// The alpha byte 0x88 makes this a semi-transparent grey behind the white text.
		countdownView.setBackgroundColor(0x88888888);
		countdownView.setTextColor(Color.WHITE);
		countdownView.setGravity(Gravity.CENTER);
		layoutParams = new FrameLayout.LayoutParams(
				EventSubmitter.dipToPx(activity, 60), EventSubmitter.dipToPx(activity, 35));
		layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		// Margins are raw pixels, while the label size above is converted from dips.
		layoutParams.rightMargin = 10;
		layoutParams.topMargin = 10;
		countdownView.setLayoutParams(layoutParams);
		countdownView.setClickable(true);
		countdownView.setText("0");
		
		skipView = new TextView(activity);
		skipView.setTextSize(16);
		skipView.setBackgroundColor(0x88888888);
		skipView.setTextColor(Color.WHITE);
		skipView.setGravity(Gravity.CENTER);
		layoutParams = new FrameLayout.LayoutParams(
				EventSubmitter.dipToPx(activity, 60), EventSubmitter.dipToPx(activity, 35));
		layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		layoutParams.rightMargin = 10;
		layoutParams.bottomMargin = 10;
		skipView.setLayoutParams(layoutParams);
		skipView.setClickable(true);
		skipView.setText("跳过");
		// The skip label goes through onClick, which closes the ad once.
		skipView.setOnClickListener(this);
		
		if (activity == null) {
			onSplashFailed(Failed.FAILED_REQUEST_PARAMS_ERROR);
			return;
		}
		// 发起开屏请求
		final AdRequest request = new AdRequest(AppConfig.ConfigProvider.getServerUrl(), activity);
		// The body is assembled off the UI thread, and send() is called from onPostExecute, which
		// runs on the UI thread.
		AsyncTask<Void, Integer, Boolean> asyncRequest = new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return sendRequest();
			}

			/**
			 * 此处不能再在子线程中处理了！
			 */
			protected void onPostExecute(Boolean result) {

				if (result) {
					request.send(new AdRequestCallback() {

						@Override
						public void onResponse(String response, String requestData) {

							// A response arriving after close or destory() is dropped, so a
							// dismissed ad never starts loading.
							if (destroyed) {//已经被销毁
								return;
							}

							// A null response is reported as a request timeout.
							if (response == null) { // 连接错误
								onSplashFailed(Failed.FAILED_REQUEST_OUTTIME);
								return;
							}

							// 开屏数据解析
							try {
								JSONObject adResult = new JSONObject(response);
								String code = adResult.getString("code");
								// Anything other than code "0", or a null seatbid, counts as no
								// fill; a missing "code" key makes getString throw, which lands in
								// the catch below.
								if (code == null || "null".equals(code) || !"0".equals(code) || adResult.isNull("seatbid")) {
									//服务器返回无广告
									onSplashFailed(Failed.FAILED_REQUEST_NO_FILL);
									DebugLog.warn("SplashAD", "开屏 无广告");
									String message = adResult.optString("message", null);
									if(message != null){
										DebugLog.warn("SplashAD", "response message : "+message);
									}
									return;
								}

								// 封装广告数据
								AdData data = EventSubmitter.parseAdData(activity, adResult);
								if (data == null) {
									onSplashFailed(Failed.FAILED_SHOW_UNPARSING);
									DebugLog.warn("SplashAD", "插屏 广告返回解析失败！");
									return;
								}

								// The tag must be set before loading, because the client's
								// callbacks and the reports cast it back to AdData.
								webView.setTag(data);
								// 展现开屏广告
								webView.loadDataWithBaseURL(null,// 基本的URL
										data.getHtml(),// 网页内容
										"text/html",// 网页内容的类型
										"UTF-8",// 网页编码
										null);// 基于网页内容的浏览历史，如果不需要使用BACK/HISTORY，则此项可留空

							} catch (JSONException e) {
								// Malformed JSON is reported with the same failure type as a
								// connection error.
								onSplashFailed(Failed.FAILED_REQUEST_OUTTIME);
								DebugLog.error("SplashAD", "开屏请求失败", e);
								return;
							}
						}
					});
					super.onPostExecute(result);
				} else {
					// Reached when sendRequest caught an exception while building the body.
					onSplashFailed(Failed.FAILED_REQUEST_PARAMS_ERROR);
					DebugLog.warn("SplashAD", "参数获取错误");
				}
			}

			/**
			 * 组装请求参数
			 */
			private Boolean sendRequest() {
				// Any exception while building the body, including from the device and app info
				// helpers, turns into false and a parameter-error failure.
				boolean flag = true;
				try {
					JSONObject json = new JSONObject();
					json.put("id", "0");//请求广告唯一标识
					json.put("adLocationID", adLocationId);//广告位
					json.put("sdkVersion", "android2.0.5.2");//sdk版本
					
					JSONObject initBackData = new JSONObject();
					json.put("initBackData", initBackData);//备用数据
					
					json.put("device", EventSubmitter.buildDeviceInfo(activity, false));//设备信息
					
					String appKey = SdkPreferences.getString(activity, "appkey");
					json.put("app", EventSubmitter.buildAppInfo(activity, appKey));//app参数信息
					
					json.put("imp", EventSubmitter.buildImpInfo());
					
					json.put("is_tail", 0);
					
					json.put("test", 0);
					
					request.setBody(json);
				} catch (Exception e) {
					DebugLog.error("SplashAD", "", e);
					flag = false;
				}
				return flag;
			}
		};
		asyncRequest.execute();
	}
	
    /**
    *
    * 关闭开屏广告
    *
    */
    final void closeAd(){
    	// The listener hears about the close before the flag is set; the views are not removed
    	// here.
    	onSplashClose();
    	destory();
    }
    
    /**
     * 
     * 销毁开屏广告操作类
     * 
     */
    public void destory(){
    	// Only sets the flag; it neither stops the WebView nor detaches views from the container.
    	destroyed = true;
    }
	
    /**
     * 
     * 广告加载失败回调
     * 
     * @param failed 失败类型
     */
    public void onSplashFailed(Failed failed){
    	if(listener != null){
    		listener.onSplashFailed(failed.getMsg());
    	}
    	// 上报
    	int eventType = failed.getCode();
    	// Failure codes above 100 reach the listener but produce no report.
    	if(eventType > 100){//返回吗大于100的不上报
    		return;
    	}
    	try {
    		AdReport report = null;
			// Codes 0 and 1 are reported through submit() with the ad's show URLs, using the
			// AdData read from the tag.
			if(eventType == 0 || eventType == 1){
				AdData data = (AdData)webView.getTag();
				String appKey = SdkPreferences.getString(activity, "appkey");
				String cuid = SdkPreferences.getString(activity, "uuid");
				Object initBackData = SdkPreferences.getString(activity, "initBackData");
				report = new AdReport(
						appKey, 
						cuid, 
						data.getAdId(), 
						data.getCreativeId(), 
						0, 
						1, 
						9999, 
						1, 
						data.getRequestBackData(), 
						data.getOriginRequest(), 
						data.getOriginResponse(), 
						null, 
						0L, 
						0L, 
						1, 
						eventType);
				EventSubmitter.submit(activity, data.getShowUrls(), data.getReportParams(), report);
				return;
			}
			
			// Other failures can happen before any response parsed, so a null tag falls back to
			// empty strings and a default bid-info JSON.
			AdData data = null;
			if(webView != null){
				Object tag = webView.getTag();
				if(tag != null){
					data = (AdData) tag;
				}
			}
			
			String appKey = SdkPreferences.getString(activity, "appkey");
			String cuid = SdkPreferences.getString(activity, "uuid");
			String adId = data == null?"":data.getAdId();
			String placementId = data == null?"":data.getCreativeId();
			Object initBackData = SdkPreferences.getString(activity, "initBackData");
			String bidInfo = data == null?"{\"adPrice\":\"\",\"adChannel\":\"\",\"sspId\":\"\",\"adType\":\"6\",\"adLocationID\":\"\"}":data.getRequestBackData();
			String channelId = data == null?"":data.getOriginRequest();
			String adsourceId = data == null?"":data.getOriginResponse();
			// Failures in this path use report type 9; the show report uses 0 and the click report
			// uses 1.
			int reportType = 9;
			int reportImpType = 1;
			int reportPvid = 9999;
			int reportIsReq = 1;
			int reportIsSdkEvent = 1;
			report = new AdReport(appKey, 
					cuid, 
					adId, 
					placementId, 
					reportType, 
					reportImpType, 
					reportPvid, 
					reportIsReq, 
					bidInfo, 
					channelId, 
					adsourceId, 
					null, 
					0L, 
					0L, 
					reportIsSdkEvent, 
					eventType);
			// This path goes through reportEvent, which takes only the report, with no show URLs
			// or report params.
			EventSubmitter.reportEvent(activity, report);
		} catch (Exception e) {
			DebugLog.error("SplashAD", "onSplashFailed report error", e);
		}
    }
    
    /**
     * 
     * 广告显示成功回调
     * 
     */
    public void onSplashShow(){
    	if(listener != null){
    		listener.onSplashShow();
    	}
    	// Recorded after the listener call; the click report measures from this value.
    	showTime = System.currentTimeMillis();
    	// 上报
    	try {
			// Only called from onPageFinished after a parsed AdData was set as the tag and its
			// HTML loaded.
			AdData data = (AdData) webView.getTag();
			
			AdReport report = null;
			String appKey = SdkPreferences.getString(activity, "appkey");
			String cuid = SdkPreferences.getString(activity, "uuid");
			Object initBackData = SdkPreferences.getString(activity, "initBackData");
			// For example, created at 10 000 ms and shown at 12 800 ms gives a duration of 2800.
			long duration = showTime - createTime;
			report = new AdReport(
					appKey, 
					cuid, 
					data.getAdId(), 
					data.getCreativeId(), 
					0, 
					1, 
					9999, 
					1, 
					data.getRequestBackData(), 
					data.getOriginRequest(), 
					data.getOriginResponse(), 
					null, 
					0L, 
					duration, 
					0, 
					0);
			EventSubmitter.submit(activity, data.getShowUrls(), data.getReportParams(), report);
		} catch (Exception e) {
			DebugLog.error("SplashAD", "onSplashShow report error", e);
		}
    }
    
    /**
     * 
     *	广告被点击回调事件
     * 
     */
    public void onSplashClick(){
    	if(listener != null){
    		listener.onSplashClick();
    	}
    	// 上报
    	long clickTime = System.currentTimeMillis();
		try {
			
			AdData data = (AdData) webView.getTag();
			// The cast matches the constructor, which creates webView as a ClickTrackingView.
			ClickTrackingView ctView = (ClickTrackingView)webView;
			float[] clickPosition = ctView.getClickPosition();
			// These are the MATCH_PARENT params set in the constructor, so the reported width and
			// height are that constant (-1), not measured pixels.
			ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
			
			Map<String, String> clickData = new HashMap<String, String>();
			clickData.put("showAreaWidth", String.valueOf(layoutParams.width));
			clickData.put("showAreaHeight", String.valueOf(layoutParams.height));
			clickData.put("clickX", String.valueOf(clickPosition[0]));
			clickData.put("clickY", String.valueOf(clickPosition[1]));
			
			AdReport report = null;
			String appKey = SdkPreferences.getString(activity, "appkey");
			String cuid = SdkPreferences.getString(activity, "uuid");
			String adId = data.getAdId();
			String placementId = data.getCreativeId();
			Object initBackData = SdkPreferences.getString(activity, "initBackData");
			String bidInfo = data.getRequestBackData();
			String channelId = data.getOriginRequest();
			String adsourceId = data.getOriginResponse();
			// Time between display and click: shown at 5000 ms and clicked at 7200 ms gives 2200.
			long retain = clickTime - showTime;
			report = new AdReport(
					appKey, 
					cuid, 
					adId, 
					placementId, 
					1, 
					1, 
					9999, 
					1, 
					bidInfo, 
					channelId, 
					adsourceId, 
					clickData, 
					retain, 
					0L, 
					0,
					0);
			// Unlike the show report, this one is submitted with the ad's click URLs.
			EventSubmitter.submit(activity, data.getClickUrls(), data.getReportParams(), report);
		} catch (Exception e) {
			DebugLog.error("SplashAD", "onSplashClick report error", e);
		}
    }
    
    /**
     * 
     *广告被关闭回调
     * 
     */
    public void onSplashClose(){
    	if(listener != null){
    		listener.onSplashClose();
    	}
    }


	// 广告加载拦截器
	final class SplashWebViewClient extends WebViewClient {
		/**
		 * Both flags are reset on each page start; shown blocks the timeout, and timeout blocks a
		 * later display.
		 */
		private boolean shown;
		private boolean timeout;
		
		/**
		 * Runs 3 seconds after a page starts; if the ad is not yet shown, it marks the timeout,
		 * stops loading and reports a display timeout.
		 */
		public void onLoadTimeout(WebView view) {
			
			if (shown) { // 如果广告已经展现
				return;
			}
			
			timeout = true;
			
			view.stopLoading();
			onSplashFailed(Failed.FAILED_SHOW_OUTTIME);
		}


		/**
		 * 页面开始加载时启动展现超时检测
		 * 
		 */
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			shown = false;
			timeout = false;
			
			// This callback is never removed, so after a successful display it still runs but
			// returns at the shown check.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onLoadTimeout(view);
				}
			}, 3000L);
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Once the timeout has fired, later finishes are ignored, so an ad that has already
			// been reported as failed is never shown. A finish after the ad is shown is ignored too.
			if(timeout || shown){
				return;
			}
			
			int progress = view.getProgress();
			DebugLog.debug("SplashAD", "开屏进度="+progress+"%");
			// A finish below 100% is rechecked every second. For example, 80% at finish is checked
			// again 1 s later; if the 3-second timeout fires first, the recheck returns at the
			// timeout check.
			if (progress < 100) {
				// delay
				final SplashWebViewClient client = this;
				final WebView webview = view;
				final String pageUrl = url;
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						DebugLog.debug("SplashAD", "过1秒后再次检测进度");
						client.onPageFinished(webview, pageUrl);
					}
				}, 1000);
				return;
			}
			// Set before adding views, so a repeated finish cannot add the same children twice.
			shown = true;
			
			//显示倒计时
			containerFrame.addView(webView);
			containerFrame.addView(countdownView);
			containerFrame.addView(skipView);
			// 展现上报
			onSplashShow();
			
			// 启动定时器
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int duration = 5; // s
                    
					while(duration > 0) {
						if(!paused){
							duration--;
							DebugLog.debug("SplashAD", "开屏倒计时"+duration);
						}
						final int remaining = duration;
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                            	// After a skip or destory(), the countdown keeps ticking but stops
                            	// touching the label.
                            	if(destroyed){
                            		return;
                            	}
                                countdownView.setText(String.valueOf(remaining));
                            }
                        });
                        
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // 关闭广告
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                        	// Prevents a second close report when the user already skipped.
                        	if(destroyed){
                        		return;
                        	}
                        	if(activity != null){
                        		closeAd();
                        	}
                        }
                    });
				}
				
			}).start();
		}


		/**
		 * 拦截广告请求
		 * 
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			final AdData data = (AdData) view.getTag();
			// In mode 0, every navigation counts as a click and its URL becomes the landing URL.
			// In other modes, only URLs carrying the click marker count, and every other URL is
			// swallowed by returning true without a report.
			if(data.getUrlMode() == 0){
				//服务器无法处理
				DebugLog.debug("SplashAD", "服务器无法处理，跳转地址为："+url);
				data.setLandingUrl(url);
			}else{
				if (!url.contains("clickFlag=zplay")) {
					return true;
				}
				DebugLog.debug("SplashAD", "检测到跳转 url="+url);
				
			}
			
			// 点击上报
			onSplashClick();
			
			int convertedAdType = data.getClickType();
			// In browser mode, a download click type (1) is treated as opening the system browser
			// (3).
			if(AppConfig.isBrowserMode() && convertedAdType == 1){
				convertedAdType = 3;
			}
			
			// 广告跳转
			switch (convertedAdType) {
			case 1: // 下载
				// On Wi-Fi the download starts directly; otherwise the user is asked first, and a
				// refusal goes to the cancel handler.
				if (AdRequest.isWifiConnected(activity)) {
					DebugLog.debug("SplashAD", "点击下载");
					EventSubmitter.startDownload(activity, data, false);
					break;
				}
				
				// 如果不具备下载条件
				final SplashWebViewClient client = this;
				AdActionHandler.confirmDownload(activity, new AdActionHandler.ClickCallback() {

					@Override
					public void onResult(boolean permit) {
						if(permit){
							DebugLog.debug("SplashAD", "点击下载");
							EventSubmitter.startDownload(client.outerAd().activity, data, false);
						}else{
							AdActionHandler.handleDownloadCancel(client.outerAd().activity, data);
						}
					}
				});
				
				break;
			case 2: // 页内跳转
				DebugLog.debug("SplashAD", "点击打开网页");
				// The countdown is held while the in-app browser is open, and the dismiss listener
				// releases it.
				paused = true;
				final SplashWebViewClient browserClient = this;
				AdActionHandler.openInAppBrowser(activity, data, new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						browserClient.outerAd().paused = false;
					}
				});
				
				break;
			case 3: // 系统浏览器
				DebugLog.debug("SplashAD", "点击打开系统浏览器");
				// Opens the landing URL, which in URL mode 0 is the intercepted URL; if no
				// activity can take the intent, the in-app browser is used instead.
				Uri uri = Uri.parse(data.getLandingUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (Exception e) {
					// 改用内置浏览器
					DebugLog.debug("SplashAD", "无法调用系统浏览器，改用内置浏览器");
					AdActionHandler.openInAppBrowser(activity, data, null);
				}
				break;
			// Other click types have already been reported as a click but trigger no action.
			default:
				break;
			}
			
			// Always true, so the WebView never navigates by itself; every link goes through the
			// routing above.
			return true;
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			DebugLog.debug("SplashAD", "errorCode="+errorCode);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}


		/**
		 * Gives the anonymous callbacks inside this client a handle on the enclosing ad, so they
		 * can read its activity and clear paused.
		 */
		SplashAD outerAd() {
			return SplashAD.this;
		}
		
	}


	@Override
	public void onClick(View v) {
		// Only the skip label closes the ad, and only once. The countdown label is clickable but has
		// no listener.
		if(v == skipView && !destroyed){
			closeAd();
		}
	}
}
