/*
 * Builds a JSON body, either by addParam or by replacing it whole with setBody, and posts it from
 * a new thread with send. The reply is delivered to AdRequestCallback on the main thread, together
 * with the exact body text that was sent. Two unrelated static helpers sit alongside: a Wi-Fi
 * check and a Base64 encoder.
 */
package com.ralterex.android.sdk.self.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralterex.android.sdk.self.ads.i.AdContentLoader;
import com.ralterex.android.sdk.self.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A JSON POST to the ad or event server, sent off the main thread.
 */
public class AdRequest {

	private static final String TAG = "AdRequest";

	private final String url;
	/**
	 * Starts empty; setBody swaps in another object, and later addParam calls add to that one.
	 */
	private JSONObject body = new JSONObject();

	/** The context is the caller's; the request itself needs none. */
	public AdRequest(String url, Context context) {
		this.url = url;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	public void addParam(String key, Object value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
			// JSONObject.put rejects a null key or a non-finite number; this surfaces here as an
			// unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/** Posts the body; the callback gets the reply, or null on any failure, on the main thread. */
	public void send(final AdRequestCallback callback) {
		// The body becomes text on the calling thread, so later changes to it don't reach this
		// request, and this same text is what the callback receives.
		final String request = body.toString();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = null;
				try {
					reply = post(request);
				} catch (Exception e) {
					DebugLog.error(TAG, "request to " + url + " failed", e);
				}
				final String response = reply;
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(response, request);
					}
				});
			}
		}).start();
	}

	private String post(String request) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten seconds each to connect and to read; a timeout throws, is logged in send, and
			// the callback gets null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 gives null without the reply body being read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(AdContentLoader.readAllBytes(in), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String encodeBase64(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
