/*
 * Reads each value from the wrapped bid on every call with opt lookups, so a missing key gives 0
 * for numbers and "" for most strings instead of throwing. The html, landing and video addresses
 * give null when absent. Setters write into the same bid, so later getters, and any other holder
 * of that object, see the new values. Address lists are read through urls, which accepts an array
 * or its JSON text and never returns null.
 */
package com.ralterex.android.sdk.self.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * One banner, interstitial or splash ad: the bid object of the server's reply, read in place.
 * The click bridge of the page overwrites some of its values.
 */
public class AdData {

	private final JSONObject bid;

	public AdData(JSONObject bid) {
		this.bid = bid;
	}

	private void put(String key, Object value) {
		try {
			// JSONObject.put throws only on a bad key or a non-finite number; the checked
			// exception becomes an unchecked one, so the setters declare nothing.
			bid.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A list of addresses, kept as a JSON array or as its text; empty when there is none. */
	private String[] urls(String key) {
		Object value = bid.opt(key);
		// Text is parsed as an array, e.g. "[\"a\",\"b\"]" gives {"a","b"}; text that is not an
		// array, or a value of any other type, gives an empty result.
		if (value instanceof String) {
			try {
				value = new JSONArray((String) value);
			} catch (JSONException e) {
				value = null;
			}
		}
		JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			// Elements that are not strings come back as their text.
			result[i] = array.optString(i);
		}
		return result;
	}

	private void putUrls(String key, String[] urls) {
		// A null list removes the key, because JSONObject.put with a null value removes it; urls
		// then returns an empty array.
		put(key, urls == null ? null : new JSONArray(Arrays.asList(urls)));
	}

	public String getAdId() {
		return bid.optString("adId");
	}

	public String getCreativeId() {
		return bid.optString("creativeId");
	}

	public String getRequestBackData() {
		return bid.optString("requestBackData");
	}

	public String getOriginRequest() {
		return bid.optString("originRequest");
	}

	public String getOriginResponse() {
		return bid.optString("originResponse");
	}

	public String getReportParams() {
		return bid.optString("reportParams");
	}

	public String getHtml() {
		// Unlike most getters this gives null, not "", when the key is absent.
		return bid.optString("html", null);
	}

	public int getWidth() {
		return bid.optInt("width");
	}

	public int getHeight() {
		return bid.optInt("height");
	}

	/** 5: the html is an address to load; 8: the page calls back itself when shown. */
	public int getDisplayType() {
		return bid.optInt("displayType");
	}

	/** 0: every navigation of the page is a click; else only links with the click flag. */
	public int getUrlMode() {
		return bid.optInt("urlMode");
	}

	/** 1 download, 2 in-app browser, 3 system browser. */
	public int getClickType() {
		return bid.optInt("clickType");
	}

	public void setClickType(int clickType) {
		put("clickType", clickType);
	}

	public String getLandingUrl() {
		return bid.optString("landingUrl", null);
	}

	public void setLandingUrl(String landingUrl) {
		put("landingUrl", landingUrl);
	}

	public String[] getShowUrls() {
		return urls("showUrls");
	}

	public void setShowUrls(String[] showUrls) {
		putUrls("showUrls", showUrls);
	}

	public String[] getClickUrls() {
		return urls("clickUrls");
	}

	public void setClickUrls(String[] clickUrls) {
		putUrls("clickUrls", clickUrls);
	}

	public String getPackageName() {
		return bid.optString("packageName");
	}

	public void setPackageName(String packageName) {
		put("packageName", packageName);
	}

	public void setAppName(String appName) {
		put("appName", appName);
	}

	public void setAppVersion(int appVersion) {
		put("appVersion", appVersion);
	}

	/** The setters below take the addresses as the text of a JSON array. */
	public String[] getActivatedUrls() {
		return urls("activatedUrls");
	}

	public void setActivatedUrls(String activatedUrls) {
		// Stored as text, which urls parses on the next read; text that is not an array reads back
		// as empty.
		put("activatedUrls", activatedUrls);
	}

	public String[] getDownloadCancelUrls() {
		return urls("downloadCancelUrls");
	}

	public void setDownloadCancelUrls(String downloadCancelUrls) {
		put("downloadCancelUrls", downloadCancelUrls);
	}

	public void setDownloadedUrls(String downloadedUrls) {
		put("downloadedUrls", downloadedUrls);
	}

	public void setClickDownloadUrls(String clickDownloadUrls) {
		put("clickDownloadUrls", clickDownloadUrls);
	}

	/** 1: load the creative while preparing; 0: load it when shown. */
	public int getPreloadMode() {
		return bid.optInt("preloadMode");
	}

	public void setPreloadMode(int preloadMode) {
		put("preloadMode", preloadMode);
	}

	public String getVideoUrl() {
		return bid.optString("videoUrl", null);
	}

	public int getCloseButtonWidth() {
		return bid.optInt("closeButtonWidth");
	}

	public int getCloseButtonHeight() {
		return bid.optInt("closeButtonHeight");
	}

	/** 1 top left, 2 top right, 3 bottom right, 4 bottom left. */
	public int getCloseButtonPosition() {
		return bid.optInt("closeButtonPosition");
	}

	public int getCloseAreaWidth() {
		return bid.optInt("closeAreaWidth");
	}

	public int getCloseAreaHeight() {
		return bid.optInt("closeAreaHeight");
	}

	public CloseConfig getCloseConfig() {
		JSONObject config = bid.optJSONObject("closeConfig");
		// Null when the bid has no closeConfig object; closable defaults to 1 when that object
		// lacks it.
		return config == null ? null : new CloseConfig(config.optInt("closable", 1));
	}

	public DisplayConfig getDisplayConfig() {
		JSONObject config = bid.optJSONObject("displayConfig");
		// Never null: a missing displayConfig or interval gives 0.
		return new DisplayConfig(config == null ? 0 : config.optInt("interval"));
	}

	public static final class CloseConfig {
		private final int closable;

		CloseConfig(int closable) {
			this.closable = closable;
		}

		/** 0 hides the close area. */
		public int getClosable() {
			return closable;
		}
	}

	public static final class DisplayConfig {
		private final int interval;

		DisplayConfig(int interval) {
			this.interval = interval;
		}

		/** Seconds to the next banner; rotation runs for 1 to 998. */
		public int getInterval() {
			return interval;
		}
	}
}
