/*
 * Holds one event's keys, ids, four numeric type and status fields and echoed server data, all
 * final, plus four mutable tracker-address arrays. It implements Serializable so it can travel as
 * an Intent extra; every field is a String, an int or a String array, all of which serialize. The
 * arrays start null and change only through their setters.
 */
package com.ralterex.android.sdk.selfmedia.b;

import java.io.Serializable;

/**
 * One rewarded-video or download event, handed to ADEventReport in an Intent. The third-party
 * addresses of its type ride along.
 */
public class AdEventEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appKey;
    private final String uuid;
    private final String requestId;
    private final String adId;
    /**
     * type, screenStatus, dispTime and dispStatus are passed through unchanged; what each number
     * means is decided by the code that builds the entity.
     */
    private final int type;
    private final int screenStatus;
    private final int dispTime;
    private final int dispStatus;
    private final String initBackData;
    private final String requestBackData;
    /**
     * No constructor sets the tracker arrays, so they stay null until a setter runs, and readers
     * must handle null.
     */
    private String[] playUrls;
    private String[] completeUrls;
    private String[] showUrls;
    private String[] clickUrls;

    /**
     * Stores the keys, ids, the four numeric fields and both back-data strings as given; nothing
     * is checked, so nulls are kept.
     */
    public AdEventEntity(String appKey, String uuid, String requestId, String adId, String slotId,
                         int type, int screenStatus, int dispTime, int dispStatus,
                         String initBackData, String requestBackData, String creativeId,
                         String sspId, String clickInfo, String extraInfo) {
        this.appKey = appKey;
        this.uuid = uuid;
        this.requestId = requestId;
        this.adId = adId;
        this.type = type;
        this.screenStatus = screenStatus;
        this.dispTime = dispTime;
        this.dispStatus = dispStatus;
        this.initBackData = initBackData;
        this.requestBackData = requestBackData;
    }

    /** The show-chance form, shaped like an AdReport. */
    public AdEventEntity(String appKey, String uuid, String requestId, String slotId, int type,
                         int screenStatus, int dispTime, int dispStatus, String initBackData,
                         String requestBackData, String creativeId, String sspId,
                         String clickInfo, long clickTime, long loadTime, int failed, int failCode) {
        // Delegates with no ad id and no extra info, so getAdId returns null for events built this
        // way.
        this(appKey, uuid, requestId, null, slotId, type, screenStatus, dispTime, dispStatus,
                initBackData, requestBackData, creativeId, sspId, clickInfo, null);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAdId() {
        return adId;
    }

    public int getType() {
        return type;
    }

    public int getScreenStatus() {
        return screenStatus;
    }

    public int getDispTime() {
        return dispTime;
    }

    public int getDispStatus() {
        return dispStatus;
    }

    public String getInitBackData() {
        return initBackData;
    }

    public String getRequestBackData() {
        return requestBackData;
    }

    public String[] getPlayUrls() {
        return playUrls;
    }

    public void setPlayUrls(String[] playUrls) {
        // Keeps the caller's array itself, so later changes to that array show in this entity.
        this.playUrls = playUrls;
    }

    public String[] getCompleteUrls() {
        return completeUrls;
    }

    public void setCompleteUrls(String[] completeUrls) {
        this.completeUrls = completeUrls;
    }

    public String[] getShowUrls() {
        return showUrls;
    }

    public void setShowUrls(String[] showUrls) {
        this.showUrls = showUrls;
    }

    public String[] getClickUrls() {
        return clickUrls;
    }

    public void setClickUrls(String[] clickUrls) {
        this.clickUrls = clickUrls;
    }
}
