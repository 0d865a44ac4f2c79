/*
 * Checks that EventSubmitter's two parsers turn a server reply into ad objects. parseAdData builds
 * an AdData and needs the Application; parseResponse builds an AdResponse. Both read the first
 * entry of seatbid[0].bid, and both give null rather than throwing when the reply holds no usable
 * bid.
 */
package com.ralterex.android.sdk.self.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;


import com.ralterex.android.sdk.self.entity.AdData;
import com.ralterex.android.sdk.selfmedia.model.AdResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSubmitterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps one bid object's JSON in the code/seatbid/bid envelope that both parsers read, so each
     * test writes only the bid's own fields.
     */
    private static JSONObject reply(String bid) throws Exception {
        return new JSONObject("{\"code\":0,\"seatbid\":[{\"bid\":[" + bid + "]}]}");
    }

    @Test
    public void fullReplyIsParsedIntoTheAd() throws Exception {
        AdData ad = EventSubmitter.parseAdData(app, reply("{\"adId\":\"a1\",\"clickType\":2,"
                + "\"showUrls\":[\"http://t/s\"],\"landingUrl\":\"http://t/l\",\"displayType\":5,"
                + "\"downloadCancelUrls\":[\"http://t/c\"],\"displayConfig\":{\"interval\":30}}"));
        assertEquals("a1", ad.getAdId());
        assertEquals(2, ad.getClickType());
        assertEquals(5, ad.getDisplayType());
        assertEquals("http://t/l", ad.getLandingUrl());
        assertArrayEquals(new String[]{"http://t/s"}, ad.getShowUrls());
        assertArrayEquals(new String[]{"http://t/c"}, ad.getDownloadCancelUrls());
        assertEquals(30, ad.getDisplayConfig().getInterval());
        // The bid has no closeConfig, so its getter gives null rather than a default object.
        assertNull(ad.getCloseConfig());

        AdResponse video = EventSubmitter.parseResponse(reply(
                "{\"adId\":\"r1\",\"videoDuration\":3,\"displayTrackers\":[\"http://t/d\"]}"));
        assertEquals("r1", video.getAdId());
        assertEquals(3, video.getVideoDuration());
        assertArrayEquals(new String[]{"http://t/d"}, video.getDisplayTrackers());
        // A bid without completeTrackers yields an empty array rather than null, unlike the
        // missing closeConfig above.
        assertEquals(0, video.getCompleteTrackers().length);
    }

    @Test
    public void replyWithoutAnAdGivesNothing() throws Exception {
        JSONObject noFill = new JSONObject("{\"code\":0,\"message\":\"no fill\",\"seatbid\":null}");
        assertNull(EventSubmitter.parseAdData(app, noFill));
        assertNull(EventSubmitter.parseResponse(noFill));
        // Covers three shapes: seatbid as an object instead of an array (with bid a string), and
        // below, an empty bid array; each must give null.
        JSONObject malformed = new JSONObject("{\"code\":0,\"seatbid\":{\"bid\":\"x\"}}");
        assertNull(EventSubmitter.parseAdData(app, malformed));
        assertNull(EventSubmitter.parseResponse(new JSONObject("{\"seatbid\":[{\"bid\":[]}]}")));
    }
}
