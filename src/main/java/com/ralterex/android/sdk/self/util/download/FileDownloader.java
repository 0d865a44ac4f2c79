/*
 * Runs each download on its own new thread. The stream from the address is read whole into memory
 * and written to the path, then the listener is called once on the main thread with success or
 * failure, the id and the path. Ids come from one process-wide counter starting at 1, so they
 * differ across instances.
 */
package com.ralterex.android.sdk.self.util.download;

import android.os.Handler;
import android.os.Looper;

import com.ralterex.android.sdk.self.ads.i.AdContentLoader;
import com.ralterex.android.sdk.self.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a file on a worker thread and tells its listener on the main thread.
 */
public class FileDownloader {

	public interface DownloadListener {
		void onDownloadComplete(boolean success, int id, String filePath);
	}

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private final DownloadListener listener;

	public FileDownloader(DownloadListener listener) {
		this.listener = listener;
	}

	/** Starts the download of url into path and returns its id. */
	public int download(final String url, final String path) {
		final int id = NEXT_ID.getAndIncrement();
		// Bound to the main looper, so download may be called from any thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					File file = new File(path);
					// A path with no parent directory makes getParentFile null; the resulting
					// exception is caught below and reported as a failure.
					file.getParentFile().mkdirs();
					InputStream in = new URL(url).openStream();
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(AdContentLoader.readAllBytes(in));
					} finally {
						in.close();
						out.close();
					}
					success = true;
				} catch (Exception e) {
					DebugLog.error("FileDownloader", "download of " + url + " failed", e);
				}
				final boolean done = success;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onDownloadComplete(done, id, path);
					}
				});
			}
		}).start();
		return id;
	}
}
