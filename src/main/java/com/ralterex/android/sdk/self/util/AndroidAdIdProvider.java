/*
 * Reads Settings.Secure.ANDROID_ID through the context's content resolver on each call; nothing is
 * cached, and no advertising id service is asked.
 */
package com.ralterex.android.sdk.self.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's Android id, sent with interstitial requests as its advertising id.
 */
public final class AndroidAdIdProvider {

	private AndroidAdIdProvider() {
	}

	public static String getAdvertisingId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
