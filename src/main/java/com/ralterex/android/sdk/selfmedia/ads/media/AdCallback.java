/*
 * Callback interface a host app implements to follow one rewarded-video ad: each method marks one
 * stage, reward details arrive as three strings in onReward, and failures arrive as a message in
 * onError.
 */
package com.ralterex.android.sdk.selfmedia.ads.media;

/**
 * What a host app hears from its MediaAD.
 */
public interface AdCallback {

    /** The request was filled; the request body that was sent. */
    void onEvent(String request);

    /** An ad was found and its video is downloading. */
    void onShow();

    /** The video is downloaded: showVideo can play it. */
    void onReady();

    /** The video started playing. */
    void onImpression();

    /** A link in the landing page was clicked. */
    void onClose();

    /** The landing page was closed. */
    void onPageClosed(String msg);

    void onReward(String orderId, String rewardCt, String rewardName);

    void onError(String msg);
}
