/*
 * Checks the ADEventReport service and its EventReportCallback. EventSubmitter.submit starts the
 * service with an AdEventEntity and tracker URLs, and the service posts the event to the server
 * and pings each tracker. A reply that carries a complete reward is broadcast to the app and
 * reaches a MediaAD's callback. A start with only a "urls" extra pings those URLs without posting
 * an event.
 */
package com.ralterex.android.sdk.selfmedia.module.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.self.util.net.AdRequest;
import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.selfmedia.ads.media.AdCallback;
import com.ralterex.android.sdk.selfmedia.ads.media.MediaAD;
import com.ralterex.android.sdk.selfmedia.b.AdEventEntity;
import com.ralterex.android.sdk.selfmedia.model.AdResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import stubs.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class ADEventReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubAdServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the request id and type vary; the 9999 passed here reappears as dispTime in the posted
     * JSON.
     */
    private static AdEventEntity event(String requestId, int type) {
        return new AdEventEntity("app", "u1", requestId, "ad", "reward-demo", type, 1, 9999, 1,
                "{}", "{}", "c1", "ssp", null, "");
    }

    private static String track(String name) {
        return System.getProperty("ralterex.server") + "/track/" + name;
    }

    @Test
    public void completionIsReportedAndItsRewardReachesTheHost() throws Exception {
        // The one-element array lets the callback store the parsed response for the test thread to
        // read.
        final AdResponse[] ad = new AdResponse[1];
        // A real fill is fetched first because the server answers a type 1 event with a reward
        // only for a request id it served as a rewarded ad.
        AdRequest request = new AdRequest(System.getProperty("ralterex.server") + "/ad", app);
        request.addParam("adLocationID", "reward-demo");
        request.send(new AdRequestCallback() {
            @Override
            public void onResponse(String response, String body) {
                try {
                    ad[0] = EventSubmitter.parseResponse(new JSONObject(response));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        Host.waitFor(() -> ad[0] != null);
        final StringBuilder heard = new StringBuilder();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The proxy records each method's name, followed by args[1] and args[2] when there are
        // arguments; for onReward these are the count and the name.
        new MediaAD(host, "reward-demo", "app", (AdCallback) Proxy.newProxyInstance(
                AdCallback.class.getClassLoader(), new Class<?>[]{AdCallback.class},
                (proxy, method, args) -> heard.append(method.getName())
                        .append(args == null ? "" : " " + args[1] + " " + args[2])));

        // The ad id goes in as the event's request id, which is what the server matches against
        // the ids it served.
        EventSubmitter.submit(host, ad[0].getCompleteTrackers(), ad[0].getReportFlag(),
                event(ad[0].getAdId(), 1));
        assertEquals(1, Host.runStartedServices());
        Host.waitFor(() -> heard.length() > 0 && server.hits("/track/reward-demo/complete") == 1);

        assertEquals("onReward 10 coins", heard.toString());
        // Index 1 holds the event because index 0 is the ad request sent above.
        String posted = server.events().get(1);
        assertTrue(posted, posted.startsWith("event {\"appKey\":\"app\",\"uuid\":\"u1\",\"requestId\":\""
                + ad[0].getAdId() + "\",\"adId\":\"ad\",\"type\":1,\"screenStatus\":1,"
                + "\"dispTime\":9999,\"dispStatus\":1,\"initBackData\":\"{}\",\"requestBackData\":\"{}\""));
    }

    @Test
    public void everyEventPingsItsTrackersOnce() throws Exception {
        for (int type = 0; type <= 9; type++) {
            // Each event type 0 to 9 gets its own tracker path, so the hit counts show that each
            // is pinged exactly once.
            EventSubmitter.submit(app, new String[]{track("t" + type)}, "", event("r", type));
        }
        Intent urls = new Intent(app, ADEventReport.class).putExtra("urls",
                new String[]{track("a"), track("b")});
        app.startService(urls);
        // A start with an empty "urls" array still counts as a service start but pings nothing.
        app.startService(new Intent(app, ADEventReport.class).putExtra("urls", new String[0]));
        // Types without a tracker slot in the entity send theirs as a separate "urls" start.
        assertEquals(18, Host.runStartedServices());
        Host.waitFor(() -> server.events().size() == 10 && server.hits("/track/b") == 1);
        // The extra wait gives any duplicate ping time to arrive before the counts of one are
        // checked.
        Thread.sleep(300);

        for (int type = 0; type <= 9; type++) {
            assertEquals("type " + type, 1, server.hits("/track/t" + type));
        }
        assertEquals(1, server.hits("/track/a"));
    }

    @Test
    public void repliesWithoutACompleteRewardBroadcastNothing() {
        ADEventReport service = Robolectric.buildService(ADEventReport.class).create().get();
        // None of these is a complete reward: a null reply, no data, null data, data without
        // rewardName, and text that is not JSON.
        for (String reply : new String[]{null, "{\"code\":0}", "{\"code\":0,\"data\":null}",
                "{\"code\":0,\"data\":{\"orderId\":\"o\",\"rewardCt\":\"1\"}}", "not json"}) {
            new EventReportCallback(service, "test").onResponse(reply, "{}");
        }
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        new EventReportCallback(service, "test").onResponse(
                "{\"data\":{\"orderId\":\"o\",\"rewardCt\":\"1\",\"rewardName\":\"gem\"}}", "{}");
        Intent reward = shadowOf(app).getBroadcastIntents().get(0);
        // The reward broadcast uses this action and is limited to the app's own package.
        assertEquals("com.zplay.android.action.REWARD", reward.getAction());
        assertEquals(app.getPackageName(), reward.getPackage());
        assertEquals("gem", reward.getStringExtra("rewardName"));
    }
}
