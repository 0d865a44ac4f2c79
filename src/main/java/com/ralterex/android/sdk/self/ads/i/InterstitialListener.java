/*
 * Callbacks for an interstitial's request, a failed request, readiness to show, display, a failed
 * display, a click and dismissal.
 */
package com.ralterex.android.sdk.self.ads.i;

/**
 * What a host app hears from its IntersititialAD.
 */
public interface InterstitialListener {

	void onRequest();

	void onRequestFailed(String errorMessage);

	void onPrepared();

	void onShow();

	void onShowFailed();

	void onClick();

	void onDismiss();
}
