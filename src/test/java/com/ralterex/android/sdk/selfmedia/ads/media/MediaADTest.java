/*
 * Exercises the rewarded video MediaAD against StubAdServer, with Robolectric's MediaPlayer shadow
 * giving every source a length of 3000 ms. The test class is itself the AdCallback and appends
 * each callback to heard, so the order of callbacks is asserted as one string. The tests cover
 * load, show, playback controls, completion and reward, and replay, click and close on the end
 * page. They also cover showing before load, a video that fails to download, and refusals, among
 * them code 1007, which puts loading to sleep.
 */
package com.ralterex.android.sdk.selfmedia.ads.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.LoadedWebViewShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class)
public class MediaADTest implements AdCallback {

    private final StringBuilder heard = new StringBuilder();
    private StubAdServer server;
    private MediaAD ad;

    /**
     * When set, onEvent stops the server as the fill's first event arrives, so the video download
     * that follows fails.
     */
    private boolean serverGoneAtFill;

    @Override public void onEvent(String request) {
        heard.append("event;");
        if (serverGoneAtFill) {
            server.stop();
        }
    }
    @Override public void onShow() { heard.append("show;"); }
    /**
     * Records whether isReady is already true at the moment the ready callback fires.
     */
    @Override public void onReady() { heard.append(ad.isReady() ? "ready;" : "not ready;"); }
    @Override public void onImpression() { heard.append("impression;"); }
    @Override public void onClose() { heard.append("close;"); }
    @Override public void onPageClosed(String msg) { heard.append("pageClosed;"); }
    @Override public void onReward(String orderId, String count, String name) {
        heard.append("reward ").append(count).append(' ').append(name).append(';');
    }
    @Override public void onError(String msg) { heard.append("error ").append(msg).append(';'); }

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // 3000 ms matches the server's videoDuration of 3, so idling 3100 ms runs playback past
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new MediaAD(host, "reward-demo", "reward-app", this);
    }

    @After
    public void tearDown() {
        ad.destroy();
        server.stop();
    }

    /**
     * Loads, shows and plays the video to its end, with the landing page loaded under it, and
     * waits for the reward that the server sends back for the completion.
     */
    private void playToTheEnd() throws Exception {
        ad.loadAd();
        Host.waitFor(() -> ad.isReady());
        ad.showVideo();
        // The first 400 ms let the dialog open and playback start; the next 3100 ms run past the
        // end of the video.
        Host.idle(400);
        Host.idle(3100);
        Host.runStartedServices();
        Host.waitFor(() -> heard.toString().endsWith("reward 10 coins;"));
    }

    @Test
    public void videoLoadsPlaysAndRewards() throws Exception {
        ad.loadAd();
        Host.waitFor(() -> ad.isReady());
        assertEquals("event;show;ready;", heard.toString());
        ad.showVideo();
        // Showing consumes the loaded ad, so isReady turns false at once.
        assertFalse(ad.isReady());
        Host.idle(400);
        assertTrue(ad.dialog.isShowing());
        assertTrue(ad.player.isPlaying());
        // At the start the countdown shows the whole seconds left, 3 for the 3000 ms video.
        assertEquals("3s", ad.countdownText.getText().toString());
        ad.voiceButton.performClick();
        // Muting swaps the voice button's background to the "zplayad_media_novoice" drawable,
        // looked up by name in the host's resources.
        assertEquals(shadowOf(ad.voiceButton.getBackground()).getCreatedFromResId(),
                ad.activity.getResources().getIdentifier("zplayad_media_novoice", "drawable",
                        ad.activity.getPackageName()));
        // Losing window focus pauses the player and regaining it resumes, so playback follows the
        // activity's visibility.
        ad.rootView.onWindowFocusChanged(false);
        assertFalse(ad.player.isPlaying());
        ad.rootView.onWindowFocusChanged(true);
        assertTrue(ad.player.isPlaying());

        Host.idle(3100);
        // By the end of playback, four report services have been started.
        assertEquals(4, Host.runStartedServices());
        Host.waitFor(() -> heard.toString().endsWith("reward 10 coins;"));
        // The reward comes from the server's reply to the completion event (type 1), which names
        // 10 coins.
        assertEquals("event;show;ready;impression;reward 10 coins;", heard.toString());
        // After the video, the root holds only the end page.
        assertEquals(1, ad.rootView.getChildCount());
        Host.waitFor(() -> server.hits("/track/reward-demo/finish") == 1);
        assertEquals(1, server.hits("/track/reward-demo/display"));
        assertEquals(1, server.hits("/track/reward-demo/complete"));
        // Types are compared sorted because the events are posted in parallel.
        Host.waitFor(() -> eventTypes().equals("[0, 1, 4, 10]"));
    }

    /** The types of the events received, in order of type (they are posted in parallel). */
    private String eventTypes() {
        List<Integer> types = new ArrayList<>();
        for (String event : server.events()) {
            if (event.startsWith("event ")) {
                // Only "event " bodies count; the regex keeps the digits after "type": and ad
                // request bodies are skipped.
                types.add(Integer.valueOf(event.replaceAll(".*\"type\":(\\d+).*", "$1")));
            }
        }
        Collections.sort(types);
        return types.toString();
    }

    @Test
    public void replayClickAndCloseAfterTheVideo() throws Exception {
        playToTheEnd();
        ViewGroup page = (ViewGroup) ad.rootView.getChildAt(0);
        // On the end page, child 0 is the landing WebView, child 1 the close button and child 2
        // the replay button.
        ImageView close = (ImageView) page.getChildAt(1);
        ImageView replay = (ImageView) page.getChildAt(2);
        replay.performClick();
        Host.idle(3100);
        assertEquals(2, Host.runStartedServices());
        // The video file must still be on disk while the ad is open, so that replay can use it.
        String video = ad.nowPlaying.getVideoPath();
        assertTrue(new File(video).exists());

        WebView landing = (WebView) page.getChildAt(0);
        // Whatever URL the landing page navigates to, an activity is started on the ad's clickUrl
        // instead.
        shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, "http://x/go");
        assertEquals(ad.nowPlaying.getClickUrl(),
                shadowOf(ad.activity).getNextStartedActivity().getDataString());
        close.performClick();
        assertEquals(3, Host.runStartedServices());
        assertFalse(ad.dialog.isShowing());
        // Closing deletes the cached video file and fires close before pageClosed.
        assertFalse(new File(video).exists());
        assertTrue(heard.toString().endsWith("close;pageClosed;"));
        // Replay, click and close add types 2, 3 and 5, while the display, complete and finish
        // trackers stay at one hit each.
        Host.waitFor(() -> eventTypes().equals("[0, 1, 2, 3, 4, 5, 10]"));
        assertEquals(1, server.hits("/track/reward-demo/display"));
        assertEquals(1, server.hits("/track/reward-demo/complete"));
        assertEquals(1, server.hits("/track/reward-demo/finish"));
        Host.waitFor(() -> server.hits("/track/reward-demo/replay") == 1
                && server.hits("/track/reward-demo/pageClose") == 1);
    }

    @Test
    public void showBeforeLoadStillSendsTheShowChanceEvent() throws Exception {
        // showVideo straight after loadAd finds no ad ready, so no dialog opens, yet one service
        // still reports type 10.
        ad.loadAd();
        ad.showVideo();
        assertEquals(1, Host.runStartedServices());
        assertNull(ad.dialog);
        Host.waitFor(() -> eventTypes().equals("[10]"));
    }

    @Test
    public void aVideoThatCannotBeDownloadedIsAnError() throws Exception {
        serverGoneAtFill = true;
        ad.loadAd();
        Host.waitFor(() -> heard.toString().contains("error"));
        assertEquals("event;show;error 下载失败;", heard.toString());
        assertFalse(ad.isReady());
    }

    @Test
    public void refusalsGiveErrorsAndCode1007PutsLoadingToSleep() throws Exception {
        // The server has no offer under "nowhere" and answers with seatbid null, which surfaces as
        // the no-fill error.
        MediaAD unknown = new MediaAD(ad.activity, "nowhere", "reward-app", this);
        unknown.loadAd();
        Host.waitFor(() -> heard.length() > 0);
        assertEquals("error 无填充;", heard.toString());

        // A cap of 0 makes the server's getAndDecrement see 0 at once and answer code 1007; the
        // error text carries the next allowed request time.
        server.offer("reward-demo", "reward", 3, 0);
        heard.setLength(0);
        ad.loadAd();
        Host.waitFor(() -> heard.length() > 0);
        assertTrue(heard.toString(), heard.toString().startsWith("error 达到请求上限,下次请求:"));
        int requests = server.events().size();
        heard.setLength(0);
        // While asleep, loadAd fails at once with the sleep error and sends no request, which the
        // unchanged event count after 200 ms confirms.
        ad.loadAd();
        assertEquals("error 睡眠;", heard.toString());
        Thread.sleep(200);
        assertEquals(requests, server.events().size());
        unknown.destroy();
    }
}
