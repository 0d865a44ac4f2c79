/*
 * Static helpers shared across ad formats. Requests are assembled from device, app and impression
 * parts, and replies are reduced to their first bid and wrapped as AdData or AdResponse. Events go
 * out in one of two ways: as an AdReport posted straight to the event address, or as an
 * AdEventEntity handed to the ADEventReport service, which also receives third-party addresses to
 * hit. App downloads are queued with DownloadManager and recorded in RecordDatabase together with
 * keys read from SdkPreferences.
 */
package com.ralterex.android.sdk.self.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralterex.android.sdk.self.config.AppConfig;
import com.ralterex.android.sdk.self.entity.AdData;
import com.ralterex.android.sdk.self.entity.AdReport;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.net.AdRequest;
import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.self.util.prefs.SdkPreferences;
import com.ralterex.android.sdk.selfmedia.b.AdEventEntity;
import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;
import com.ralterex.android.sdk.selfmedia.d.a.RecordDatabase;
import com.ralterex.android.sdk.selfmedia.model.AdResponse;
import com.ralterex.android.sdk.selfmedia.module.service.ADEventReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * What the ad formats share: the request parts, the reply parsing, the ad's views, and the
 * reports and downloads that follow.
 */
public final class EventSubmitter {

	private static final String TAG = "EventSubmitter";

	private EventSubmitter() {
	}

	/** The device part of an ad request; it also stores the screen size and the uuid. */
	public static JSONObject buildDeviceInfo(Context context, boolean limitTracking)
			throws JSONException {
		// Stores the current screen size on every call, overwriting earlier values.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		SdkPreferences.putInt(context, "screenWidth", dm.widthPixels);
		SdkPreferences.putInt(context, "screenHeight", dm.heightPixels);
		String uuid = SdkPreferences.getString(context, "uuid");
		// Runs only when no uuid is stored yet: the new one goes under both uuid and media_uuid,
		// and later calls reuse the stored uuid.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SdkPreferences.putString(context, "uuid", uuid);
			SdkPreferences.putString(context, "media_uuid", uuid);
		}
		// lmt is 1 when limitTracking is set, else 0; w and h are in pixels and density is the
		// display's scale factor.
		return new JSONObject().put("uuid", uuid).put("os", "android")
				.put("osv", Build.VERSION.RELEASE).put("make", Build.MANUFACTURER)
				.put("model", Build.MODEL).put("w", dm.widthPixels).put("h", dm.heightPixels)
				.put("density", dm.density).put("lmt", limitTracking ? 1 : 0);
	}

	/** The app part of an ad request: the app key names the host's ad inventory. */
	public static JSONObject buildAppInfo(Context context, String appKey) throws JSONException {
		return new JSONObject().put("appKey", appKey).put("bundle", context.getPackageName());
	}

	/** An impression of no fixed size: the ad brings its own. */
	public static JSONObject buildImpInfo() throws JSONException {
		return new JSONObject().put("id", "1");
	}

	/**
	 * The same impression with w and h added, e.g. buildImpInfo(320, 50) gives
	 * {"id":"1","w":320,"h":50}.
	 */
	public static JSONObject buildImpInfo(int width, int height) throws JSONException {
		return buildImpInfo().put("w", width).put("h", height);
	}

	/**
	 * Follows seatbid[0].bid[0] with opt lookups that never throw; a missing or empty level at any
	 * step yields null, e.g. {"seatbid":[]} or {"seatbid":[{}]}.
	 */
	private static JSONObject firstBid(JSONObject reply) {
		JSONArray seatbid = reply.optJSONArray("seatbid");
		JSONObject seat = seatbid == null ? null : seatbid.optJSONObject(0);
		JSONArray bids = seat == null ? null : seat.optJSONArray("bid");
		return bids == null ? null : bids.optJSONObject(0);
	}

	/** The banner, interstitial or splash ad in the server's reply, or null when it has none. */
	public static AdData parseAdData(Context context, JSONObject reply) {
		JSONObject bid = firstBid(reply);
		// The bid object itself is wrapped, not copied, so AdData setters write into this reply.
		return bid == null ? null : new AdData(bid);
	}

	/** The rewarded video in the server's reply, or null when it has none. */
	public static AdResponse parseResponse(JSONObject reply) {
		JSONObject bid = firstBid(reply);
		return bid == null ? null : new AdResponse(bid);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static WebView createWebView(Activity activity) {
		// A ClickTrackingView, so the position of the last touch can be read for reports.
		WebView webView = new ClickTrackingView(activity);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load fetch from the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		return webView;
	}

	/** A dialog over the whole app, with no title, that lets the app show through. */
	public static Dialog createDialog(Activity activity) {
		return new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public static boolean isFullScreen(Activity activity) {
		// True only when the FLAG_FULLSCREEN bit is set in the window's flag word.
		return (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public static int dipToPx(Context context, int dip) {
		// Adding 0.5 before the cast rounds positive values to nearest: 50 dp at density 2.625 is
		// 131.25, plus 0.5 gives 131.75, cast to 131.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pxToDp(Context context, int px) {
		// The inverse with the same rounding: 131 px at density 2.625 is 49.9, plus 0.5 gives
		// 50.4, cast to 50.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A file name for an address: the hex MD5 of it. */
	public static String toFileKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(url.getBytes(StandardCharsets.UTF_8));
			// Sign 1 reads the 16 digest bytes as a positive number, and %032x pads leading zeros,
			// so the key is always 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Posts the report to the event server with the ad's report parameters. */
	public static void submit(Context context, String[] urls, String params, AdReport report) {
		// The callback only logs, treating a null response as a failure, so a failed post is not
		// retried here.
		AdRequest request = new AdRequest(AppConfig.ConfigProvider.getEventReportUrl(), context);
		request.setBody(report.toJson());
		request.addParam("reportParams", params);
		request.send(new AdRequestCallback() {
			@Override
			public void onResponse(String response, String requestData) {
				DebugLog.debug(TAG, response == null ? "report failed: " + requestData : "reported: " + requestData);
			}
		});
		// Pings are started without regard to the post's outcome.
		pingUrls(context, urls);
	}

	/** Posts the report alone. */
	public static void reportEvent(Context context, AdReport report) {
		// With null urls pingUrls does nothing, and the null params value is passed to addParam as
		// it is.
		submit(context, null, null, report);
	}

	/** Has ADEventReport hit the third-party addresses. */
	public static void pingUrls(Context context, String[] urls) {
		// A null or empty list starts no service.
		if (urls != null && urls.length > 0) {
			Intent intent = new Intent(context, ADEventReport.class);
			intent.putExtra("urls", urls);
			context.startService(intent);
		}
	}

	/**
	 * Hands the event to ADEventReport with the third-party addresses of its type; addresses of
	 * types that the entity has no slot for are hit through pingUrls. The service posts the
	 * entity's own fields, so params are not sent.
	 */
	public static void submit(Context context, String[] urls, String params, AdEventEntity entity) {
		// Types 0, 1, 4 and 5 fill the play, complete, show and click slots; e.g. a type 5 event
		// with two click addresses carries both to the service. Any other type pings its addresses
		// through a separate service start, so two intents go out.
		switch (entity.getType()) {
			case 0:
				entity.setPlayUrls(urls);
				break;
			case 1:
				entity.setCompleteUrls(urls);
				break;
			case 4:
				entity.setShowUrls(urls);
				break;
			case 5:
				entity.setClickUrls(urls);
				break;
			default:
				pingUrls(context, urls);
				break;
		}
		Intent intent = new Intent(context, ADEventReport.class);
		intent.putExtra("entity", entity);
		context.startService(intent);
	}

	/** Downloads the advertised app and records it, so its install can be followed. */
	public static void startDownload(Activity activity, AdData ad, boolean wifiOnly) {
		// Uses the landing address as the file source and the preference keys appkey, uuid and
		// initBackData; the slot id is empty, and the ad's activated addresses and report params
		// go into the record.
		download(activity, ad.getLandingUrl(), ad.getPackageName(), wifiOnly,
				SdkPreferences.getString(activity, "appkey"),
				SdkPreferences.getString(activity, "uuid"), ad.getAdId(), ad.getCreativeId(), "",
				SdkPreferences.getString(activity, "initBackData"), ad.getRequestBackData(),
				ad.getActivatedUrls(), ad.getReportParams());
	}

	public static void startDownload(Activity activity, AdResponse ad, boolean wifiOnly) {
		// The video variant takes the click address and the media_ prefixed keys. It passes the ad
		// source where the other passes the creative id and the ad location as slot id, and it
		// stores no activated addresses.
		download(activity, ad.getClickUrl(), ad.getPackageName(), wifiOnly,
				SdkPreferences.getString(activity, "media_appKey"),
				SdkPreferences.getString(activity, "media_uuid"), ad.getAdId(), ad.getAdSource(),
				ad.getAdLocationId(), SdkPreferences.getString(activity, "media_initBackData"),
				ad.getRequestBackData(), null, ad.getReportFlag());
	}

	private static void download(Activity activity, String url, String packageName,
			boolean wifiOnly, String appKey, String uuid, String requestId, String adId,
			String slotId, String initBackData, String requestBackData, String[] activatedUrls,
			String params) {
		// The file is named after the package, e.g. com.example.app gives com.example.app.apk; the
		// same name rebuilds the save path below, so the record points at the queued file.
		String fileName = packageName + ".apk";
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(
				DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Without wifiOnly no restriction is set, so DownloadManager's default of any network
		// applies.
		if (wifiOnly) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		DownloadManager manager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// enqueue only queues the download and returns its id, which the record stores together
		// with the package, path and report data.
		long downloadId = manager.enqueue(request);
		String savePath = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), fileName).getAbsolutePath();
		RecordDatabase.getInstance(activity).insert(new DownloadRecord(0, downloadId,
				packageName, savePath, appKey, uuid, requestId, adId, slotId, initBackData,
				requestBackData, activatedUrls, params));
		DebugLog.info(TAG, "download " + downloadId + " of " + url + " into " + savePath);
	}
}
