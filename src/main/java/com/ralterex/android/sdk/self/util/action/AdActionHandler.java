/*
 * Static helpers for what follows an ad click. They show a dialog that asks about a download and
 * reports the choice through ClickCallback, ping the cancel addresses, show a full-screen WebView
 * dialog for a landing or click address, and handle the end of a download. onDownloadComplete
 * links the stored record to the system: it finds the DownloadRecord stored under the download id,
 * submits an event built from its fields, and may then hand the file with that same id to the
 * package installer.
 */
package com.ralterex.android.sdk.self.util.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.self.entity.AdData;
import com.ralterex.android.sdk.selfmedia.b.AdEventEntity;
import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;
import com.ralterex.android.sdk.selfmedia.d.a.RecordDatabase;
import com.ralterex.android.sdk.selfmedia.model.AdResponse;

/**
 * What a click on an ad leads to: the download question, the in-app browser, and the download's
 * end.
 */
public final class AdActionHandler {

	public interface ClickCallback {
		void onResult(boolean isConfirm);
	}

	private AdActionHandler() {
	}

	/** Asks whether to download off Wi-Fi; the callback hears the answer. */
	public static void confirmDownload(Activity activity, final ClickCallback callback) {
		// Not cancelable, so Back and outside touches don't close it, and the answer comes only
		// from one of the two buttons.
		new AlertDialog.Builder(activity)
				.setMessage("当前不是WiFi网络，确定要下载吗？")
				.setCancelable(false)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(true);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(false);
					}
				})
				.show();
	}

	/** The user declined the download: the ad's download-cancel addresses get their hits. */
	public static void handleDownloadCancel(Activity activity, AdData ad) {
		EventSubmitter.pingUrls(activity, ad.getDownloadCancelUrls());
	}

	public static void openInAppBrowser(Activity activity, AdData ad,
			DialogInterface.OnDismissListener listener) {
		openInAppBrowser(activity, ad.getLandingUrl(), listener);
	}

	public static void openInAppBrowser(Activity activity, AdResponse ad,
			DialogInterface.OnDismissListener listener) {
		openInAppBrowser(activity, ad.getClickUrl(), listener);
	}

	/** A full-screen dialog browsing the address; Back closes it and the listener hears it. */
	private static void openInAppBrowser(Activity activity, String url,
			DialogInterface.OnDismissListener listener) {
		Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	/**
	 * Reports the recorded download as finished and, if asked, opens the installer on it. The
	 * installer reads the file at path through the download's content address, as apps may not
	 * hand out file addresses.
	 */
	public static void onDownloadComplete(Context context, String downloadId, String path,
			boolean install) {
		// The record is looked up by the download id as text; when none matches no event is sent,
		// but the installer step below still runs.
		DownloadRecord record = RecordDatabase.getInstance(context).findBy("downloadid", downloadId);
		if (record != null) {
			EventSubmitter.submit(context, null, record.getSubmitData(),
					new AdEventEntity(record.getAppKey(), record.getUuid(), record.getRequestId(),
							record.getAdId(), record.getSlotId(), 7, 1, 9999, 1,
							record.getInitBackData(), record.getRequestBackData(), null, null,
							"", ""));
		}
		if (install) {
			DownloadManager manager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The same id string is parsed as the DownloadManager id, so a non-numeric id throws
			// NumberFormatException here; the URI is the manager's content address for the
			// finished file.
			intent.setDataAndType(manager.getUriForDownloadedFile(Long.parseLong(downloadId)),
					"application/vnd.android.package-archive");
			// NEW_TASK because the context need not be an Activity; the read grant lets the
			// installer open the content address.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		}
	}

	/** The extension of the address's file, without the dot. */
	public static String getFileExtension(String url) {
		String path = Uri.parse(url).getPath();
		int dot = path == null ? -1 : path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1);
	}
}
