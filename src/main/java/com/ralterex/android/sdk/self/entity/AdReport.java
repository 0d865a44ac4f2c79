/*
 * Builds the event's JSON once in the constructor, with every field under its own key. toJson
 * hands out that same object, not a copy, so changes to it change the report.
 */
package com.ralterex.android.sdk.self.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One ad event (show, click, failure, show chance) as it is posted to the event server.
 */
public class AdReport {

	private final JSONObject json = new JSONObject();

	public AdReport(String appKey, String uuid, String adId, String creativeId, int type,
			int screenStatus, int dispTime, int dispStatus, String requestBackData,
			String originRequest, String originResponse, Map<String, String> clickInfo,
			long clickTime, long loadTime, int failed, int failCode) {
		try {
			// A null clickInfo puts null, which removes the key, so that report has no clickInfo;
			// a map is copied into a new JSONObject.
			json.put("appKey", appKey).put("uuid", uuid).put("adId", adId)
					.put("creativeId", creativeId).put("type", type)
					.put("screenStatus", screenStatus).put("dispTime", dispTime)
					.put("dispStatus", dispStatus).put("requestBackData", requestBackData)
					.put("originRequest", originRequest).put("originResponse", originResponse)
					.put("clickInfo", clickInfo == null ? null : new JSONObject(clickInfo))
					.put("clickTime", clickTime).put("loadTime", loadTime)
					.put("failed", failed).put("failCode", failCode);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public JSONObject toJson() {
		return json;
	}
}
