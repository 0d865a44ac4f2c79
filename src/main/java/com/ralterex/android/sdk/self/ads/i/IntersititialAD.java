/*
 * Requests one interstitial ad, builds a dialog holding a WebView (plus a video view when asked)
 * for its creative, and reports each step to an InterstitialListener and to EventSubmitter
 * tracking. prepareIntersititial builds the request body on a background task, then on the UI
 * thread parses the response into adData, builds the views and dialog, and either loads the
 * creative at once (preloadMode 1) or waits for showIntersititial (preloadMode 0). The page calls
 * back through the methods exposed as CallAppObject. adState runs IDLE, LOADING, READY and back to
 * IDLE on failure or dismissal, and the current AdData travels as the WebView's tag.
 */
package com.ralterex.android.sdk.self.ads.i;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralterex.android.sdk.self.config.AppConfig;
import com.ralterex.android.sdk.self.core.ClickTrackingView;
import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.self.core.VideoPlayerView;
import com.ralterex.android.sdk.self.util.AndroidAdIdProvider;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.action.AdActionHandler;
import com.ralterex.android.sdk.self.util.download.FileDownloader;
import com.ralterex.android.sdk.self.util.net.AdRequest;
import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.self.util.prefs.SdkPreferences;
import com.ralterex.android.sdk.self.entity.AdData;
import com.ralterex.android.sdk.self.entity.AdReport;
import com.ralterex.android.sdk.self.entity.AdSize;
import com.ralterex.android.sdk.self.entity.Failed;
import com.ralterex.android.sdk.selfmedia.view.DrawableUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntersititialAD implements VideoPlayerView.VideoPlaybackListener {

	/**
	 * Creative HTML captured by loadCreative; the handler's image case rewrites it into
	 * modifiedHtml.
	 */
	private String html;
	private InterstitialListener listener;
	WebView webView;

	Activity activity;
	/**
	 * Holds one of the AdState values; prepareIntersititial starts a request only from IDLE.
	 */
	int adState;
	/**
	 * Set only by destory; server responses, JS callbacks and the delayed close-button reorder
	 * check it and drop their work.
	 */
	boolean destroyed;

	private long prepareTime;
	private long showTime;

	FrameLayout rootLayout;
	FrameLayout contentLayout;
	/**
	 * pageLoaded, loadTimedOut and requestTimedOut are reset at each page start; loadTimedOut
	 * comes from the 4-second page watchdog and requestTimedOut from the video-wait timeout, and
	 * either one blocks a later prepared report.
	 */
	private boolean pageLoaded;
	private boolean loadTimedOut;
	private boolean requestTimedOut;
	Dialog dialog;
	VideoPlayerView videoView;
	Button closeButton;

	/**
	 * Set by onVideoPrepared; while hasVideo is true, prepared is reported only after this.
	 */
	private boolean videoReady;
	/**
	 * Set when the response carries a video URL or the page calls yumi_ad_video.
	 */
	boolean hasVideo;

	AdData adData;
	private String imageUrl;
	private String imageBase64;
	private String modifiedHtml;
	private String adLocationId;
	/**
	 * Script the page handed to yumi_ad_video, run in the page when playback completes.
	 */
	private String videoCompleteScript;
	/**
	 * 1 loads the creative during prepare and reports prepared when the page finishes; 0 reports
	 * prepared at once and loads the page in showIntersititial.
	 */
	int preloadMode;
	/**
	 * Id of the latest video download, compared by AdContentLoader before the file is given to
	 * videoView.
	 */
	int downloadId;
	Handler handler;

	FrameLayout closeArea;
	/**
	 * 1 by default; the server's close config may set it, and 0 hides closeArea, the tap target,
	 * while the button image stays.
	 */
	int closeButtonVisible;

	/**
	 * Sent unchanged as is_tail in the request body.
	 */
	private int isTail;

	/**
	 * Handles navigation and load progress for the ad page; like all WebViewClient callbacks these
	 * run on the UI thread.
	 */
	private final class PageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdData data = (AdData) view.getTag();
			if (data.getDisplayType() != 8) {
				if (data.getUrlMode() == 0) {
					DebugLog.info("IntersititialAD",
							"服务器无法处理，跳转地址为：" + url);
					data.setLandingUrl(url);
				} else {
					if (url.contains("clickFlag=zplay")) {
						DebugLog.info("IntersititialAD",
								"检测到跳转 url=" + url);
					} else {
						return true;
					}
				}
				// Cancelling runs the dismiss listener, which tears down the views, returns
				// adState to IDLE and tells the listener.
				dialog.cancel();
				handleAdClick(data);
				onIntersititialClick();
				return true;
			}
			return true;
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				Bitmap favicon) {
			// Each page start clears the flags and arms a 4-second watchdog: if onPageFinished has
			// not marked the page loaded by then, loading stops and a show failure is reported.
			pageLoaded = false;
			loadTimedOut = false;
			requestTimedOut = false;
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!pageLoaded) {
						loadTimedOut = true;
						view.stopLoading();
						DebugLog.info("IntersititialAD",
								"插屏加载超时");
						reportShowFailed(Failed.FAILED_SHOW_OUTTIME);
					}
				}
			}, 4000);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// After the watchdog fired, late finish events and re-polls stop here, so no prepared
			// or show follows a timeout.
			if (loadTimedOut) {
				return;
			}
			int progress = view.getProgress();

			DebugLog.info("IntersititialAD",
					"插屏进度=" + progress + "%");
			// onPageFinished can arrive before progress reaches 100, so below 100 the method polls
			// itself again every second until it does or the watchdog fires.
			if (progress >= 100) {
				// pageLoaded makes this run once even if a real finish and a re-poll both see 100.
				if (!pageLoaded) {
					pageLoaded = true;
					// In preload mode the page was loaded by prepare, so finishing it reports
					// prepared; otherwise showIntersititial loaded it and the dialog is shown now.
					if (preloadMode == 1) {
						onIntersititialPrepare("");
					} else {
						dialog.show();
					}
					// 当前不是全屏状态，要去掉状态栏的高
					if (EventSubmitter.isFullScreen(activity)) {
						// Full screen passes the whole display size to the page's size callback,
						// e.g. a 1080x1920 display gives (1080,1920).
						DisplayMetrics dm = activity.getResources()
								.getDisplayMetrics();
						String jsString = String
								.format("yumi_ad_jsCallBack(%s,%s)",
										dm.widthPixels, dm.heightPixels);
						DebugLog.debug(
								"IntersititialAD",
								"JS_METHOD_JSCALLBACK=" + jsString);
						invokeJSMethod(view, jsString);
					} else {
						Resources res = activity.getResources();
						DisplayMetrics dm = res.getDisplayMetrics();
						int statusBarHeight;
						String resKey = "status_bar_height";
						int resourceId = activity.getResources()
								.getIdentifier(resKey, "dimen", "android");
						if (resourceId > 0) {
							statusBarHeight = res.getDimensionPixelSize(resourceId);
						} else {
							statusBarHeight = -1;
						}
						String jsString;
						// -1 marks that the platform has no status bar dimension, so the full
						// height is passed; otherwise e.g. 1920 tall with a 63-pixel bar gives
						// (1080,1857).
						if (statusBarHeight != -1) {
							jsString = String
									.format("yumi_ad_jsCallBack(%s,%s)",
											dm.widthPixels, dm.heightPixels
													- statusBarHeight);
						} else {
							jsString = String
									.format("yumi_ad_jsCallBack(%s,%s)",
											dm.widthPixels, dm.heightPixels);
						}
						DebugLog.debug(
								"IntersititialAD",
								"JS_METHOD_JSCALLBACK=" + jsString);
						invokeJSMethod(view, jsString);
					}
				}
			} else {
				handler.postDelayed(new Runnable() {
					public void run() {
						DebugLog.info("IntersititialAD",
								"过1秒后再次检测进度");
						onPageFinished(view, url);
					}
				}, 1000);
			}
		}
	}

	/**
	 * Runs a script in the page: on KitKat and later through evaluateJavascript, whose result is
	 * only logged, falling back to a javascript: URL if that throws or on older versions; a null
	 * view does nothing.
	 */
	public void invokeJSMethod(WebView webView, String jsString) {
		if (DebugLog.isEnabled()) {
			DebugLog.debug("IntersititialAD",
					"invokeJSMethod(" + jsString + ")");
		}
		if (webView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					webView.evaluateJavascript(jsString, new ValueCallback() {
						@Override
						public void onReceiveValue(Object value) {
							DebugLog.debug(
									"IntersititialAD",
									"value="
											+ value);
						}
					});
				} catch (Exception e) {
					webView.loadUrl("javascript:" + jsString);
				}
			} else {
				webView.loadUrl("javascript:" + jsString);
			}
		}
	}

	/**
	 * Called by page script off the UI thread, so all work is posted to the UI thread. Unless the
	 * ad is destroyed, its page load timed out or the view is gone, the click data is copied into
	 * the tag's AdData, the click action runs and the click is reported. isclose closes a showing
	 * dialog even when the click itself was skipped. Any exception is logged and dropped.
	 */
	@JavascriptInterface
	public void yumi_ad_click(final String[] clickUrl,
			final String[] clickDownloadUrl, final String[] downloadedUrl,
			final String[] downloadCancelUrl, final String[] activatedUrl,
			final int clickType, final boolean isclose, final String resUrl,
			final String packagename, final int version, final String name) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (DebugLog.isEnabled()) {
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_url:" + clickUrl);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_clickDownloadUrl:"
									+ clickDownloadUrl);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_downloadedUrl:"
									+ downloadedUrl);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_downloadCancelUrl:"
									+ downloadCancelUrl);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_activatedUrl:"
									+ activatedUrl);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_clickType:" + clickType);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_isclose:" + isclose);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_resUrl:" + resUrl);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_packagename:"
									+ packagename);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_version:" + version);
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_click_name:" + name);
				}
				try {
					if (webView != null && !destroyed && !loadTimedOut) {
						AdData ad = (AdData) webView
								.getTag();
						if (ad != null) {
							ad.setClickUrls(clickUrl);
							ad.setClickType(clickType);
							ad.setLandingUrl(resUrl);
							ad.setPackageName(packagename);
							ad.setAppVersion(version);
							ad.setAppName(name);
							// Each array is stored as JSON text, e.g. {"a","b"} becomes ["a","b"].
							JSONArray jsonArray = new JSONArray(downloadedUrl);
							ad.setDownloadedUrls(jsonArray.toString());
							JSONArray jsonArray1 = new JSONArray(clickDownloadUrl);
							ad.setClickDownloadUrls(jsonArray1.toString());
							JSONArray jsonArray2 = new JSONArray(downloadCancelUrl);
							ad.setDownloadCancelUrls(jsonArray2.toString());
							JSONArray jsonArray3 = new JSONArray(activatedUrl);
							ad.setActivatedUrls(jsonArray3.toString());
						}
						handleAdClick(ad);
						onIntersititialClick();
					}
					if (isclose && dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					DebugLog.error("IntersititialAD", "", e);
				}
			}
		});
	}

	/** 页面只带点击地址和应用信息的点击回调；广告保留它原有的取消下载和激活地址 */
	@JavascriptInterface
	public void yumi_ad_click(String[] clickUrl, boolean isclose,
			boolean isdownload, String downloadurl, String openurl,
			String packagename, int version, String name) {
		AdData ad = (AdData) webView.getTag();
		// isdownload picks both action and target: true gives clickType 1 with downloadurl as
		// landing URL, false gives clickType 2 with openurl; the click-download and downloaded
		// lists become empty.
		yumi_ad_click(clickUrl, new String[0], new String[0],
				ad.getDownloadCancelUrls(), ad.getActivatedUrls(),
				isdownload ? 1 : 2, isclose, isdownload ? downloadurl : openurl,
				packagename, version, name);
	}

	@JavascriptInterface
	public void yumi_ad_click(String args) {
		// args is not read; the page is asked to call the eight-argument form with the fields of
		// window.ADARGUMENTS[0] and isclose true.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// 让页面带上完整的点击参数回调
				invokeJSMethod(
						webView,
						"(function() {CallAppObject.yumi_ad_click(window.ADARGUMENTS[0].clickUrl,true, window.ADARGUMENTS[0].isdownload,window.ADARGUMENTS[0].downloadurl, window.ADARGUMENTS[0].openurl,window.ADARGUMENTS[0].packagename, window.ADARGUMENTS[0].version,window.ADARGUMENTS[0].name);})()");
			}
		});
	}

	/**
	 * Acts on the ad's clickType: 0 and unknown values do nothing, 1 downloads, 2 opens the in-app
	 * browser and 3 opens the landing URL in an external app. In browser mode a download click
	 * becomes 3, e.g. clickType 1 opens the landing URL instead of downloading.
	 */
	private void handleAdClick(AdData data) {
		int adInteraction = data.getClickType();
		if (AppConfig.isBrowserMode() && adInteraction == 1) {
			adInteraction = 3;
		}
		switch (adInteraction) {
		case 0:
			break;
		case 1:
			// On Wi-Fi the download starts at once; otherwise the user confirms, and a refusal
			// goes to handleDownloadCancel.
			if (AdRequest.isWifiConnected(activity)) {
				DebugLog.info("IntersititialAD", "点击下载");
				EventSubmitter.startDownload(activity, data, false);
			} else {
				AdActionHandler.confirmDownload(activity,
						new AdActionHandler.ClickCallback() {
							@Override
							public void onResult(boolean downloadClick) {
								if (downloadClick) {
									DebugLog.info("IntersititialAD", "点击下载");
									EventSubmitter.startDownload(activity, data, false);
								}else{
									AdActionHandler.handleDownloadCancel(activity, data);
								}
							}
						});
			}
			break;
		case 2:
			AdActionHandler.openInAppBrowser(activity, data, null);
			break;
		case 3:
			Uri uri = Uri.parse(data.getLandingUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// startActivity throws when no app handles the URL, so the in-app browser takes over.
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				DebugLog.info(
						"IntersititialAD",
						"无法调用系统浏览器，改用内置浏览器");
				AdActionHandler.openInAppBrowser(activity, data, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only for code "0" with a non-null seatbid that parses into AdData of positive
	 * width and height; it also sets adData, preloadMode and closeButtonVisible. Every false path
	 * has already reported its failure, so callers only reset adState. A JSONException, e.g. from
	 * a missing code field, is reported as a request timeout failure.
	 */
	private boolean parseResponse(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			String resultCode = jsonObject.getString("code");
			if (resultCode != null && !"null".equals(resultCode)
					&& "0".equals(resultCode)
					&& !jsonObject.isNull("seatbid")) {
				if ("-1".equals(resultCode)) {
					onIntersititialRequestFailed(Failed.FAILED_REQUEST_DECRYPTION);
				} else if ("-2".equals(resultCode)) {
					onIntersititialRequestFailed(Failed.FAILED_REQUEST_PARAMETER_MALFORMED);
				} else if ("-8".equals(resultCode)) {
					onIntersititialRequestFailed(Failed.FAILED_REQUEST_PARAMETER_ERROR);
				} else if ("-9".equals(resultCode)) {
					onIntersititialRequestFailed(Failed.FAILED_REQUEST_SYSTEM);
				} else if ("1".equals(resultCode)) {
					onIntersititialRequestFailed(Failed.FAILED_REQUEST_DISPLAY_EXCESS);
				} else {
					adData = EventSubmitter.parseAdData(
							activity, jsonObject);
					if (adData == null) {
						reportShowFailed(Failed.FAILED_SHOW_UNPARSING);
						DebugLog.warn("IntersititialAD",
								"插屏 广告返回解析失败！");
						return false;
					} else {
						DebugLog.info("IntersititialAD",
								"html=" + adData.getHtml());
					}
					preloadMode = adData.getPreloadMode();
					adData.setPreloadMode(preloadMode);
					if (adData.getCloseConfig() != null) {
						closeButtonVisible = adData.getCloseConfig().getClosable();
					}
					// reportShowFailed reads the ad from webView's tag, so a fresh WebView is made
					// only to carry it for the report, then destroyed.
					if (adData.getWidth() <= 0 || adData.getHeight() <= 0) {
						webView = new WebView(activity);
						webView.setTag(adData);
						reportShowFailed(Failed.FAILED_SHOW_UNPARSING);
						webView.destroy();
						DebugLog.warn("IntersititialAD",
								"广告数据不合法    adWidth=" + adData.getWidth()
										+ "adHeight=" + adData.getHeight());
						return false;
					}
					return true;
				}
			} else {
				// Any code other than "0", or a null seatbid, is treated as no fill; the server's
				// message is only logged.
				onIntersititialRequestFailed(Failed.FAILED_REQUEST_NO_FILL);
				DebugLog.warn("IntersititialAD",
						"插屏 无广告");
				String errorMsg = jsonObject.optString("message", null);
				if (errorMsg != null) {
					DebugLog.warn("IntersititialAD",
							"response message : " + errorMsg);
				}
				return false;
			}
		} catch (JSONException e) {
			onIntersititialRequestFailed(Failed.FAILED_REQUEST_OUTTIME);
			DebugLog.error("IntersititialAD",
					"插屏请求失败", e);
			return false;
		}
		return false;
	}

	/**
	 * Called by page script with its impression URLs: they are stored in the tag's AdData and the
	 * show is reported, unless the ad is destroyed, timed out or the view is gone.
	 */
	@JavascriptInterface
	public void yumi_ad_show(final String[] showUrl) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DebugLog.debug("IntersititialAD",
						"javascript:yumi_ad_show");
				if (DebugLog.isEnabled()) {
					String urlString = "";
					if (showUrl != null) {
						for (int i = 0; i < showUrl.length; i++) {
							urlString += showUrl[i] + ";";
						}
					}
					DebugLog.debug("IntersititialAD", "yumi_ad_show(" + urlString + ")");
				}
				if (webView != null && !destroyed && !loadTimedOut) {
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_show not null");
					AdData ad = (AdData) webView.getTag();
					if (ad != null) {
						ad.setShowUrls(showUrl);
					}
					onIntersititialShow("");
				} else {
					DebugLog.debug("IntersititialAD",
							"javascript:yumi_ad_show is null");
				}
			}
		});
	}

	/**
	 * Page script asks for a native player at a pixel rectangle inside contentLayout. The video
	 * view is added there, the file is downloaded to external storage under a name from
	 * EventSubmitter.toFileKey(url), and AdContentLoader hands the finished file to the view; the
	 * page's callback script is kept for completion.
	 */
	@JavascriptInterface
	public void yumi_ad_video(final int left, final int top, final int width,
			final int height, final String url, final String jsCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (DebugLog.isEnabled()) {
					String str = left + "," + top + "," + width + "," + height
							+ "," + url + "," + jsCallback;
					DebugLog.debug("IntersititialAD",
							"yumi_ad_video(" + str + ")");
				}
				hasVideo = true;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
						height);
				params.leftMargin = left;
				params.topMargin = top;
				videoView = new VideoPlayerView(activity, IntersititialAD.this);
				videoView.setClickable(true);
				contentLayout.addView(videoView, params);

				FileDownloader mediaDownloader = new FileDownloader(new AdContentLoader(IntersititialAD.this));
				downloadId = mediaDownloader.download(
						url,
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/.zplay/zplayAD/vediocache/"
								+ EventSubmitter.toFileKey(url) + ".mp4");
				videoCompleteScript = jsCallback;
			}
		});
	}

	/**
	 * url is not read; the page is asked to call the six-argument form at the origin with its own
	 * ww and ih as size, its ADARGUMENTS video URL, and 'callback' as completion script.
	 */
	@JavascriptInterface
	public void yumi_ad_video(String url) {
		if (DebugLog.isEnabled()) {
			DebugLog.debug("IntersititialAD",
					"yumi_ad_video brige");
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invokeJSMethod(
						webView,
						"(function() {CallAppObject.yumi_ad_video(0, 0, ww, ih, window.ADARGUMENTS[0].videoUrl,'callback');})()");
			}
		});
	}

	/**
	 * Saves appKey under "appkey", where buildRequest and every report read it. The handler binds
	 * to the calling thread's Looper, so construction belongs on a thread that has one, normally
	 * the UI thread, where its timers and messages then run.
	 */
	public IntersititialAD(Activity activity, int isTail, String appKey,
			InterstitialListener listener) {
		this.activity = activity;
		this.listener = listener;
		adLocationId = "";
		this.handler = new MessageHandler(this);
		destroyed = false;
		closeButtonVisible = 1;
		adState = AdState.IDLE;
		this.isTail = isTail;
		SdkPreferences.putString(activity, "appkey", appKey);
		if (activity == null) {
			throw new RuntimeException(
					"The param \"activity\" should not be null!!");
		}
		if (listener == null) {
			throw new RuntimeException(
					"The param \"listener\" should not be null!!");
		}
	}

	//显示失败报告上传
	void reportShowFailed(Failed reason) {
		// Returns to IDLE and calls onShowFailed without the reason; the reason's code goes only
		// into the report, submitted with the ad's show URLs. The report needs the AdData on
		// webView's tag, and any exception while building or sending it is only logged.
		adState = AdState.IDLE;
		if (listener != null) {
			reason.getMsg();
			listener.onShowFailed();
		}
		try {
			AdData adData = null;
			if (webView != null) {
				adData = (AdData) webView.getTag();
			}
			String appKey = SdkPreferences.getString(activity, "appkey");
			String uuid = SdkPreferences.getString(activity,
					"uuid");
			String adId = adData.getAdId();
			String creativeId = adData.getCreativeId();
			SdkPreferences.getString(activity, "initBackData");
			String adSdkExt = adData.getRequestBackData();
			String adDirector = adData.getOriginRequest();
			String adTracker = adData.getOriginResponse();
			int errorcode = reason.getCode();

			// The first number after the ids marks the report kind across this class: 0 show or
			// show failure, 1 click, 9 request failure, 10 show chance.
			AdReport ad = new AdReport(appKey, uuid, adId, creativeId,
					0, 1, 9999, 1, adSdkExt, adDirector, adTracker, null,
					0L, 0L, 1, errorcode);
			EventSubmitter.submit(activity, adData.getShowUrls(),
					adData.getReportParams(), ad);
		} catch (Exception e) {
			DebugLog.error(
					"IntersititialAD",
					"onIntersititialShowFailed report error", e);
		}
	}

	// 请求广告
	public void prepareIntersititial() {

		// Repeated calls are ignored while a request is in flight or an ad is ready; only IDLE
		// starts a new one.
		if (adState == AdState.READY) {
			DebugLog.info("IntersititialAD",
					"插屏已准备完成");
			return;
		}

		if (adState == AdState.LOADING) {
			DebugLog
					.info("IntersititialAD", "插屏正在准备");
			return;
		}

		// onIntersititialShow measures load time from this moment.
		prepareTime = System.currentTimeMillis();// 开始时间
		adState = AdState.LOADING;

		if (activity == null) {
			onIntersititialRequestFailed(Failed.FAILED_REQUEST_PARAMS_ERROR);
		} else {
			// State from the previous ad is cleared here; requestTimedOut and pageLoaded are reset
			// when the page starts loading.
			hasVideo = false;
			videoReady = false;
			loadTimedOut = false;
			videoCompleteScript = null;

			final AdRequest adRequest = new AdRequest(
					AppConfig.ConfigProvider.getServerUrl(), activity);

			final IntersititialAD self = this;
			// buildRequest runs on a background thread; onPostExecute, and with it the send, runs
			// on the UI thread.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					return buildRequest();
				}

				@Override
				protected void onPostExecute(Object result) {
					Boolean r = (Boolean) result;
					if (r == false) {
						onIntersititialRequestFailed(Failed.FAILED_REQUEST_PARAMS_ERROR);
						DebugLog
								.info("IntersititialAD", "参数获取错误");
					} else {
						adRequest.send(new AdRequestCallback() {
							@SuppressLint("NewApi")
							@Override
							public void onResponse(String response, String requestData) {
								// A response arriving after destory is dropped and the state goes
								// back to IDLE without callbacks.
								if (destroyed) {
									adState = AdState.IDLE;
									return;
								}
								if (response == null) {
									adState = AdState.IDLE;
									onIntersititialRequestFailed(Failed.FAILED_REQUEST_OUTTIME);
									return;
								}
								// parseResponse has already reported its failure, so only the
								// state is reset.
								if(!parseResponse(response)){
								     adState = AdState.IDLE;
								     return;
								}
								// A video URL in the response makes prepare wait for the video as
								// well.
								String videoString = adData.getVideoUrl();
								if (videoString != null
										&& !"".equals(videoString)) {
									hasVideo = true;
								}

								try {
									// View tree: rootLayout fills the dialog, contentLayout is
									// centred in it, and contentLayout holds the WebView, the
									// close button image and the close tap area in that order.
									rootLayout = new FrameLayout(activity);
									rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
									rootLayout.setBackgroundColor(0x88000000);

									contentLayout = new FrameLayout(activity);
									FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									contentParams.gravity = Gravity.CENTER;
									rootLayout.addView(contentLayout,
											contentParams);

									// Display type 8 keeps the content full screen; other types
									// size it to the ad's dp size in pixels, capped at 80% of the
									// screen size stored in preferences.
									if (adData.getDisplayType() != 8) {
										int adWidth = EventSubmitter.dipToPx(
												activity, adData.getWidth());
										int adHeight = EventSubmitter.dipToPx(
												activity, adData.getHeight());
										int maxWidth = (int) (0.8f * SdkPreferences
												.getNumber(activity, "screenWidth"));
										int maxHeight = (int) (0.8f * SdkPreferences
												.getNumber(activity, "screenHeight"));

										// 超出屏幕80%时按比例缩小
										AdSize result;
										// Too large on either axis: keep the aspect ratio and fit
										// to the tighter limit. With limits 864x1536, an ad of
										// 1000x500 has ratio 2.0, 1536x2 = 3072 exceeds 864, so it
										// becomes 864x432; one of 600x2000 has ratio 0.3 and
										// becomes 460x1536.
										if (adWidth > maxWidth
												|| adHeight > maxHeight) {
											float ratio = 1.0f * adWidth
													/ adHeight;
	                                         int scaledWidth=(int) (maxHeight * ratio);
											if (scaledWidth > maxWidth) {
												result = new AdSize(
														maxWidth,
														(int) (maxWidth / ratio));
											} else {
												result = new AdSize(
														(int) (maxHeight * ratio),
														maxHeight);
											}

										}else{
											result=new AdSize(adWidth,adHeight);
										}

										DebugLog.info(
												"IntersititialAD",
												"广告尺寸==" + result.getWidth() + ":"
														+ result.getHeight());
										// These are the contentParams given above, so the new size
										// applies when the view is laid out.
										contentLayout.getLayoutParams().width = result.getWidth();
										contentLayout.getLayoutParams().height = result.getHeight();
									}
									webView = EventSubmitter
											.createWebView(activity);
									// CallAppObject is the name the helper scripts sent through
									// invokeJSMethod use to reach this object's
									// JavascriptInterface methods.
									webView.setWebViewClient(new PageWebViewClient());
									webView.addJavascriptInterface(self,
											"CallAppObject");
									webView.setId(140672);
									FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									contentLayout.addView(webView,
											webViewParams);

									// The close button is drawn only, not clickable; taps are
									// taken by closeArea, sized by the server, and the button
									// defaults to 25 dp square when the server gives no positive
									// size.
									closeButton = new Button(activity);
									Drawable drawable = DrawableUtil.getDrawable(
											"zplayad_btn_close", activity
									   );
									closeButton.setBackgroundDrawable(drawable);
									int closeWidth = adData.getCloseButtonWidth();
									int closeHeight = adData.getCloseButtonHeight();
									FrameLayout.LayoutParams closeParams = null;
									if (closeWidth > 0 && closeHeight > 0) {
										closeParams = new FrameLayout.LayoutParams(
												EventSubmitter.dipToPx(activity,
														closeWidth), EventSubmitter.dipToPx(
														activity, closeHeight));
									} else {
										closeParams = new FrameLayout.LayoutParams(
												EventSubmitter.dipToPx(activity,
														25), EventSubmitter.dipToPx(
														activity, 25));
									}
									closeArea = new FrameLayout(activity);
									int closeAreaWidth = adData.getCloseAreaWidth();
									int closeAreaHeight = adData.getCloseAreaHeight();
									FrameLayout.LayoutParams closeAreaParams = new FrameLayout.LayoutParams(
											EventSubmitter.dipToPx(activity,
													closeAreaWidth), EventSubmitter.dipToPx(
													activity, closeAreaHeight));
									closeButton.setClickable(false);
									final int position = adData.getCloseButtonPosition();
									DebugLog.debug("IntersititialAD",
											"closeButtonPosition=" + position);
									// Positions 1 to 4 put both at the top-left, top-right,
									// bottom-right and bottom-left corners; other values leave
									// gravity unset, which FrameLayout places top-start.
									switch (position) {
									case 1:
										closeAreaParams.gravity = Gravity.LEFT
												| Gravity.TOP;
										closeParams.gravity = Gravity.LEFT
												| Gravity.TOP;
										break;
									case 2:
										closeAreaParams.gravity = Gravity.RIGHT
												| Gravity.TOP;
										closeParams.gravity = Gravity.RIGHT
												| Gravity.TOP;
										break;
									case 3:
										closeAreaParams.gravity = Gravity.RIGHT
												| Gravity.BOTTOM;
										closeParams.gravity = Gravity.RIGHT
												| Gravity.BOTTOM;
										break;
									case 4:
										closeAreaParams.gravity = Gravity.LEFT
												| Gravity.BOTTOM;
										closeParams.gravity = Gravity.LEFT
												| Gravity.BOTTOM;
										break;
									}
									closeButton.setLayoutParams(closeParams);
									closeArea.setLayoutParams(closeAreaParams);
									// closeArea is added after the button so it lies on top and
									// receives the taps.
									contentLayout.addView(closeButton);
									contentLayout.addView(closeArea);
									if (closeButtonVisible == 0) {
										closeArea.setVisibility(View.GONE);
									}
									// The tap that closes the dialog; setCancelable(false) below
									// also stops the back key from closing it.
									closeArea.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
										}
									});
									dialog = EventSubmitter.createDialog(activity);
									dialog.setContentView(rootLayout);
									dialog.setCancelable(false);
								} catch (Exception ex){
								   DebugLog.error("IntersititialAD",ex.getMessage(),ex);
								}
								// On dismissal the page and views are torn down, the state returns
								// to IDLE so a new prepare can run, the player is released and the
								// listener is told.
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										DebugLog.info("IntersititialAD",
												"插屏关闭");
										if (rootLayout != null) {
											rootLayout.removeAllViews();
											webView.destroy();
										}
										adState = AdState.IDLE;
										if (videoView != null) {
											videoView.stopVideo();
											videoView.releaseVideo();
											videoView = null;
										}
										onIntersititialDismiss();
									}
								});
								// Display type 8 leaves show reporting to a page script; other
								// types report the show here. A ready video starts, and 3 seconds
								// later closeArea and closeButton are re-added so they are drawn
								// above the video view, which yumi_ad_video added after them.
								dialog.setOnShowListener(new DialogInterface.OnShowListener() {
									@Override
									public void onShow(
											DialogInterface dialog) {
										if (adData.getDisplayType() == 8) {
											invokeJSMethod(
													webView,
													"yumi_ad_backshow()");
										} else {
											onIntersititialShow("");
										}

										if (videoView != null
												&& videoView.isVideoReady()) {
											videoView.playVideo();
											// 把关闭按钮重新放到视频上层
											handler.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															if (destroyed) {
																return;
															}
															contentLayout.removeView(closeArea);
															contentLayout.removeView(closeButton);
															contentLayout.addView(closeArea);
															contentLayout.addView(closeButton);
														}
													}, 3000);
										}
									}
								});
								// Tagging links the view to this ad for the JS callbacks and every
								// report method.
								webView.setTag(adData);
								// 向回调函数中传递参数
								onIntersititialRequest(requestData);
								// Preload mode loads now and reports prepared on page finish;
								// otherwise prepared is reported right away and loading waits for
								// showIntersititial.
								if (preloadMode == 1) {
									DebugLog.log(
											"IntersititialAD",
											"提前预加载插屏");
									loadCreative();
								} else {
									DebugLog.log(
											"IntersititialAD",
											"不提前预加载插屏");
									onIntersititialPrepare("");
								}
								DebugLog
										.log("IntersititialAD",
												closeButtonVisible == 1 ? "可关闭"
														: "不可关闭");
							}
						});
						super.onPostExecute(r);
					}

				}

				// Fills the request body with ids, device, app and impression data; any exception
				// returns false, which onPostExecute reports as a parameter failure.
				private Boolean buildRequest() {
					boolean r = false;
					try {
						JSONObject root = new JSONObject();
						root.put("id", "0");
						root.put("uuid",
								SdkPreferences.getString(activity, "uuid"));
						root.put("adLocationID", adLocationId);
						root.put("sdkVersion", "android2.0.5.2");
						root.put("initBackData", new JSONObject(
								"{}"));
						root.put("device",
								EventSubmitter.buildDeviceInfo(
										activity, false));
						root.put(
								"app",
								EventSubmitter.buildAppInfo(
										activity,
										SdkPreferences.getString(activity,
												"appkey")));
						root.put("imp",
								EventSubmitter.buildImpInfo());

						root.put("is_tail", isTail);
						root.put("androidAdId",AndroidAdIdProvider.getAdvertisingId(activity));
						root.put("test", 0);
						adRequest.setBody(root);
						r = true;
					} catch (Exception e) {
						DebugLog.error("IntersititialAD", "",
								e);
					}
					return r;
				}

			}.execute();

		}
	}

	/**
	 * Permanent: destroyed stays true, so show calls return and late responses are dropped. The
	 * listener is cleared first, so the dismiss listener run by cancel reaches no callback; the
	 * views and WebView are released and activity is cleared.
	 */
	public void destory() {
		destroyed = true;
		DebugLog.info("IntersititialAD", "插屏Destory");
		listener = null;

		if (dialog != null) {
			dialog.cancel();
		}

		if (contentLayout != null) {
			contentLayout.removeAllViews();
			contentLayout = null;
		}

		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		activity = null;
	}

	/**
	 * Reports a chance to show through reportEvent, without tracking URLs; with no ad on the tag
	 * it sends empty ids and a placeholder ext whose adType is "3".
	 */
	public void onIntersititialShowChanceReport() {
		try {
			AdData adData = null;
			if (webView != null) {
				adData = (AdData) webView.getTag();
			}
			String appKey = SdkPreferences.getString(activity, "appkey");
			String uuid = SdkPreferences
					.getString(activity, "uuid");
			String adId = adData == null ? "" : adData.getAdId();
			String creativeId = adData == null ? "" : adData.getCreativeId();
			SdkPreferences.getString(activity, "initBackData");
			String adSdkExt = adData == null ? "{\"adPrice\":\"\",\"adChannel\":\"\",\"sspId\":\"\",\"adType\":\"3\",\"adLocationID\":\"\"}" : adData.getRequestBackData();
			String adDirector = adData == null ? "" : adData.getOriginRequest();
			String adTracker = adData == null ? "" : adData.getOriginResponse();

			AdReport ad = new AdReport(appKey, uuid, adId, creativeId,
					10, 1, 9999, 1, adSdkExt, adDirector, adTracker, null,
					0L, 0L, 0, 0);
			EventSubmitter.reportEvent(activity, ad);
		} catch (Exception e) {
			DebugLog
					.error("IntersititialAD", "onIntersititialCallShow report error", e);
		}
	}

	/**
	 * Called from prepare in mode 0, from page finish in mode 1 and from onVideoPrepared. Reports
	 * prepared once the page is loaded or not preloaded, no timeout happened and any video is
	 * ready. While the video is pending it arms a 4-second message; if that fires first, the
	 * handler marks the request timed out and reports a show failure. E.g. page done at 1 s and
	 * video ready at 2 s: the second call reports READY and removes the pending message.
	 */
	public void onIntersititialPrepare(String result) {
		if (listener != null && (pageLoaded || preloadMode == 0) && !loadTimedOut) {
			if (requestTimedOut) {
				return;
			}
			if (hasVideo) {
				if (videoReady) {
					adState = AdState.READY;
					listener.onPrepared();
					handler.removeMessages(65537);
				} else {
					DebugLog.debug("IntersititialAD",
							"等待视频下载完成");
					// 超时仍未完成则按请求超时处理
					handler.sendEmptyMessageDelayed(
							65537, 4000);
				}
			} else {
				adState = AdState.READY;
				listener.onPrepared();
			}
		}
	}

	/**
	 * requestData is not passed on; the listener only learns that a response arrived.
	 */
	public void onIntersititialRequest(String requestData) {
		if (listener != null) {
			listener.onRequest();
		}
	}

	/**
	 * Returns to IDLE and passes the message to the listener; only codes up to 100 are also
	 * reported, with empty ids and the placeholder ext when no ad is tagged.
	 */
	public void onIntersititialRequestFailed(Failed failed) {
		adState = AdState.IDLE;
		if (listener != null) {
			String errorMessage = failed.getMsg();
			listener.onRequestFailed(errorMessage);
		}
		if (failed.getCode() <= 100) {
			try {
				AdData adData = null;
				if (webView != null) {
					Object tag = webView
							.getTag();
					if (tag != null) {
						adData = (AdData) tag;
					}
				}
				String appKey = SdkPreferences.getString(activity, "appkey");
				String uuid = SdkPreferences
						.getString(activity, "uuid");
				String adid = adData == null ? "" : adData.getAdId();
				String creativeId = adData == null ? "" : adData.getCreativeId();
				SdkPreferences.getString(activity, "initBackData");
				String adSdkExt = adData == null ? "{\"adPrice\":\"\",\"adChannel\":\"\",\"sspId\":\"\",\"adType\":\"3\",\"adLocationID\":\"\"}" : adData.getRequestBackData();
				String adDirector = adData == null ? "" : adData.getOriginRequest();
				String adTracker = adData == null ? "" : adData.getOriginResponse();
				int errorcode = failed.getCode();
				AdReport ad = new AdReport(appKey, uuid, adid, creativeId,
						9, 1, 9999, 1, adSdkExt, adDirector, adTracker, null,
						0L, 0L, 1, errorcode);
				EventSubmitter.reportEvent(activity, ad);
			} catch (Exception e) {
				DebugLog.warn("IntersititialAD",
						"onIntersititialRequestFailed report error");
			}
		}
	}

	/**
	 * Tells the listener, then submits the show with the ad's show URLs. loadTime is the time
	 * since prepareIntersititial started, e.g. prepare at 10000 ms and show at 12500 ms gives
	 * 2500; showTime is later used for the click's showDuration.
	 */
	public void onIntersititialShow(String result) {

		if (listener != null) {
			listener.onShow();
		}
		showTime = System.currentTimeMillis();
		try {
			AdData adData = (AdData) webView.getTag();
			String appKey = SdkPreferences.getString(activity, "appkey");
			String uuid = SdkPreferences
					.getString(activity, "uuid");
			String adId = adData.getAdId();
			String creativeId = adData.getCreativeId();
			SdkPreferences.getString(activity, "initBackData");
			String adSdkExt = adData.getRequestBackData();
			String adDirector = adData.getOriginRequest();
			String adTracker = adData.getOriginResponse();
			long loadTime = showTime - prepareTime;
			AdReport ad = new AdReport(appKey, uuid, adId, creativeId,
					0, 1, 9999, 1, adSdkExt, adDirector, adTracker, null,
					0L, loadTime, 0, 0);
			EventSubmitter.submit(activity, adData.getShowUrls(),
					adData.getReportParams(), ad);
		} catch (Exception e) {
			DebugLog.error("IntersititialAD",
					"onIntersititialShow report error", e);
		}

	}

	/**
	 * Tells the listener, then submits the click with the ad's click URLs, the tap position and
	 * the shown area. The WebView must be a ClickTrackingView; otherwise the cast throws and only
	 * the log records it.
	 */
	public void onIntersititialClick() {
		if (listener != null) {
			listener.onClick();
		}
		long clickTime = System.currentTimeMillis();
		try {
			AdData adData = (AdData) webView.getTag();
			float[] clickPosition = ((ClickTrackingView) webView).getClickPosition();
			ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
			Map<String, String> map = new HashMap<String, String>();
			int width = layoutParams.width;
			int height = layoutParams.height;
			// A width of 0 or less, such as MATCH_PARENT (-1), falls back to the measured size,
			// e.g. 864 pixels in an 864-wide content layout.
			int areaWidth = width <= 0 ? webView.getWidth() : width;
			int areaHeight = height <= 0 ? webView.getHeight() : height;
			map.put("showAreaWidth", String.valueOf(areaWidth));
			map.put("showAreaHeight", String.valueOf(areaHeight));
			map.put("clickX", String.valueOf(clickPosition[0]));
			map.put("clickY", String.valueOf(clickPosition[1]));
			String appKey = SdkPreferences.getString(activity, "appkey");
			String uuid = SdkPreferences
					.getString(activity, "uuid");
			String adId = adData.getAdId();
			String creativeId = adData.getCreativeId();
			SdkPreferences.getString(activity, "initBackData");
			String adSdkExt = adData.getRequestBackData();
			String adDirector = adData.getOriginRequest();
			String adTracker = adData.getOriginResponse();
			// Time from show to click, e.g. shown at 12500 ms and clicked at 15000 ms gives 2500.
			long showDuration = clickTime - showTime;
			AdReport ad = new AdReport(appKey, uuid, adId, creativeId,
					1, 1, 9999, 1, adSdkExt, adDirector, adTracker, map,
					showDuration, 0L, 0, 0);
			EventSubmitter.submit(activity, adData.getClickUrls(),
					adData.getReportParams(), ad);
		} catch (Exception e) {
			DebugLog.info("IntersititialAD",
					"onIntersititialClick report error");
		}
	}

	public void onIntersititialDismiss() {
		if (listener != null) {
			listener.onDismiss();
		}
	}

	/**
	 * Marks the video ready and repeats the prepare check, which may now report prepared.
	 */
	@Override
	public void onVideoPrepared(int width, int height, int duration) {
		videoReady = true;
		onIntersititialPrepare("");
	}

	/**
	 * Focus changes resume or pause the player.
	 */
	@Override
	public void onVideoGetFocus() {
		if (videoView != null) {
			videoView.playVideo();
		}
	}

	@Override
	public void onVideoLoseFocus() {
		if (videoView != null && videoView.isVideoPlaying()) {
			videoView.pauseVideo();
		}
	}

	/**
	 * Runs the page's completion script unless it is empty or the text "null", then releases and
	 * hides the player.
	 */
	@Override
	public void onVideoCompletion() {
		if (webView != null && videoCompleteScript != null
				&& !"".equals(videoCompleteScript)
				&& !"null".equals(videoCompleteScript)) {
			invokeJSMethod(webView, videoCompleteScript);
		}
		if (videoView != null) {
			videoView.releaseVideo();
			videoView.setVisibility(View.GONE);
		}
	}

	// 广告展示
	public void showIntersititial() {

		// Calls after destory do nothing. Any non-idle state first reports a show chance, but only
		// READY goes on: mode 0 loads the page now and onPageFinished shows the dialog, while mode
		// 1 shows it at once if there is no video or the video is ready.
		if (destroyed)
			return;

		if (adState != AdState.IDLE) {// 广告不为空
			onIntersititialShowChanceReport();
		}

		if (adState == AdState.READY) {
			if (preloadMode == 0) {
				loadCreative();
			} else {
				if (!hasVideo || videoReady) {
					dialog.show();
				}
			}
		}

	}

	/**
	 * Loads the ad's HTML into the WebView. If it contains the marker attribute, the last img tag
	 * carrying it is found and the first URL in that tag is taken; both also go into
	 * AdContentLoader's static slots. With a URL the image is fetched on a new thread and the
	 * handler's image case loads the page; without one the HTML loads now.
	 */
	final void loadCreative() {
		AdData ad = (AdData) webView.getTag();
		this.html = ad.getHtml();
		String imgTag = null;
		String imageUrl = null;
		if (html != null && html.contains("@zplay@")) {
			// Matches a whole img tag with the marker attribute either before or after src; the
			// capture groups are not used.
			Pattern imgTagPattern = Pattern
					.compile("<img[^>]+@zplay@\\s*=\\s*['\"][^'\"]*['\"][^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>|<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]+@zplay@\\s*=\\s*['\"][^'\"]*['\"][^>]*>");
			Matcher imgTagMatcher = imgTagPattern.matcher(html);
			// The loop keeps the last match, so with several marked images only the last one is
			// inlined.
			while (imgTagMatcher.find()) {
				imgTag = imgTagMatcher.group();
				AdContentLoader.imgTag = imgTag;
			}
			// Scheme, then a host name or dotted IPv4 address, an optional port and an optional
			// path; the first URL-shaped text in the tag wins, which is the src value unless an
			// earlier attribute also holds a URL.
			Pattern p1 = Pattern
					.compile("((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?");
			// Only this ad's own marked image tag is searched: none means no image to fetch.
			Matcher m1 = p1.matcher(imgTag == null ? "" : imgTag);
			if (m1.find()) {
				imageUrl = m1.group();
				AdContentLoader.imageUrl = imageUrl;
			}
		}
		this.imageUrl = imageUrl;
		if (imageUrl != null) {
			try {
				new Thread(new ImageDownloadTask(this.imageUrl, this.handler)).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			AdContentLoader.loadContent(ad.getHtml(), ad.getDisplayType(),
					webView);
		}
	}

	/**
	 * States are plain int constants compared by value.
	 */
	public static final class AdState {
		public static final int IDLE = 1;
		public static final int LOADING = 2;
		public static final int READY = 3;
		private static final int[] STATE_VALUES = new int[] { IDLE, LOADING, READY };

		protected AdState() {

		}
	}

	/**
	 * Runs on the Looper of the thread that built the ad and keeps a strong reference to its
	 * owner; it handles the video-wait timeout and the downloaded-image message.
	 */
	@SuppressLint("HandlerLeak")
	static final class MessageHandler extends Handler {
		private IntersititialAD owner;

		MessageHandler(IntersititialAD outer) {
			this.owner = outer;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// 等待视频下载超时
			case 65537:
				// Set first so a later onVideoPrepared cannot report prepared after this failure.
				owner.requestTimedOut = true;
				owner.reportShowFailed(Failed.FAILED_REQUEST_OUTTIME);
				break;

			// 图片下载完成，替换为base64内嵌后加载
			case 65538:
				try {
					Bundle data = msg.getData();
					byte[] imgByte = data.getByteArray("bytes");
					// The image bytes, read from the "bytes" key, are encoded as base64 text.
					owner.imageBase64 = AdRequest
							.encodeBase64(imgByte);
					if (owner.imageBase64 != null
							&& !"".equals(owner.imageBase64)) {
						String imgTagNew = null;
						String base64 = owner.imageBase64;
						// The suffix is everything from the URL's last dot: ".../banner.png" gives
						// ".png", so a data:image/png URL replaces the address inside the tag,
						// then the new tag replaces the old one in the HTML; "banner.png?v=2"
						// matches neither type.
						String suffix = AdContentLoader.imageUrl
								.substring(AdContentLoader.imageUrl.lastIndexOf("."));
						if (suffix != null) {
							if (".jpg".equals(suffix)) {
								imgTagNew = AdContentLoader.imgTag.replace(
										AdContentLoader.imageUrl,
										"data:image/jpg;base64," + base64);
							} else if (".png".equals(suffix)) {
								imgTagNew = AdContentLoader.imgTag.replace(
										AdContentLoader.imageUrl,
										"data:image/png;base64," + base64);
							}
						}
						// An image that is neither jpg nor png stays by its address.
						if (owner.html != null) {
							owner.modifiedHtml = imgTagNew == null ? owner.html : owner.html.replace(
									AdContentLoader.imgTag, imgTagNew);
						}
						DebugLog.warn("IntersititialAD",
								"LoadUrl =1");
						AdContentLoader.loadContent(
								owner.modifiedHtml,
								owner.adData.getDisplayType(), owner.webView);
					} else {
						// An empty encoding falls back to the original HTML.
						DebugLog.warn("IntersititialAD",
								"LoadUrl =2");
						AdContentLoader.loadContent(owner.adData.getHtml(), owner.adData.getDisplayType(), owner.webView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	}
}
