package com.ralterex.android.sdk.self.util.net;

/**
 * The answer to an AdRequest, on the main thread.
 */
public interface AdRequestCallback {

	/**
	 * @param response    the server's reply, null when the request failed
	 * @param requestData the body that was sent
	 */
	void onResponse(String response, String requestData);
}
