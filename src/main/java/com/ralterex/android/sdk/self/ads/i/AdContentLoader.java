/*
 * Static helpers for the interstitial: stream reading, loading creative text into a WebView, and a
 * download listener that hands a finished video file to the ad's video view. imgTag and imageUrl
 * are static slots set by IntersititialAD.loadCreative and read by its message handler, so they
 * hold the values of the last ad loaded.
 */
package com.ralterex.android.sdk.self.ads.i;

import android.webkit.WebView;

import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.download.FileDownloader;
import com.ralterex.android.sdk.self.entity.Failed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdContentLoader implements FileDownloader.DownloadListener {
	private IntersititialAD ad;
	public static String imgTag;
	public static String imageUrl;

	/**
	 * Reads 100 bytes at a time until read returns no more data; the stream is left open.
	 */
	public static byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[100];
		int len;
		while ((len = inputStream.read(buffer, 0, buffer.length)) > 0) {
			baos.write(buffer, 0, len);
		}
		return baos.toByteArray();
	}

	// 类型5为链接地址，其余为html内容
	public static void loadContent(String ht, int adDisplayMode, WebView wv) {
		if (adDisplayMode == 5) {
			wv.loadUrl(ht);
		} else {
			wv.loadDataWithBaseURL(null, ht, "text/html", "utf-8", null);
		}
	}

	AdContentLoader(IntersititialAD ad) {
		this.ad = ad;
	}

	/**
	 * A failed download reports a show failure; a finished file reaches the video view only if one
	 * exists and id matches the ad's latest downloadId, so an older download is ignored.
	 */
	@Override
	public void onDownloadComplete(boolean success, int id, String filePath) {
		if (!success) {
			ad.reportShowFailed(Failed.FAILED_VIDEODOWNLOAD_FAILED);
		} else {
			if (ad.videoView != null) {
				if (id == ad.downloadId) {
					DebugLog.debug(
							"IntersititialAD",
									"onDownloadComplate path = " + filePath);
									ad.videoView.setVideoSource(filePath);
				}
			}
		}
	}
}
