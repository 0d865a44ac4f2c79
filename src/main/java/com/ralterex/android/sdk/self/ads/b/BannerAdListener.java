/*
 * Callbacks for a banner's request, a failed request, its display, a failed display and a click.
 */
package com.ralterex.android.sdk.self.ads.b;

/**
 * What a host app hears from its BannerAD.
 */
public interface BannerAdListener {

	void onAdRequest();

	void onAdRequestFailed(String errorMessage);

	void onAdShow();

	void onAdShowFailed();

	void onAdClick();
}
