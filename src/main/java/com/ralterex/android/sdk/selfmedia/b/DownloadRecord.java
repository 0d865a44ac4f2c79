/*
 * Plain holder for one row of RecordDatabase's download table, with its fields in the table's
 * column order. RecordDatabase builds it from a cursor and writes it back through toValues.
 * AdActionHandler finds it by download id when the download ends and uses its ids, back data and
 * report parameters for the completion event.
 */
package com.ralterex.android.sdk.selfmedia.b;

/**
 * An advertised app that the SDK is downloading, kept until the app is installed and activated.
 */
public class DownloadRecord {

    /**
     * Row id assigned by the database on insert; update matches the row by it.
     */
    private long id;
    /**
     * The value onDownloadComplete matches against, and the same value it parses as the
     * DownloadManager id.
     */
    private long downloadId;
    private String packageName;
    private String savePath;
    private String appKey;
    private String uuid;
    private String requestId;
    private String adId;
    private String slotId;
    private String initBackData;
    private String requestBackData;
    private String[] submitTarget;
    private String submitData;

    public DownloadRecord(long id, long downloadId, String packageName, String savePath,
                          String appKey, String uuid, String requestId, String adId,
                          String slotId, String initBackData, String requestBackData,
                          String[] submitTarget, String submitData) {
        this.id = id;
        this.downloadId = downloadId;
        this.packageName = packageName;
        this.savePath = savePath;
        this.appKey = appKey;
        this.uuid = uuid;
        this.requestId = requestId;
        this.adId = adId;
        this.slotId = slotId;
        this.initBackData = initBackData;
        this.requestBackData = requestBackData;
        this.submitTarget = submitTarget;
        this.submitData = submitData;
    }

    public long getId() {
        return id;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * The only setter: the save path can change after the record exists, while every other value
     * stays as constructed; RecordDatabase.update writes the change to the row.
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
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

    public String getSlotId() {
        return slotId;
    }

    public String getInitBackData() {
        return initBackData;
    }

    public String getRequestBackData() {
        return requestBackData;
    }

    /** The addresses to ping when the app is activated. */
    public String[] getSubmitTarget() {
        return submitTarget;
    }

    /** The ad's report parameters. */
    public String getSubmitData() {
        return submitData;
    }
}
