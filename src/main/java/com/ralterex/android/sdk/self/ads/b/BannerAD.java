/*
 * Shows one rotating HTML banner ad inside a caller-supplied container and reports its request,
 * show, click and failure events. The constructor builds two nested FrameLayouts and starts the
 * first request. requestBanner builds the request body on a background thread, sends it, sizes a
 * fresh WebView from the response and loads the ad HTML into it. BannerWebViewClient waits for the
 * page to reach 100% progress, then swaps it in as the shown view, with a slide when a previous
 * view exists. After that, scheduleRefresh starts the next cycle. Page JavaScript reaches the
 * yumi_ad_* methods through the "CallAppObject" bridge, and these feed the shared click and show
 * handling.
 */
package com.ralterex.android.sdk.self.ads.b;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralterex.android.sdk.self.config.AppConfig;
import com.ralterex.android.sdk.self.core.ClickTrackingView;
import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.action.AdActionHandler;
import com.ralterex.android.sdk.self.util.net.AdRequest;
import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.self.util.prefs.SdkPreferences;
import com.ralterex.android.sdk.self.ads.i.AdContentLoader;
import com.ralterex.android.sdk.self.entity.AdData;
import com.ralterex.android.sdk.self.entity.AdReport;
import com.ralterex.android.sdk.self.entity.AdSize;
import com.ralterex.android.sdk.self.entity.Failed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: Banner
 **/
public class BannerAD {
    private static final String TAG = "BannerAD";

    /*
     * 布局容器
     */
    ViewGroup container;	// 承载bannerLayout的容器
    private FrameLayout containerLayout;    // 帧布局，承载bannerlayout
    FrameLayout bannerLayout;		// banner布局

    Activity activity;
    boolean running;		// 是否运行中
    WebView loadingWebView;		// 正在加载广告的webview
    WebView previousWebView;	// 上一个广告webview
    WebView currentWebView;		// 正在显示的webview
    String adLocationId;	//广告位id
    private BannerAdListener listener;	//广告加载监听器
    /**
     * Sent unchanged as "is_tail" in every request body.
     */
    int isTail;
    /**
     * Starts as the requested size in pixels, then is replaced on each response by the container
     * width and the height that keeps the original aspect ratio.
     */
    int bannerWidth;
    int bannerHeight;
    int originalWidth;	// 广告尺寸
    int originalHeight;	// 广告尺寸
    private Handler handler;	// 用于延时任务
    private boolean paused;		// 是否暂停

    int showMode;	// 展示方式,默认为第一次展示，即showmode = ShowMode.FIRST
    /**
     * 广告轮播时间
     */
    int refreshInterval;

    /**
     * Set at the start of every request; onBannerShow subtracts it to get the request-to-show
     * time.
     */
    private long requestTime;
    /**
     * Set by onBannerShow; onBannerClick subtracts it to get the show-to-click time.
     */
    private long showTime;

    /**
     * Every argument except publisherId must be non-null, or a RuntimeException is thrown before
     * any state is touched. Construction immediately starts the first ad request, so callbacks on
     * the listener can begin at once.
     */
    public BannerAD(Activity activity, ViewGroup container, AdSize size, int isTail,
                    String publisherId,
                    BannerAdListener listener) {
        // 参数检查
        if (activity == null) {
            throw new RuntimeException("The param \"activity\" should not be null!!");
        }
        if (container == null) {
            throw new RuntimeException("The param \"container\" should not be null!!");
        }
        if (size == null) {
            throw new RuntimeException("The param \"size\" should not be null!!");
        }
        if (listener == null) {
            throw new RuntimeException("The param \"listener\" should not be null!!");
        }

        this.activity = activity;
        this.container = container;

        this.adLocationId = "";
        this.listener = listener;
        this.paused = false;
        this.running = true;
        this.handler = new Handler();

        // Anything the caller left in the container is discarded, so the banner's own layouts
        // become its only children.
        this.container.removeAllViews();
        this.isTail = isTail;

        // The publisher id is stored under "appkey", where both the request builder and every
        // report read it back.
        SdkPreferences.putString(activity, "appkey", publisherId);

        //转换dp到px
        if (size.getUnit() == 1) {
            // A unit of 1 marks the size as dp, so it is converted to pixels; any other unit is
            // taken as pixels already.
            bannerWidth = EventSubmitter.dipToPx(activity, size.getWidth());
            bannerHeight = EventSubmitter.dipToPx(activity, size.getHeight());
        } else {
            bannerWidth = size.getWidth();
            bannerHeight = size.getHeight();
        }

        // The requested size is kept apart from bannerWidth/bannerHeight because those are
        // overwritten per response; only these keep the aspect ratio used to scale to the
        // container.
        originalWidth = bannerWidth;
        originalHeight = bannerHeight;

        containerLayout = new FrameLayout(activity);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(containerLayout, containerParams);

        bannerLayout = new FrameLayout(activity);
        containerLayout.addView(bannerLayout);

        // The first response sizes bannerLayout itself; later ones leave it alone and slide in
        // instead.
        showMode = ShowMode.FIRST;
        requestBanner();
    }

    // 广告展示类型
    static final class ShowMode {
        // 第一次展示banner
        public static final int FIRST = 1;
        // 轮播广告
        public static final int ROTATE = 2;

        protected ShowMode() {
        }

        @SuppressWarnings("unused")
        private static final int[] VALUES =
                {
                        FIRST, ROTATE
                };
    }

    // 获取广告内容
    private void requestBanner() {
        // Reset on every cycle, including rotations, so requestReplyTime always measures from the
        // latest request.
        requestTime = System.currentTimeMillis();
        if (activity == null) {
            // 广告请求失败
            onBannerRequestFailed(Failed.FAILED_REQUEST_PARAMS_ERROR);
            return;
        }

        // The interval saved by an earlier response is loaded first, so a failure before any
        // response arrives can still schedule the next try.
        refreshInterval = SdkPreferences.getInt(activity, "bInterval");
        // A loading view that never got shown is done with.
        if (loadingWebView != null && loadingWebView != currentWebView) {
            loadingWebView.destroy();
        }
        // A new WebView is made for every request, so the view on screen keeps showing until the
        // new one has finished loading.
        loadingWebView = EventSubmitter.createWebView(activity);
        loadingWebView.setWebViewClient(new BannerWebViewClient());
        // Page JavaScript calls the yumi_ad_* methods through this name, so the
        // @JavascriptInterface methods below are live for every ad page.
        loadingWebView.addJavascriptInterface(this, "CallAppObject");

        final AdRequest request = new AdRequest(AppConfig.ConfigProvider.getServerUrl(), activity);
        // 异步封装请求参数
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // 参数list
                    JSONObject entity = new JSONObject();
                    entity.put("id", "0");
                    entity.put("uuid", SdkPreferences.getString(activity, "uuid"));
                    entity.put("adLocationID", adLocationId);
                    entity.put("sdkVersion", "android2.0.5.2");
                    entity.put("initBackData", new JSONObject("{}"));
                    entity.put("device", EventSubmitter.buildDeviceInfo(activity, false));	// 设备信息
                    entity.put("app",
                            EventSubmitter.buildAppInfo(activity, SdkPreferences.getString(activity, "appkey")));	// app信息

                    entity.put("imp", EventSubmitter.buildImpInfo(originalWidth, originalHeight));	// 其他参数
                    entity.put("is_tail", isTail);
                    entity.put("test", 0); // 不是测试模式

                    request.setBody(entity);

                    return true;
                } catch (Exception e) {
                    DebugLog.error(TAG, "广告数据不合法", e);
                    return false;
                }
            }

            // Runs on the UI thread; the request is sent only when the body was built
            // successfully.
            protected void onPostExecute(Boolean result) {

                if (result != null && result.booleanValue() != true) {
                    onBannerRequestFailed(Failed.FAILED_REQUEST_PARAMS_ERROR);
                    DebugLog.error(TAG, "参数获取错误");
                } else {
                    // 发起异步请求
                    request.send(new AdRequestCallback() {
                        @Override
                        public void onResponse(final String result, final String requestData) {
                            // A response that arrives after destory() is dropped, because the
                            // views and listener are gone by then.
                            if(!running){
                                return;
                            }
                            // 请求返回null
                            if (result == null) {
                                onBannerRequestFailed(Failed.FAILED_REQUEST_OUTTIME);
                                return;
                            }

                            try {
                                // 返回数据解析成Json
                                JSONObject obj_response = new JSONObject(
                                        result);	// 请求返回json对象
                                // getString throws when "code" is absent, which the JSONException
                                // handler below turns into a timeout failure.
                                String code = obj_response.getString("code");

                                // Only code "0" with a non-null "seatbid" counts as a fill;
                                // anything else is reported as no fill, and the server message is
                                // logged when present.
                                if (code == null || "null".equals(code)	// 失败
                                        || !"0".equals(code)
                                        || obj_response.isNull("seatbid")) {
                                    onBannerRequestFailed(Failed.FAILED_REQUEST_NO_FILL);
                                    DebugLog.error(TAG, "Banner 无广告");
                                    String message = obj_response.optString("message", null);
                                    if (message != null) {
                                        DebugLog.error(TAG, "response message : " + message);
                                    }
                                    return;
                                }
                                else{
                                    if ("'-1".equals(code)) {
                                        onBannerRequestFailed(Failed.FAILED_REQUEST_DECRYPTION);
                                        return;
                                    } else if ("'-2".equals(code)) {
                                        onBannerRequestFailed(Failed.FAILED_REQUEST_PARAMETER_MALFORMED);
                                        return;
                                    } else if ("'-8".equals(code)) {
                                        onBannerRequestFailed(Failed.FAILED_REQUEST_PARAMETER_ERROR);
                                        return;
                                    } else if ("'-9".equals(code)) {
                                        onBannerRequestFailed(Failed.FAILED_REQUEST_SYSTEM);
                                        return;
                                    } else if ("'1".equals(code)) {
                                        onBannerRequestFailed(Failed.FAILED_REQUEST_DISPLAY_EXCESS);
                                        return;
                                    }
                                }

                                // 解析Json
                                AdData ad = EventSubmitter.parseAdData(activity, obj_response);
                                // A response that passes the code check but cannot be turned into
                                // AdData is reported as unparsable.
                                if (ad == null) {
                                    // 广告解析失败
                                    onBannerRequestFailed(Failed.FAILED_SHOW_UNPARSING);
                                    DebugLog.error(TAG, "Banner 广告返回解析失败！");
                                    return;
                                }

                                // 获取轮播时间
                                refreshInterval = ad.getDisplayConfig().getInterval();
                                SdkPreferences.putInt(activity, "bInterval", refreshInterval);
                                // 获取webView容器的尺寸
                                int width = container.getWidth();
                                if (width == 0) {
                                    width = container.getLayoutParams().width;
                                }
                                DebugLog.debug(TAG, "容器宽为：" + width);
                                // 根据原始广告尺寸和容器大小计算得出处理后的宽高
                                float ratio = (float) originalWidth / originalHeight;
                                bannerWidth = width;
                                bannerHeight = (int) (bannerWidth / ratio);
                                DebugLog.info(TAG, "处理后的容器尺寸为：" + bannerWidth + "x"
                                        + bannerHeight);
                                // 设置webView的尺寸，webView为banner
                                if (bannerWidth != 0 && bannerHeight != 0) {
                                    float bannerW = ad.getWidth();	// Banner宽度
                                    float bannerH = ad.getHeight();	// Banner高度

                                    DebugLog.debug(TAG, "处理前的banner尺寸为:" + bannerW + ":" + bannerH);
                                    // 等比缩放至banner尺寸

                                    float t_bannerWidth = 0, t_bannerHeight = 0;
                                    // First pass: an ad wider than the banner is scaled to the
                                    // banner width. Example: a 1000x300 ad in 720x112 gives
                                    // 720x216. The second check then scales by 112/216 to about
                                    // 373x112.
                                    if (bannerW > bannerWidth) {// 保持高宽
                                        t_bannerHeight = (bannerWidth / bannerW) * bannerH;
                                        t_bannerWidth = bannerWidth;
                                    }
                                    if (t_bannerHeight > bannerHeight) {// 保持宽高
                                        t_bannerWidth = (bannerHeight / t_bannerHeight) * t_bannerWidth;
                                        t_bannerHeight = bannerHeight;
                                    }
                                    // Both values are still 0 only when the ad was no wider than
                                    // the banner. Then the ad is fitted by aspect ratio. Example:
                                    // 640x100 (ratio 6.4) in 720x112 (ratio about 6.43) is limited
                                    // by height, which gives 112 high and (int)(112*6.4) = 716
                                    // wide.
                                    if (t_bannerWidth == 0 && t_bannerHeight == 0) {
                                        float t_ratio = bannerW / bannerH;
                                        float w_h_ratio = (float) bannerWidth
                                                / bannerHeight;
                                        if (w_h_ratio > t_ratio) {
                                            t_bannerHeight = (int) bannerHeight;
                                            t_bannerWidth = (int) (bannerHeight * t_ratio);
                                        } else {
                                            t_bannerWidth = (int) bannerWidth;
                                            t_bannerHeight = (int) (bannerWidth / t_ratio);
                                        }
                                    }

                                    bannerW = t_bannerWidth;
                                    bannerH = t_bannerHeight;
                                    DebugLog.debug(TAG, "处理后的banner尺寸为:" + bannerW + ":" + bannerH);

                                    // The fitted float size is truncated to whole pixels here.
                                    AdSize size = new AdSize((int) bannerW, (int) bannerH);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
                                    // The ad view is centred inside bannerLayout, so any space the
                                    // fit leaves over stays evenly on both sides.
                                    params.gravity = Gravity.CENTER;	// 居中
                                    loadingWebView.setLayoutParams(params);

                                    // 如果是第一次展示，设置banner尺寸
                                    if (showMode == ShowMode.FIRST) {
                                        FrameLayout.LayoutParams params_1 = new FrameLayout.LayoutParams(bannerWidth,
                                                bannerHeight);
                                        params_1.gravity = Gravity.CENTER;
                                        bannerLayout.setLayoutParams(params_1);
                                        // 轮播广告不设置browser尺寸
                                    } else if (showMode == ShowMode.ROTATE) {
                                        loadingWebView.setVisibility(View.INVISIBLE);
                                    }

                                    // 在loadingWebView的tag标签保存广告对象
                                    loadingWebView.setTag(ad);
                                    String html = ad.getHtml();
                                    DebugLog.info(TAG, "html=" + html);
                                    // Loading the HTML starts the page-load callbacks in
                                    // BannerWebViewClient, which decide when the view is shown.
                                    AdContentLoader.loadContent(html, ad.getDisplayType(), loadingWebView);
                                } else {
                                    onBannerShowFailed(Failed.FAILED_SHOW_UNPARSING);
                                    DebugLog.error(TAG, "Banner Banner请求失败");
                                }
                            } catch (JSONException exception) {
                                // 若请求失败，同样展示失败回调
                                onBannerRequestFailed(Failed.FAILED_REQUEST_OUTTIME);
                                DebugLog.error(TAG, "Banner Banner请求失败", exception);
                            }
                        }
                    });

                    super.onPostExecute(result);
                }
            }
        }.execute();
    }

    // 重置请求
    private void scheduleRefresh(final int seconds) {
        DebugLog.info(TAG, "距下一轮广告：" + seconds + "秒");
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused && running) {
                        DebugLog.info(TAG, "暂停中，重新循环");
                        scheduleRefresh(seconds);
                    } else if (running) {
                        requestBanner();
                    }
                }
            }, seconds * 1000);
        }
    }

    /**
     * 销毁banner
     */
    public void destory() {
        // Cleared first so pending handler tasks, timeouts and late responses all see the banner
        // as stopped.
        running = false;

        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout = null;
        }
        if (containerLayout != null) {
            containerLayout.removeAllViews();
            containerLayout = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        // All three WebViews are destroyed, including one still loading, and the activity, handler
        // and listener references are dropped.
        if (previousWebView != null) {
            previousWebView.destroy();
            previousWebView = null;
        }
        if (currentWebView != null) {
            currentWebView.destroy();
            currentWebView = null;
        }

        if (loadingWebView != null) {
            loadingWebView.destroy();
            loadingWebView = null;
        }

        activity = null;
        handler = null;
        listener = null;
    }

    /**
     * 调用显示在页面上点的广告页面JavaScript函数
     *
     * @param webView   需执行JavaScript函数的webView
     * @param jsMessage 执行函数
     */
    @SuppressLint("NewApi")
    public void invokeJSMethod(WebView webView, String jsMessage) {
        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, "invokeJSMethod:" + jsMessage);
        }

        if (webView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DebugLog.verbose(TAG, "evaluateJavascript");
            try {
                webView.evaluateJavascript(jsMessage,
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                DebugLog.verbose(TAG, "value=" + value);
                            }
                        });
            } catch (Exception e) {
                webView.loadUrl("javascript:" + jsMessage);
            }
        } else {
            webView.loadUrl("javascript:" + jsMessage);
        }
    }

    /*
     * WebViewClient
     */
    final class BannerWebViewClient extends WebViewClient {

        private BannerAD owner;
        /**
         * loadSucceeded stops a page from being shown twice and keeps the timeout from firing
         * after success. timedOut stops a late finish from showing a page that was already
         * reported as failed.
         */
        private boolean loadSucceeded, timedOut;

        private BannerWebViewClient() {
            super();
            owner = BannerAD.this;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdData adData = (AdData) view.getTag();
            if(adData.getDisplayType() == 8) {
                return true;
            }
            if(adData.getUrlMode() == 0) {
                DebugLog.info(TAG, "服务器无法处理，跳转地址为：" + url);
                adData.setLandingUrl(url);
            } else if(!url.contains("clickFlag=zplay")) {
                return true;
            }else {
                DebugLog.info(TAG, "检测到跳转 url=" + url);
            }
            handleClick(adData);
            onBannerClick();
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            this.loadSucceeded = false;
            this.timedOut = false;

            if (owner.running) {
                final WebView view = webView;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (view != null) {
                            onLoadTimeout(view);
                        }
                    }
                }, 4000);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (this.timedOut || !owner.running) {
                return;
            }
            int progress = view.getProgress();

            DebugLog.info(TAG, "Banner进度=" + progress + "%");
            if (progress >= 100 && !this.loadSucceeded) {
                onBannerRequest("");
                DebugLog.info(TAG, "banner加载成功");

                // 显示banner
                if (owner.running) {
                    DebugLog.info(TAG, "展示Banner");
                    // The loaded view becomes current and the old current view becomes previous. A
                    // first show has no previous view, so it is added without animation.
                    owner.previousWebView = owner.currentWebView;
                    owner.currentWebView = owner.loadingWebView;

                    if (owner.previousWebView != null) {
                        // 新的view加入bannerLayout
                        owner.bannerLayout.addView(owner.currentWebView);
                        // 新的view过来，前一个往左，我应该在右边往左
                        TranslateAnimation trlt_previous = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, 0);
                        trlt_previous.setDuration(800);
                        trlt_previous
                                .setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                    }
                                });
                        TranslateAnimation trlt_current = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                0, Animation.RELATIVE_TO_SELF, 0);
                        trlt_current.setDuration(800);
                        trlt_current.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // 广告的动画完成了，回调上去
                                AdData adData = (AdData) owner.currentWebView.getTag();
                                if(adData != null){
                                    if(adData.getDisplayType() == 8){
                                        int width = EventSubmitter.pxToDp(owner.activity, owner.currentWebView.getLayoutParams().width);
                                        int height = EventSubmitter.pxToDp(owner.activity, owner.currentWebView.getLayoutParams().height);
                                        owner.invokeJSMethod(owner.currentWebView,
                                                String.format("yumi_ad_backshow(%s,%s)", width, height));
                                    }else{
                                        onBannerShow("展示成功");
                                    }
                                }
                                // 销毁掉上一个view
                                if (owner.previousWebView != null) {
                                    owner.bannerLayout.removeView(owner.previousWebView);
                                    owner.previousWebView.destroy();
                                }

                                // Rotation runs only for an interval of 1 to 998 seconds. Any
                                // other value leaves the current ad on screen and makes no further
                                // requests.
                                if (owner.refreshInterval > 0
                                        && owner.refreshInterval < 999) {
                                    DebugLog.info(TAG, "开始轮播,时间" + owner.refreshInterval + "秒");
                                    owner.showMode = ShowMode.ROTATE;
                                    owner.scheduleRefresh(owner.refreshInterval);
                                } else {
                                    DebugLog.info(TAG, "不轮播");
                                }
                            }
                        });

                        // The view may have been hidden for rotation; it must be visible before
                        // its slide starts.
                        owner.currentWebView.setVisibility(View.VISIBLE);
                        owner.previousWebView.startAnimation(trlt_previous);
                        owner.currentWebView.startAnimation(trlt_current);
                    } else {
                        // First show: the view is added without animation and the show is handled
                        // at once, with the same display-type-8 split as after a slide.
                        owner.bannerLayout.addView(owner.currentWebView);
                        AdData adData = (AdData) owner.currentWebView.getTag();
                        if(adData != null){
                            if(adData.getDisplayType() == 8){
                                int width = EventSubmitter.pxToDp(owner.activity, owner.currentWebView.getLayoutParams().width);
                                int height = EventSubmitter.pxToDp(owner.activity, owner.currentWebView.getLayoutParams().height);
                                owner.invokeJSMethod(owner.currentWebView,
                                        String.format("yumi_ad_backshow(%s,%s)", width, height));
                            }else{
                                onBannerShow("展示成功");
                            }
                        }
                        if (owner.refreshInterval > 0
                                && owner.refreshInterval < 999) {
                            owner.showMode = ShowMode.ROTATE;
                            owner.scheduleRefresh(owner.refreshInterval);
                        } else {
                            DebugLog.info(TAG, "不轮播");
                        }
                    }
                }

                // Set after the show logic, so later polls or duplicate finish callbacks for this
                // page return without showing it again.
                this.loadSucceeded = true;
            } else if (progress < 100) {
                // 正在加载页面，一秒后再判断加载情况
                handler.postDelayed(new Runnable() {
                    public void run() {
                        DebugLog.info(TAG, "过1秒后再次检测进度");
                        if (view != null && url != null) {
                            onPageFinished(view, url);
                        }
                    }
                }, 1000);
            }
        }

        /**
         * Acts only if the page has not already succeeded and the banner is still running. It
         * marks the load as timed out, stops the WebView and reports a show timeout. That report
         * also schedules the next rotation.
         */
        final void onLoadTimeout(WebView webView) {
            if (!this.loadSucceeded && owner.running) {
                this.timedOut = true;
                if (webView != null) {
                    webView.stopLoading();
                }
                owner.onBannerShowFailed(Failed.FAILED_SHOW_OUTTIME);
            }
        }
    }

    /*
     * JavaScript接口映射
     */
    @android.webkit.JavascriptInterface
    public void yumi_ad_click(final String clickUrl) {
        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, "yumi_ad_click brige: " + clickUrl);
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                invokeJSMethod(currentWebView,
                        "(function() {CallAppObject.yumi_ad_click(window.ADARGUMENTS[0].clickUrl,"
                                + "true, "
                                + "window.ADARGUMENTS[0].isdownload,"
                                + "window.ADARGUMENTS[0].downloadurl, "
                                + "window.ADARGUMENTS[0].openurl,"
                                + "window.ADARGUMENTS[0].packagename, "
                                + "window.ADARGUMENTS[0].version,"
                                + "window.ADARGUMENTS[0].name);})()");
            }
        });
    }

    /**
     * 点击事件回调
     *
     * @param clickUrl            点击地址
     * @param clickDownloadUrl    点击下载Url
     * @param downloadedUrl       下载完成Url
     * @param downloadCancelUrl   取消下载Url
     * @param activatedUrl        激活Url
     * @param clickType           点击类型
     * @param isClose             是否关闭
     * @param resUrl              资源地址
     * @param packageName         包名
     * @param version             版本号
     * @param name                应用名称
     */
    @android.webkit.JavascriptInterface
    public void yumi_ad_click(
            final String[] clickUrl, final String[] clickDownloadUrl,
            final String[] downloadedUrl, final String[] downloadCancelUrl,
            final String[] activatedUrl,
            final int clickType, final boolean isClose, final String resUrl,
            final String packageName, final int version, final String name) {
        // Runs on the UI thread because it touches views and starts activities or dialogs. isClose
        // is only logged.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (DebugLog.isEnabled()) {
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_url:"+ clickUrl);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_clickDownloadUrl:"+ clickDownloadUrl);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_downloadedUrl:"+ downloadedUrl);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_downloadCancelUrl:"+ downloadCancelUrl);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_activatedUrl:"+ activatedUrl);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_clickType:" + clickType);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_isclose:" + isClose);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_resUrl:" + resUrl);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_packagename:"+ packageName);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_version:" + version);
                    DebugLog.verbose(TAG, "javascript:yumi_ad_click_name:" + name);
                }

                try {
                    if (currentWebView != null) {

                        // The page values replace the ad's click data, and the report arrays are
                        // stored as JSON text. An exception before handleClick drops the whole
                        // click, which is only logged.
                        AdData adData = (AdData) currentWebView.getTag();
                        if(adData != null){
                            adData.setClickUrls(clickUrl);
                            adData.setClickType(clickType);
                            adData.setLandingUrl(resUrl);
                            adData.setPackageName(packageName);
                            adData.setAppVersion(version);
                            adData.setAppName(name);
                            adData.setDownloadedUrls(new JSONArray(downloadedUrl).toString());
                            adData.setClickDownloadUrls(new JSONArray(clickDownloadUrl).toString());
                            adData.setDownloadCancelUrls(new JSONArray(downloadCancelUrl).toString());
                            adData.setActivatedUrls(new JSONArray(activatedUrl).toString());
                        }
                        handleClick(adData);
                        onBannerClick();
                    }
                } catch (Exception e) {
                    DebugLog.error(TAG, "", e);
                }
            }
        });
    }

    /**
     * 页面只带点击地址和应用信息的点击回调，交给完整的点击回调
     * <p>页面不给其它上报地址，广告保留它原有的取消下载和激活地址
     */
    @android.webkit.JavascriptInterface
    public void yumi_ad_click(String[] clickUrl, boolean isClose, boolean isDownload,
            String downloadUrl, String openUrl, String packageName, int version, String name) {
        // isDownload picks click type 1 with downloadUrl as the landing URL; otherwise click type
        // 2 with openUrl. The ad's own cancel and activation URLs are kept, and the other two URL
        // lists are sent empty.
        AdData adData = (AdData) currentWebView.getTag();
        yumi_ad_click(clickUrl, new String[0], new String[0], adData.getDownloadCancelUrls(),
                adData.getActivatedUrls(), isDownload ? 1 : 2, isClose,
                isDownload ? downloadUrl : openUrl, packageName, version, name);
    }

    /**
     * 展示后上报发出回调
     * <p>JavaScript接口映射
     */
    @android.webkit.JavascriptInterface
    public void yumi_ad_show(final String[] showUrl) {

        // The page supplies the show-tracking URLs. They are stored on the shown ad before
        // onBannerShow reports them, which is how display-type-8 ads get their show reported.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DebugLog.verbose(TAG, "javascript:yumi_ad_show");
                if (DebugLog.isEnabled()) {
                    String head = "";
                    if (showUrl != null) {
                        for (int i = 0; i < showUrl.length; i++) {
                            head += showUrl[i] + ";";
                        }
                    }
                    DebugLog.verbose(TAG, "yumi_ad_show(" + head + ")");
                }

                if (currentWebView != null) {
                    AdData adData = (AdData) currentWebView.getTag();
                    if(adData != null)
                        adData.setShowUrls(showUrl);
                    onBannerShow("");
                }
            }
        });
    }

    /*
     * 广告回调
     */
    // 点击广告后回调
    public void onBannerClick() {
        // The listener is told about the click before the report is built, so a failed report
        // never hides the click from the caller.
        if (listener != null) {
            listener.onAdClick();
        }
        long currentTime = System.currentTimeMillis();
        try {
            AdData ad = (AdData) currentWebView.getTag();
            // The current WebView must be a ClickTrackingView for the touch position to be read;
            // otherwise the cast throws and only the report is skipped.
            float[] sourcePos = ((ClickTrackingView) currentWebView)
                    .getClickPosition();
            android.view.ViewGroup.LayoutParams currentWebViewLayoutParams = currentWebView
                    .getLayoutParams();
            Map<String, String> bwinfo = new HashMap<String, String>();
            int showAreaWidth = currentWebViewLayoutParams.width;
            int showAreaHeight = currentWebViewLayoutParams.height;

            // Layout params of MATCH_PARENT or WRAP_CONTENT are not sizes in pixels, so the
            // measured size is used for those.
            if (showAreaWidth <= 0) {
                showAreaWidth = currentWebView.getWidth();
            }
            if (showAreaHeight <= 0) {
                showAreaHeight = currentWebView.getHeight();
            }

            bwinfo.put("showAreaWidth", String.valueOf(showAreaWidth));
            bwinfo.put("showAreaHeight", String.valueOf(showAreaHeight));
            bwinfo.put("clickX", String.valueOf(sourcePos[0]));
            bwinfo.put("clickY", String.valueOf(sourcePos[1]));

            String appkey = SdkPreferences.getString(activity, "appkey");
            String uuid = SdkPreferences.getString(activity, "uuid");
            String bid = ad.getAdId();
            String impid = ad.getCreativeId();
            SdkPreferences.getString(activity, "initBackData");
            String requestBackData = ad.getRequestBackData();
            String originRequest = ad.getOriginRequest();
            String originResponse = ad.getOriginResponse();
            // Example: shown at 10,000 ms and clicked at 13,500 ms gives a reply time of 3,500 ms.
            long clickReplyTime = currentTime - showTime;
            AdReport report = new AdReport(appkey, uuid, bid,
                    impid,
                    1,
                    1,
                    9999,
                    1,
                    requestBackData, originRequest, originResponse,
                    bwinfo, clickReplyTime, 0L, 0, 0);
            EventSubmitter.submit(activity,
                    ad.getClickUrls(), ad.getReportParams(), report);

        } catch (Exception e) {
            DebugLog.error(TAG, "onBannerClick report error", e);
        }
    }

    // 请求广告后回调
    public void onBannerRequest(String msg) {
        if (listener != null) {
            listener.onAdRequest();
        }
    }

    // 展示广告失败回调
    public void onBannerShowFailed(Failed failed) {
        // A show failure also continues rotation when the interval is in the 1 to 998 range, so a
        // timed-out page does not stop the cycle.
        if (refreshInterval > 0 && refreshInterval < 999) {
            scheduleRefresh(refreshInterval);
        }
        if (this.listener != null && failed != null) {
            failed.getMsg();
            this.listener.onAdShowFailed();
        }
        try {
            AdData ad = null;
            // The ad that failed is the loading one; the shown one only stands in for a request
            // that never got its ad set.
            if (currentWebView != null && loadingWebView.getTag() == null) {
                ad = (AdData) currentWebView.getTag();
            } else {
                ad = (AdData) loadingWebView.getTag();
            }

            String appkey = SdkPreferences.getString(activity, "appkey");
            String uuid = SdkPreferences.getString(activity, "uuid");
            String bid = ad.getAdId();
            String impid = ad.getCreativeId();
            SdkPreferences.getString(activity, "initBackData");
            String requestBackData = ad.getRequestBackData();
            String originRequest = ad.getOriginRequest();
            String originResponse = ad.getOriginResponse();
            AdReport report = new AdReport(appkey, uuid, bid,
                    impid,
                    0,
                    1,
                    9999,
                    1,
                    requestBackData, originRequest, originResponse, null,
                    0L, 0L, 1, failed.getCode());
            EventSubmitter.submit(activity,
                    ad.getShowUrls(), ad.getReportParams(), report);
        } catch (Exception e) {
            DebugLog.error(TAG, "onBannerShowFailed report error", e);
        }
    }

    // 展示广告成功回调
    public void onBannerShow(String msg) {
        if (listener != null) {
            listener.onAdShow();
        }
        showTime = System.currentTimeMillis();
        try {
            // Reports always use the ad on the current WebView, so this must be called only after
            // the loaded view has become current.
            AdData ad = (AdData) currentWebView.getTag();

            String appkey = SdkPreferences.getString(activity, "appkey");
            String uuid = SdkPreferences.getString(activity, "uuid");
            String bid = ad.getAdId();
            String impid = ad.getCreativeId();
            SdkPreferences.getString(activity, "initBackData");
            String requestBackData = ad.getRequestBackData();
            String originRequest = ad.getOriginRequest();
            String originResponse = ad.getOriginResponse();

            long requestReplyTime = showTime - requestTime;
            AdReport report = new AdReport(appkey, uuid, bid,
                    impid,
                    0,
                    1,
                    9999,
                    1,
                    requestBackData, originRequest, originResponse, null,
                    0L, requestReplyTime, 0, 0);
            EventSubmitter.submit(activity,
                    ad.getShowUrls(), ad.getReportParams(), report);
        } catch (Exception e) {
            DebugLog.error(TAG, "onBannerShow report error", e);
        }
    }

    // 广告请求失败回调
    public void onBannerRequestFailed(Failed failed) {
        // failed must not be null, because its message and code are read without a check.
        if (this.listener != null) {
            this.listener.onAdRequestFailed(failed.getMsg());
        }
        // 展示下一轮循环
        if (refreshInterval > 0 && refreshInterval < 999) {
            scheduleRefresh(refreshInterval);
        }
        // Only failures with codes up to 100 are reported to the server; the listener is told
        // about every failure.
        if (failed.getCode() <= 100) {
            try {
                AdData ad = null;
                // The ad still on screen, if any, gives the report its identifiers. Without one,
                // empty values and a fixed placeholder JSON are sent instead.
                if (currentWebView != null && currentWebView.getTag() != null) {
                    ad = (AdData) currentWebView.getTag();
                }
                String appkey = SdkPreferences.getString(activity, "appkey");
                String uuid = SdkPreferences.getString(activity, "uuid");
                String bid = ad == null ? "" : ad.getAdId();
                String impid = ad == null ? "" : ad.getCreativeId();
                SdkPreferences.getString(activity, "initBackData");
                String requestBackData = ad == null ? "{\"adPrice\":\"\",\"adChannel\":\"\",\"sspId\":\"\",\"adType\":\"2\",\"adLocationID\":\"\"}"
                        : ad.getRequestBackData();
                String originRequest = ad == null ? "" : ad.getOriginRequest();
                String originResponse = ad == null ? "" : ad.getOriginResponse();

                AdReport report = new AdReport(appkey, uuid, bid,
                        impid,
                        9,
                        1,
                        9999,
                        1,
                        requestBackData, originRequest, originResponse, null,
                        0L, 0L, 1, failed.getCode());
                // Sent through reportEvent without tracking URLs, since a failed request has no ad
                // URLs of its own.
                EventSubmitter.reportEvent(activity, report);
            } catch (Exception e) {
                DebugLog.error(TAG, "onBannerRequestFailed report error", e);
            }
        }
    }

    /**
     * Only rotation is held. A load or request already under way still completes and may show, and
     * scheduleRefresh keeps checking at the same interval.
     */
    public void pause() {
        this.paused = true;
    }

    /**
     * The next pending rotation tick then requests normally instead of waiting again.
     */
    public void resume() {
        this.paused = false;
    }

    /**
     * Carries out a click by the ad's click type: 1 starts a download, 2 opens the in-app browser,
     * 3 opens the landing URL in an outside app. Other types do nothing.
     */
    private void handleClick(final AdData adData) {
        int p_ClkType = adData.getClickType();
        // 下载广告在浏览器模式下改用系统浏览器打开
        if(AppConfig.isBrowserMode() && p_ClkType == 1){
            p_ClkType = 3;
        }
        switch (p_ClkType) {
            // 下载广告
            case 1:
                // Without Wi-Fi, the user is asked first; declining runs the download-cancel
                // handling for this ad.
                if (AdRequest.isWifiConnected(activity)) {
                    DebugLog.info(TAG, "点击下载");
                    EventSubmitter.startDownload(activity, adData, false);
                } else {
                    AdActionHandler.confirmDownload(activity, new AdActionHandler.ClickCallback() {
                        @Override
                        public void onResult(boolean isConfirm) {
                            if (isConfirm) {
                                DebugLog.info(TAG, "点击下载");
                                EventSubmitter.startDownload(
                                        activity, adData, false);

                            } else {
                                AdActionHandler.handleDownloadCancel(activity,
                                        adData);
                            }
                        }
                    });
                }
                break;
            // App内打开广告
            case 2:
                DebugLog.info(TAG, "点击打开网页");
                AdActionHandler.openInAppBrowser(activity, adData, null);
                break;
            // 浏览器打开广告
            case 3:
                DebugLog.info(TAG, "点击打开系统浏览器");
                Uri uri = Uri.parse(adData.getLandingUrl());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // If no outside app accepts the VIEW intent, the landing page opens in the in-app
                // browser instead.
                try {
                    activity.startActivity(it);
                } catch (Exception e) {
                    DebugLog.info(TAG, "无法调用系统浏览器，改用内置浏览器");
                    AdActionHandler.openInAppBrowser(activity, adData, null);
                }
                break;
            default:
                break;
        }
    }

}
