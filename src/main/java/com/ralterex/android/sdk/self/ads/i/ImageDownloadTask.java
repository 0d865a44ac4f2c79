/*
 * Reads the whole resource at url into memory and posts exactly one message to the handler
 * whatever happens.
 */
package com.ralterex.android.sdk.self.ads.i;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralterex.android.sdk.self.util.DebugLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the creative's image and hands its bytes (null on failure) to the handler as message
 * 65538, under "bytes".
 */
final class ImageDownloadTask implements Runnable {

	private final String url;
	private final Handler handler;

	ImageDownloadTask(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Stays null when opening or reading fails, which is how the receiver tells a failure
		// apart.
		byte[] bytes = null;
		try {
			InputStream in = new URL(url).openStream();
			try {
				bytes = AdContentLoader.readAllBytes(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			DebugLog.error("ImageDownloadTask", "image download failed: " + url, e);
		}
		Message msg = handler.obtainMessage(65538);
		Bundle data = new Bundle();
		data.putByteArray("bytes", bytes);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
