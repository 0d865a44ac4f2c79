/*
 * Robolectric tests that drive SplashAD against the local stub server, each ad placed in its own
 * container inside the activity's root layout. Calls records listener callbacks in order. got and
 * report read back what the server received: ad requests start with "ad ", and reports start with
 * "event " followed by JSON. Tests wait for a request or callback to show up, then act on the ad's
 * WebView client, skip label or window focus. They compare the exact callback lists and the server
 * hits.
 */
package com.ralterex.android.sdk.self.ads.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.LoadedWebViewShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.StubAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class)
public class SplashADTest {

    private StubAdServer server;
    private Activity activity;
    private FrameLayout root;

    /**
     * A listener that logs each callback as a short word, with the message after "failed: ". It
     * notes the wall-clock time of the close so that the countdown length can be measured.
     */
    static class Calls implements SplashADListener {
        final List<String> seen = new ArrayList<>();
        long closedAt;
        public void onSplashShow() { seen.add("show"); }
        public void onSplashClick() { seen.add("click"); }
        public void onSplashClose() { seen.add("close"); closedAt = System.currentTimeMillis(); }
        public void onSplashFailed(String msg) { seen.add("failed: " + msg); }
    }

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(root = new FrameLayout(activity));
    }

    @After
    public void tearDown() {
        server.stop();
        LoadedWebViewShadow.pagesLoad = true;
    }

    /** An ad in its own container, once the server has its request (the key is read then). */
    private SplashAD start(String appKey, Calls calls, boolean shown) throws Exception {
        // Counting requests first lets the wait tell this ad's request from earlier ones. With
        // shown false, start returns as soon as the request arrives, before any reply is handled.
        int asked = got("ad ", "").size();
        FrameLayout container = new FrameLayout(activity);
        root.addView(container);
        SplashAD ad = new SplashAD(activity, appKey, container, 0, 0, calls);
        Host.waitFor(() -> got("ad ", "").size() > asked && (!shown || calls.seen.contains("show")));
        return ad;
    }

    private List<String> got(String kind, String part) {
        return server.events().stream().filter(e -> e.startsWith(kind) && e.contains(part)).toList();
    }

    private JSONObject report(String part) throws Exception {
        Host.waitFor(() -> !got("event ", part).isEmpty());
        // substring(6) drops the six characters of "event " to leave the JSON, and the first
        // matching report is used.
        return new JSONObject(got("event ", part).get(0).substring(6));
    }

    private static WebViewClient client(SplashAD ad) {
        return shadowOf(ad.webView).getWebViewClient();
    }

    private void click(SplashAD ad, String key) {
        // The address comes from the ralterex.server property, and the clickFlag=zplay query is
        // what makes a link count as a click.
        String url = System.getProperty("ralterex.server") + "/click/" + key + "?clickFlag=zplay";
        client(ad).shouldOverrideUrlLoading(ad.webView, url);
    }

    /**
     * The ad frame's children are page, countdown label and skip label, so index 2 is the skip
     * label.
     */
    private static void skip(SplashAD ad) {
        ((ViewGroup) ad.webView.getParent()).getChildAt(2).performClick();
    }

    @Test
    public void hostShowsSplashAdThenUserClicksAndSkips() throws Exception {
        Calls calls = new Calls();
        long before = System.currentTimeMillis();
        SplashAD ad = start("splash-demo", calls, true);
        long shownAfter = System.currentTimeMillis() - before;
        ViewGroup frame = (ViewGroup) ad.webView.getParent();
        assertEquals(3, frame.getChildCount()); // page, countdown label, skip label
        long loadTime = report("\"type\":0").getLong("loadTime");
        // loadTime must be positive and no longer than the time the test spent waiting for the
        // show.
        assertTrue(loadTime + " ms", loadTime > 0 && loadTime <= shownAfter);

        click(ad, "splash-demo");
        assertTrue(report("\"type\":1").getJSONObject("clickInfo").has("clickX"));
        ShadowAlertDialog.getLatestAlertDialog() // no Wi-Fi: ask first
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        skip(ad);
        skip(ad); // a second tap closes nothing more
        assertEquals(List.of("show", "click", "close"), calls.seen);

        assertEquals(3, Host.runStartedServices()); // show, click and cancel trackers
        Host.waitFor(() -> server.hits("/track/splash-demo/show") == 1
                && server.hits("/track/splash-demo/click") == 1
                && server.hits("/track/splash-demo/cancel") == 1);
    }

    @Test
    public void countdownHoldsWithoutFocusThenClosesOnceAndNotAfterSkip() throws Exception {
        Calls held = new Calls(), skipped = new Calls();
        start("splash-demo", held, false);
        // The held ad's frame is the first child of its container. It loses focus right after its
        // request, and its countdown then stays at its first value.
        FrameLayout frame = (FrameLayout) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        frame.onWindowFocusChanged(false);
        Host.waitFor(() -> held.seen.contains("show"));
        TextView countdown = (TextView) frame.getChildAt(1);
        skip(start("splash-demo", skipped, true));

        Thread.sleep(500); // its first tick has gone by
        Host.idle(0);
        // After half a second without focus the countdown still reads 5. Once focus returns it
        // counts down to 0 and closes. That takes five 1 s ticks, checked as at least 4500 ms.
        assertEquals("5", countdown.getText().toString());
        long released = System.currentTimeMillis();
        frame.onWindowFocusChanged(true);
        Host.waitFor(() -> held.seen.contains("close"));
        assertTrue(held.closedAt - released >= 4500); // 5 more ticks of 1 s
        assertEquals("0", countdown.getText().toString());
        assertEquals(List.of("show", "close"), held.seen);
        assertEquals(List.of("show", "close"), skipped.seen); // its own countdown ended since
    }

    @Test
    public void clicksByTypeAndUnflaggedLinks() throws Exception {
        // Two extra offers from the stub, one for each click behaviour checked below.
        server.offer("splash-browser", "splash", 2, 1);
        server.offer("splash-web", "splash", 3, 1);
        SplashAD inApp = start("splash-browser", new Calls(), true);
        click(inApp, "splash-browser");
        assertTrue(inApp.paused); // the countdown waits for the in-app browser
        // Dismissing the in-app browser dialog clears paused.
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle(0);
        assertFalse(inApp.paused);

        Calls calls = new Calls();
        SplashAD web = start("splash-web", calls, true);
        client(web).shouldOverrideUrlLoading(web.webView, "http://elsewhere/"); // no clickFlag
        assertEquals(List.of("show"), calls.seen);
        click(web, "splash-web");
        // The web offer's flagged click starts an activity whose data is the landing address.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .endsWith("/landing/splash-web"));
    }

    @Test
    public void failuresReachTheListenerAndOnlyCodesUpTo100AreReported() throws Exception {
        String live = System.getProperty("ralterex.server");
        // The socket is closed when the try ends, so its port refuses the ad request. The property
        // is restored right after construction.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ralterex.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Calls unreachable = new Calls(), none = new Calls(), destroyed = new Calls();
        new SplashAD(activity, "splash-demo", root, 0, 0, unreachable);
        System.setProperty("ralterex.server", live); // where a report would go
        Host.waitFor(() -> !unreachable.seen.isEmpty());
        assertEquals(List.of("failed: ad request failed or timed out"), unreachable.seen);

        start("nobody", none, false);
        Host.waitFor(() -> !none.seen.isEmpty());
        assertEquals(List.of("failed: no ad fill"), none.seen);
        assertEquals(9, report("failCode\":2").getInt("type")); // an SDK event

        start("splash-demo", destroyed, false).destory(); // before its reply is handled
        Thread.sleep(300);
        Host.idle(0);
        assertEquals(List.of(), destroyed.seen);
        // The only event is the no-fill report, so neither the unreachable request nor the
        // destroyed ad sent one.
        assertEquals(1, got("event ", "").size());
    }

    @Test
    public void pageNotLoadedIn3sFailsWithShowTimeout() throws Exception {
        LoadedWebViewShadow.pagesLoad = false;
        Calls calls = new Calls();
        SplashAD ad = start("splash-demo", calls, false);
        Host.waitFor(() -> ad.webView.getTag() != null);
        // The time limit counts from onPageStarted, fired here by hand. Nothing happens at 2900
        // ms, the failure comes at 3000 ms, and it is reported with failCode 0.
        client(ad).onPageStarted(ad.webView, null, null);
        Host.idle(2900);
        assertEquals(List.of(), calls.seen);
        Host.idle(100);
        assertEquals(List.of("failed: ad show timed out"), calls.seen);
        assertEquals(0, report("\"failed\":1").getInt("failCode"));

        LoadedWebViewShadow.pagesLoad = true; // a finish after the timeout shows nothing
        // A finish that arrives after the timeout adds no callback, and the WebView has already
        // been removed from its parent.
        client(ad).onPageFinished(ad.webView, null);
        assertEquals(1, calls.seen.size());
        assertNull(ad.webView.getParent());
    }
}
