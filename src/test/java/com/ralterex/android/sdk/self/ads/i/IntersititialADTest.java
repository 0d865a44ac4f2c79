/*
 * Robolectric tests that drive IntersititialAD end to end against a local stub ad server, checking
 * both the listener callbacks and the events the stub records. Each test prepares an ad and waits
 * on the recorded callback list. It then shows, clicks, closes or destroys the ad and compares the
 * exact callback order. Replies that the stub fixes can be altered by routing the SDK through a
 * local relay that rewrites text in each reply. Static state in LoadedWebViewShadow is reset after
 * every test, so a test that stalls page loads does not leak into the next.
 */
package com.ralterex.android.sdk.self.ads.i;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.LoadedWebViewShadow;
import com.ralterex.android.sdk.R;
import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;
import com.ralterex.android.sdk.selfmedia.d.a.RecordDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.StubAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class)
public class IntersititialADTest {

    private StubAdServer stub;
    private String base;
    private HttpServer relay;
    private Activity activity;
    /**
     * Callback log in arrival order: each entry is the method name, plus a space and the first
     * argument when the method has one, e.g. "onRequestFailed no ad fill".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * A dynamic proxy logs every listener method without writing each one; the handler always
     * returns null, which fits listener methods that return nothing.
     */
    private final InterstitialListener listener = (InterstitialListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {InterstitialListener.class},
            (p, m, a) -> heard.add(m.getName() + (a == null ? "" : " " + a[0])) ? null : null);

    @Before
    public void setUp() throws Exception {
        stub = Host.startServer();
        base = "http://127.0.0.1:" + stub.port();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
        if (relay != null) {
            relay.stop(0);
        }
        // The field is static, so a test that set pagesLoad to false would otherwise leave later
        // tests with pages that never finish.
        LoadedWebViewShadow.pagesLoad = true;
    }

    /** The SDK posts through a relay that edits the stub's replies: the stub's ad fields are fixed. */
    private void relay(String from, String to) throws Exception {
        // Port 0 takes any free port; the system property set at the end then points the SDK at
        // this relay instead of at the stub.
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            // Each request is replayed to the stub with the same path and body. Every occurrence
            // of from in the reply body is replaced before the reply is sent back with status 200
            // and the new length.
            HttpURLConnection c = (HttpURLConnection) new URL(base + ex.getRequestURI()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] reply = new String(c.getInputStream().readAllBytes(), UTF_8).replace(from, to).getBytes(UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        relay.start();
        System.setProperty("ralterex.server", "http://127.0.0.1:" + relay.getAddress().getPort());
    }

    /**
     * Counts stub events whose text contains part. Patterns end with a comma where a number
     * follows, so "\"type\":1," matches type 1 but not type 10.
     */
    private long events(String part) {
        return stub.events().stream().filter(e -> e.contains(part)).count();
    }

    /**
     * Clearing the log first lets callers compare heard with a full expected list for this ad
     * alone; the wait ends once the named callback, with its argument if any, has been logged.
     */
    private IntersititialAD prepare(String key, String until) throws Exception {
        heard.clear();
        IntersititialAD ad = new IntersititialAD(activity, 0, key, listener);
        ad.prepareIntersititial();
        Host.waitFor(() -> heard.contains(until));
        return ad;
    }

    @Test
    public void hostPreparesShowsAndClosesTheInterstitial() throws Exception {
        // The request event must carry this ANDROID_ID as androidAdId.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        IntersititialAD ad = prepare("interstitial-demo", "onPrepared");
        assertEquals(1, events("\"androidAdId\":\"device-1\""));
        ad.showIntersititial();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The show report is type 0; the later regex also requires its loadTime to begin with a
        // nonzero digit, so a load of 0 ms fails the test.
        Host.waitFor(() -> events("\"type\":0,") == 1);
        ad.closeArea.performClick();
        Host.waitFor(() -> heard.contains("onDismiss"));
        assertEquals(List.of("onRequest", "onPrepared", "onShow", "onDismiss"), heard);
        assertFalse(dialog.isShowing());
        assertTrue(stub.events().stream().anyMatch(e -> e.matches(".*\"type\":0,.*\"loadTime\":[1-9].*")));
        // After dismissal the ad is back to IDLE and its WebView is destroyed.
        assertEquals(IntersititialAD.AdState.IDLE, ad.adState);
        assertTrue(shadowOf(ad.webView).wasDestroyCalled());
    }

    @Test
    public void contentIsTheAdSizeShrunkToFitAndTheCloseButtonSitsAtItsCorner() throws Exception {
        // Each pair is a screen qualifier and the expected content size in pixels. The 300x250 dp
        // ad keeps its ratio and is only shrunk, to fit 80% of the screen. The default 320 dp wide
        // mdpi screen gives 256 wide and 256*250/300 = 213 high. The 640x300 dp screen is bound by
        // height: 240 high and 240*300/250 = 288 wide. The xhdpi 600x800 dp screen has room, so
        // 300x250 dp stays whole as 600x500 px.
        String[][] screens = {{"", "256x213"}, {"w600dp-h800dp-xhdpi", "600x500"}, {"w640dp-h300dp", "288x240"}};
        IntersititialAD ad = null;
        for (String[] screen : screens) {   // the ad is 300x250 dp
            RuntimeEnvironment.setQualifiers(screen[0]);
            // A fresh activity is built for each qualifier so that its resources see the new
            // screen.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            ad = prepare("interstitial-demo", "onRequest");
            ViewGroup.LayoutParams size = ad.contentLayout.getLayoutParams();
            assertEquals(screen[1], size.width + "x" + size.height);
        }
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) ad.closeButton.getLayoutParams()).gravity);
        assertEquals(R.drawable.zplayad_btn_close, shadowOf(ad.closeButton.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, ad.closeArea.getVisibility());
        // With closable rewritten to 0 in the reply, the close area is hidden.
        relay("\"closable\":1", "\"closable\":0");
        assertEquals(View.GONE, prepare("interstitial-demo", "onRequest").closeArea.getVisibility());
    }

    @Test
    public void prepareAndShowFollowTheAdState() throws Exception {
        IntersititialAD ad = new IntersititialAD(activity, 0, "interstitial-demo", listener);
        ad.prepareIntersititial();
        ad.prepareIntersititial();   // loading: ignored
        ad.showIntersititial();      // not ready: show-chance report only
        Host.waitFor(() -> heard.contains("onPrepared"));
        ad.prepareIntersititial();   // ready: ignored
        Host.waitFor(() -> events("\"type\":10,") == 1);
        assertNull(ShadowDialog.getLatestDialog());
        ad.showIntersititial();
        Host.waitFor(() -> events("\"type\":0,") == 1);
        // Exactly one ad request reached the stub, so the ignored prepare calls sent nothing.
        assertEquals(1, events("ad {"));
        // destory both dismisses the showing dialog and clears webView. No onDismiss is logged for
        // it, and a show afterwards logs nothing.
        ad.destory();
        Host.idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ad.webView);
        ad.showIntersititial();
        assertEquals(List.of("onRequest", "onPrepared", "onShow"), heard);
    }

    @Test
    public void modeZeroIsReadyAtOnceAndShowLoadsTheCreative() throws Exception {
        // With preloadMode 0 the ad is ready as soon as the reply arrives, and no page is loaded
        // into the WebView until show.
        relay("\"preloadMode\":1", "\"preloadMode\":0");
        IntersititialAD ad = prepare("interstitial-demo", "onPrepared");
        assertNull(shadowOf(ad.webView).getLastLoadDataWithBaseURL());
        ad.showIntersititial();
        Host.waitFor(() -> heard.contains("onShow"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void modeZeroPreparesAgainAfterItsPageTimedOutAtShow() throws Exception {
        relay("\"preloadMode\":1", "\"preloadMode\":0");
        IntersititialAD ad = prepare("interstitial-demo", "onPrepared");
        // From here the shadow never finishes pages, so the page loaded by show only starts. The
        // test fires onPageStarted by hand, and 4 s later the show fails instead of opening.
        LoadedWebViewShadow.pagesLoad = false;
        ad.showIntersititial();
        WebView page = ad.webView;
        Host.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        shadowOf(page).getWebViewClient().onPageStarted(page, null, null);
        Host.idle(4000);
        assertEquals(List.of("onRequest", "onPrepared", "onShowFailed"), heard);

        // A failed show leaves the ad able to prepare and show again normally.
        LoadedWebViewShadow.pagesLoad = true;
        heard.clear();
        ad.prepareIntersititial();
        Host.waitFor(() -> heard.contains("onPrepared"));
        ad.showIntersititial();
        Host.waitFor(() -> heard.contains("onShow"));
        assertEquals(List.of("onRequest", "onPrepared", "onShow"), heard);
    }

    @Test
    public void clickReportsAndOpensTheLandingPageInTheAppBrowser() throws Exception {
        IntersititialAD ad = prepare("interstitial-demo", "onPrepared");
        ad.showIntersititial();
        Host.waitFor(() -> heard.contains("onShow"));
        WebView page = ad.webView;
        // Only the clickFlag query decides whether loading a link counts as a click; the client
        // takes over both loads, returning true for the unflagged one.
        String link = base + "/click/interstitial-demo";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertFalse(heard.contains("onClick"));   // a link without the click flag is no click
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link + "?clickFlag=zplay");
        // A flagged click closes the interstitial and sends one type 1 event. It then opens the
        // landing page in a new dialog whose content holds a WebView.
        Host.waitFor(() -> heard.contains("onDismiss") && events("\"type\":1,") == 1);
        assertTrue(heard.contains("onClick"));
        ViewGroup browser = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView landing = (WebView) browser.getChildAt(0);
        assertEquals(base + "/landing/interstitial-demo", shadowOf(landing).getLastLoadedUrl());
    }

    @Test
    public void pageBridgeDownloadIsRecordedWithTheAdsActivationAddressesAndCloses() throws Exception {
        // The network type is set to Wi-Fi before the bridge call.
        Host.network(ConnectivityManager.TYPE_WIFI);
        IntersititialAD ad = prepare("interstitial-demo", "onPrepared");
        ad.showIntersititial();
        Host.waitFor(() -> heard.contains("onShow"));
        // This bridge call passes tracker addresses, two flags, a download address, a landing
        // address, a package name, a number and a title. The download record it leaves is keyed by
        // the package name.
        ad.yumi_ad_click(new String[]{base + "/track/bridge/click"}, true, true, base + "/download/bridge.apk",
                base + "/landing/bridge", "com.example.bridge", 2, "Bridge");
        // The record is read and deleted before the asserts, so a failing assert does not leave it
        // in the database for later tests.
        RecordDatabase db = RecordDatabase.getInstance(activity);
        DownloadRecord record = db.findBy("packagename", "com.example.bridge");
        db.deleteBy("packagename", "com.example.bridge");
        // The record's submit target is the ad's own activate tracker, not the tracker passed to
        // the bridge call.
        assertArrayEquals(new String[]{base + "/track/interstitial-demo/activate"}, record.getSubmitTarget());
        assertTrue(heard.contains("onClick"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void markedImageIsInlinedAndAFailedFetchLoadsTheOriginalPage() throws Exception {
        IntersititialAD ad = prepare("interstitial-demo", "onPrepared");
        // The stub's ad image must appear inlined as a base64 data URI on the img that carries the
        // @zplay@ marker.
        String png = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/ad.png")));
        assertTrue(shadowOf(ad.webView).getLastLoadDataWithBaseURL().data
                .contains("<img @zplay@=\"1\" src=\"data:image/png;base64," + png + "\""));
        // Rewriting the image path to one the stub does not serve makes the fetch fail, and the
        // page is then loaded with the absolute image address unchanged.
        relay("/media/ad.png", "/media/gone.png");
        ad = prepare("interstitial-demo", "onPrepared");
        assertTrue(shadowOf(ad.webView).getLastLoadDataWithBaseURL().data.contains(base + "/media/gone.png"));
        // The old relay is stopped before the next one replaces the field, since tearDown stops
        // only the relay held last.
        relay.stop(0);
        relay("/media/ad.png", "/media/ad");   // an image of no known type keeps its address
        ad = prepare("interstitial-demo", "onPrepared");
        assertTrue(shadowOf(ad.webView).getLastLoadDataWithBaseURL().data.contains(base + "/media/ad\""));
    }

    @Test
    public void videoIsDownloadedPlayedWithWindowFocusAndCallsThePageBack() throws Exception {
        // Every media source reports a 3000 ms duration and is prepared without delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntersititialAD ad = prepare("interstitial-demo", "onRequest");
        // The JavaScript interface named CallAppObject is the ad itself. Its video call downloads
        // the file into the cache under EventSubmitter.toFileKey(url) plus ".mp4", and onPrepared
        // comes only after that; the cached file must match the stub's file in size.
        String url = base + "/media/video.mp4";
        ((IntersititialAD) shadowOf(ad.webView).getJavascriptInterface("CallAppObject"))
                .yumi_ad_video(0, 0, 300, 200, url, "videoDone()");
        Host.waitFor(() -> heard.contains("onPrepared"));
        assertEquals(Files.size(Paths.get("stubs/video.mp4")), new File(Environment.getExternalStorageDirectory(),
                ".zplay/zplayAD/vediocache/" + EventSubmitter.toFileKey(url) + ".mp4").length());
        ad.showIntersititial();
        Host.waitFor(() -> heard.contains("onShow"));
        assertTrue(ad.videoView.isVideoPlaying());
        // Losing window focus pauses playback, and regaining it resumes playback.
        ad.videoView.onWindowFocusChanged(false);
        assertFalse(ad.videoView.isVideoPlaying());
        ad.videoView.onWindowFocusChanged(true);
        assertTrue(ad.videoView.isVideoPlaying());
        // Past the 3000 ms end, completion runs the callback string as JavaScript in the page and
        // hides the video view; closing afterwards clears videoView.
        Host.idle(3100);
        assertEquals("videoDone()", shadowOf(ad.webView).getLastEvaluatedJavascript());
        assertEquals(View.GONE, ad.videoView.getVisibility());
        ad.closeArea.performClick();
        Host.waitFor(() -> heard.contains("onDismiss"));
        assertNull(ad.videoView);

        ad = prepare("interstitial-demo", "onRequest");   // destroyed as its video shows
        ad.yumi_ad_video(0, 0, 300, 200, url, "videoDone()");
        Host.waitFor(() -> heard.contains("onPrepared"));
        ad.showIntersititial();
        Host.waitFor(() -> heard.contains("onShow"));
        ad.destory();
        // No assertion follows: completion after destory only has to run without throwing.
        Host.idle(3100);

        ad = prepare("interstitial-demo", "onRequest");
        // A video address the stub does not serve fails the show and sends a failure event with
        // failCode 3.
        ad.yumi_ad_video(0, 0, 300, 200, base + "/media/gone.mp4", "videoDone()");
        Host.waitFor(() -> heard.contains("onShowFailed") && events("\"failed\":1,\"failCode\":3") == 1);
    }

    @Test
    public void failuresReachTheHostAndTheEventServer() throws Exception {
        // An unknown key gets no fill: only onRequestFailed is logged, and the stub gets a type 9
        // event with failCode 2.
        prepare("nobody", "onRequestFailed no ad fill");
        assertEquals(List.of("onRequestFailed no ad fill"), heard);
        Host.waitFor(() -> events("\"type\":9,") == 1 && events("\"failed\":1,\"failCode\":2") == 1);

        LoadedWebViewShadow.pagesLoad = false;   // a page that never finishes
        WebView page = prepare("interstitial-demo", "onRequest").webView;
        Host.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The time limit counts from onPageStarted. Nothing has failed at 3900 ms, onShowFailed
        // comes by 4000 ms, and a failCode 0 event follows.
        shadowOf(page).getWebViewClient().onPageStarted(page, null, null);
        Host.idle(3900);
        assertFalse(heard.contains("onShowFailed"));
        Host.idle(100);
        assertEquals(List.of("onRequest", "onShowFailed"), heard);
        Host.waitFor(() -> events("\"failed\":1,\"failCode\":0") == 1);

        LoadedWebViewShadow.pagesLoad = true;    // a video that never gets ready
        // A negative preparation delay keeps the shadow player from ever being prepared. The video
        // call then ends in onShowFailed after the same 4 s limit, with no onPrepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        IntersititialAD ad = prepare("interstitial-demo", "onRequest");
        ad.yumi_ad_video(0, 0, 300, 200, base + "/media/video.mp4", "videoDone()");
        Host.waitFor(() -> shadowOf(ad.webView).getLastEvaluatedJavascript() != null);
        Host.idle(4000);
        assertEquals(List.of("onRequest", "onShowFailed"), heard);
    }
}
