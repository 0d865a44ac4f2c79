/*
 * Robolectric tests that drive BannerAD against the stub ad server through request, show, click,
 * rotation, pause, no-fill, show timeout and bridge clicks. The listener appends each callback to
 * calls, so a test can compare which callbacks came and in what order. Host supplies the server,
 * looper control and the running of services the SDK starts to send trackers and events.
 * LoadedWebViewShadow makes pages load at once, and some tests switch it off to reach the show
 * timeout.
 */
package com.ralterex.android.sdk.self.ads.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.LoadedWebViewShadow;
import com.ralterex.android.sdk.self.core.ClickTrackingView;
import com.ralterex.android.sdk.self.entity.AdSize;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.StubAdServer;

/**
 * xhdpi means 2 px per dp, which the request size check depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class, qualifiers = "xhdpi")
public class BannerADTest {

    private StubAdServer server;
    private String base;
    private Activity activity;
    private FrameLayout container;
    private final List<String> calls = new ArrayList<>();
    private final BannerAdListener listener = new BannerAdListener() {
        public void onAdRequest() { calls.add("request"); }
        public void onAdRequestFailed(String message) { calls.add("requestFailed " + message); }
        public void onAdShow() { calls.add("show"); }
        public void onAdShowFailed() { calls.add("showFailed"); }
        public void onAdClick() { calls.add("click"); }
    };

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        base = System.getProperty("ralterex.server");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The container is 480 px wide; the banner's view is scaled to that width.
        activity.setContentView(container, new FrameLayout.LayoutParams(480, 200));
    }

    @After
    public void tearDown() {
        // The shadow flag is static and some tests switch it off, so it is restored before the
        // next test.
        LoadedWebViewShadow.pagesLoad = true;
        server.stop();
    }

    private BannerAD banner(String appKey) {
        // Only the app key varies; the stub server decides by it whether to fill and with what.
        return new BannerAD(activity, container, new AdSize(320, 50, 1), 0, appKey, listener);
    }

    private long received(String part) {
        // Counts stub-server events whose text contains part; e.g. received("ad {") counts ad
        // requests.
        return server.events().stream().filter(e -> e.contains(part)).count();
    }

    @Test
    public void hostGetsBannerShownReportedClickedAndDestroyed() throws Exception {
        BannerAD banner = banner("banner-demo");
        Host.waitFor(() -> calls.contains("show"));
        assertEquals(List.of("request", "show"), calls);
        // The first event is the ad request; substring(3) drops the stub's three-character prefix
        // before the JSON body.
        JSONObject request = new JSONObject(server.events().get(0).substring(3));
        assertEquals("android", request.getJSONObject("device").getString("os"));
        assertEquals("banner-demo", request.getJSONObject("app").getString("appKey"));
        JSONObject imp = request.getJSONObject("imp");
        // 320x50 dp at 2 px per dp gives 640x100.
        assertEquals("320x50 dp at xhdpi", "640x100", imp.getInt("w") + "x" + imp.getInt("h"));

        // 480 px container, 640x100 ratio: 480x75, the 320x50 ad scaled into it
        WebView view = banner.currentWebView;
        assertTrue(view instanceof ClickTrackingView);
        assertSame(banner.bannerLayout, view.getParent());
        // Worked: height = 480 * 100 / 640 = 75.
        assertEquals("480x75", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("clickFlag=zplay"));
        // Trackers and events go out through started services, so those are run by hand before
        // waiting for the show hit and the one type-0 event.
        Host.runStartedServices();
        Host.waitFor(() -> server.hits("/track/banner-demo/show") == 1
                && received("\"type\":0,") == 1);

        // The touch at (12, 30) is what the later click event reports as clickX 12.0 and clickY
        // 30.0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 30, 0));
        // true means the SDK took the click itself: it calls onAdClick and starts a VIEW intent
        // for the landing page instead of letting the WebView navigate.
        assertTrue(shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, base + "/click/banner-demo?clickFlag=zplay"));
        assertEquals("click", calls.get(2));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/landing/banner-demo", browser.getDataString());
        Host.runStartedServices();
        Host.waitFor(() -> server.hits("/track/banner-demo/click") == 1
                && received("\"clickX\":\"12.0\",\"clickY\":\"30.0\"") == 1);

        banner.destory();
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(view).wasDestroyCalled());
        // A minute later there is still only one ad request, so destroying stopped any rotation.
        Host.idle(60000);
        assertEquals(1, received("ad {"));
    }

    @Test
    public void rotationRunsForIntervalsInBoundsAndWaitsWhilePaused() throws Exception {
        BannerAD banner = banner("banner-demo");
        Host.waitFor(() -> calls.contains("show"));
        WebView first = banner.currentWebView;
        banner.pause();
        // Sixty seconds of looper time pass while paused, and the loading view is still the first
        // one.
        Host.idle(60000);
        assertSame("no request while paused", first, banner.loadingWebView);
        banner.resume();
        // After resume, 30 s is enough for the next rotation: a second request and show, the old
        // view removed and destroyed, and one child left in the layout.
        Host.idle(30000);
        Host.waitFor(() -> calls.size() == 4);
        assertEquals(List.of("request", "show", "request", "show"), calls);
        assertNotSame(first, banner.currentWebView);
        assertNull(first.getParent());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals(1, banner.bannerLayout.getChildCount());
        banner.destory();

        // interval 0: shown once, no rotation
        server.offer("some-key", "interstitial", 3, 5);
        calls.clear();
        BannerAD once = banner("some-key");
        Host.waitFor(() -> calls.contains("show"));
        // Two minutes later the loading view is still the shown one and no second request was
        // made.
        Host.idle(120000);
        assertSame(once.currentWebView, once.loadingWebView);
        assertEquals(List.of("request", "show"), calls);
    }

    @Test
    public void noFillAndShowTimeoutAreReported() throws Exception {
        banner("unknown-key");
        // The failure event with failCode 2 arrives; the listener heard only the request failure,
        // not onAdRequest, and one type-9 event was sent.
        Host.waitFor(() -> received("\"failCode\":2}") == 1);
        assertEquals(List.of("requestFailed no ad fill"), calls);
        assertEquals(1, received("\"type\":9,"));

        calls.clear();
        LoadedWebViewShadow.pagesLoad = false;
        BannerAD banner = banner("banner-demo");
        // The tag is set once the ad is attached to the loading view; with pages not loading, the
        // page start is fired by hand.
        Host.waitFor(() -> banner.loadingWebView.getTag() != null);
        WebView view = banner.loadingWebView;
        shadowOf(view).getWebViewClient().onPageStarted(view, null, null);
        // Worked: 3999 ms after the page start nothing is heard; 1 ms more reaches 4000 ms and
        // onAdShowFailed fires, so the show timeout is 4 s from the page start.
        Host.idle(3999);
        assertEquals(List.of(), calls);
        Host.idle(1);
        assertEquals(List.of("showFailed"), calls);
        Host.waitFor(() -> received("\"failed\":1,\"failCode\":0,") == 1);
    }

    @Test
    public void aRotatedAdThatTimesOutIsReportedAsItself() throws Exception {
        BannerAD banner = banner("banner-demo");
        Host.waitFor(() -> calls.contains("show"));
        LoadedWebViewShadow.pagesLoad = false;
        // With pages off, the 30 s rotation loads a second ad into a new view that never finishes
        // loading.
        Host.idle(30000);
        Host.waitFor(() -> banner.loadingWebView != banner.currentWebView && banner.loadingWebView.getTag() != null);
        WebView view = banner.loadingWebView;
        shadowOf(view).getWebViewClient().onPageStarted(view, null, null);
        Host.idle(4000);
        assertEquals(List.of("request", "show", "showFailed"), calls);
        // The failure event carries the rotated ad's id, banner-demo-2, not the shown ad's.
        Host.waitFor(() -> received("\"adId\":\"banner-demo-2\"") == 1);
    }

    @Test
    public void bridgeClickFallsBackToInAppBrowserWithoutSystemBrowser() throws Exception {
        BannerAD banner = banner("banner-demo");
        Host.waitFor(() -> calls.contains("show"));
        // Makes startActivity fail when nothing resolves the intent, so no system browser opens
        // and the in-app browser dialog is used instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        String[] none = new String[0];
        banner.yumi_ad_click(new String[]{base + "/track/bridge/click"}, none, none, none, none,
                3, false, base + "/landing/bridge", "com.example.bridge", 1, "Bridge");
        assertEquals("click", calls.get(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(base + "/landing/bridge", shadowOf(page).getLastLoadedUrl());
        Host.runStartedServices();
        Host.waitFor(() -> server.hits("/track/bridge/click") == 1);
    }

    @Test
    public void pageBridgeClicksReachTheirPageAndTheirTrackers() throws Exception {
        BannerAD banner = banner("banner-demo");
        Host.waitFor(() -> calls.contains("show"));
        // This overload opens its landing address in the in-app browser dialog and pings its click
        // tracker.
        banner.yumi_ad_click(new String[]{base + "/track/bridge/click"}, true, false,
                base + "/download/bridge.apk", base + "/landing/bridge", "com.example.bridge", 1, "Bridge");
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(base + "/landing/bridge", shadowOf(page).getLastLoadedUrl());
        Host.runStartedServices();
        Host.waitFor(() -> server.hits("/track/bridge/click") == 1);

        // On a mobile network the download click asks for confirmation first.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        String[] none = new String[0];
        banner.yumi_ad_click(none, none, none, new String[]{base + "/track/bridge/cancel"}, none,
                1, false, base + "/download/bridge.apk", "com.example.bridge", 1, "Bridge");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining runs the button's listener; idling lets anything it posted run before the
        // services are started.
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
        Host.waitFor(() -> server.hits("/track/bridge/cancel") == 1);
        // Only the click's own cancel addresses are pinged, not the banner ad's.
        assertEquals(0, server.hits("/track/banner-demo/cancel"));
    }
}
