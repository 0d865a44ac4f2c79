/*
 * Wraps the bid JSONObject: each getter reads its key on demand, and the two setters write
 * videoPath and videoDuration back into that same object. Missing string keys read as "" and
 * missing numbers as 0. getVideoPath is the exception, returning null until a path is set, and the
 * tracker getters return an empty array rather than null.
 */
package com.ralterex.android.sdk.selfmedia.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rewarded-video ad: the bid object of the server's reply, read in place, plus where its
 * video was saved and how long it plays.
 */
public class AdResponse {

    private final JSONObject bid;

    public AdResponse(JSONObject bid) {
        this.bid = bid;
    }

    /**
     * Example: a "displayTrackers" value of ["u1","u2"] gives {"u1","u2"}; a missing or non-array
     * value gives a zero-length array, and non-string elements are turned into their string form.
     */
    private String[] trackers(String key) {
        JSONArray array = bid.optJSONArray(key);
        String[] result = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    public String getAdId() {
        return bid.optString("adId");
    }

    public String getAdSource() {
        return bid.optString("adSource");
    }

    public String getAdLocationId() {
        return bid.optString("adLocationId");
    }

    public String getCreativeId() {
        return bid.optString("creativeId");
    }

    public String getSspId() {
        return bid.optString("sspId");
    }

    public String getRequestBackData() {
        return bid.optString("requestBackData");
    }

    public String getExtraInfo() {
        return bid.optString("extraInfo");
    }

    public String getReportFlag() {
        return bid.optString("reportFlag");
    }

    /** The landing page shown under the player. */
    public String getHtml() {
        return bid.optString("html");
    }

    public String getVideoUrl() {
        return bid.optString("videoUrl");
    }

    /** 1 download, 2 in-app browser, 3 system browser. */
    public int getClickAction() {
        // 0 when the key is absent, which matches none of the listed actions.
        return bid.optInt("clickAction");
    }

    public String getClickUrl() {
        return bid.optString("clickUrl");
    }

    public String getPackageName() {
        return bid.optString("packageName");
    }

    public String[] getDisplayTrackers() {
        return trackers("displayTrackers");
    }

    public String[] getCompleteTrackers() {
        return trackers("completeTrackers");
    }

    public String[] getFinishTrackers() {
        return trackers("finishTrackers");
    }

    public String[] getClickTrackers() {
        return trackers("clickTrackers");
    }

    public String[] getPageCloseTrackers() {
        return trackers("pageCloseTrackers");
    }

    public String[] getReplayTrackers() {
        return trackers("replayTrackers");
    }

    /** Seconds. */
    public int getVideoDuration() {
        return bid.optInt("videoDuration");
    }

    public void setVideoDuration(int videoDuration) {
        put("videoDuration", videoDuration);
    }

    public String getVideoPath() {
        // The null fallback tells a video with no saved path apart from one whose path is empty.
        return bid.optString("videoPath", null);
    }

    public void setVideoPath(String videoPath) {
        // Passing null removes the key, so getVideoPath returns null again.
        put("videoPath", videoPath);
    }

    private void put(String key, Object value) {
        try {
            bid.put(key, value);
        } catch (JSONException e) {
            // JSONException is turned into an unchecked exception so the setters need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }
}
