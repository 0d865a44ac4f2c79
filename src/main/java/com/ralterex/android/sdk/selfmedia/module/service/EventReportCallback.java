/*
 * Takes the event server's reply for one reported event and turns any reward in it into a
 * broadcast. A data object whose orderId, rewardCt and rewardName strings are all present is sent
 * as an intent limited to the service's own package. Missing or empty data, or any JSON error,
 * ends with a log line and no broadcast.
 */
package com.ralterex.android.sdk.selfmedia.module.service;

import android.content.Intent;

import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.self.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上报回调
 */
final class EventReportCallback
        implements AdRequestCallback {

    /**
     * The service serves only as a Context for the package name and sendBroadcast; eventName only
     * labels log lines.
     */
    private ADEventReport report;
    private String eventName;

    EventReportCallback(ADEventReport report, String eventName) {
        this.report = report;
        this.eventName = eventName;
    }

    @Override
    public final void onResponse(String json, String requestData) {
        // A null reply counts as failure.
        if(json == null){
            DebugLog.log("ADEventReport","事件["+eventName+"]上报失败");
        }else{
            DebugLog.log("ADEventReport","事件["+eventName+"]上报成功,[json]="+json);
            String orderId, rewardCt, rewardName;
            try {
                JSONObject jsonObject = new JSONObject(json);
                try{
                    // getString works as a presence test here: a missing key throws into the
                    // catch, and an empty string or a JSON null, read as the text null, means no
                    // reward.
                    String data = jsonObject.getString("data");
                    if(data == null ||
                            "".equals(data) ||
                            "null".equals(data)){
                        DebugLog.log("ADEventReport","没有奖励");
                        return;
                    }
                }catch (Exception e){
                    DebugLog.error("ADEventReport","没有奖励", e);
                    return;
                }
                // If data is some value other than an object, getJSONObject throws and the outer
                // catch logs it.
                JSONObject content = jsonObject.getJSONObject("data");
                orderId = content.getString("orderId");
                rewardCt = content.getString("rewardCt");
                rewardName = content.getString("rewardName");
                Intent intent = new Intent();
                intent.putExtra("orderId", orderId);
                intent.putExtra("rewardCt", rewardCt);
                intent.putExtra("rewardName", rewardName);
                intent.setAction("com.zplay.android.action.REWARD");
                // setPackage keeps the broadcast inside the app that hosts the service.
                intent.setPackage(report.getPackageName());
                report.sendBroadcast(intent);
            } catch (JSONException e) {
                DebugLog.error("ADEventReport", "没有奖励", e);
            }
        }
    }
}
