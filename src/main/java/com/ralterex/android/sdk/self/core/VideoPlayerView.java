/*
 * Wraps one MediaPlayer at a time behind a SurfaceView: setVideoSource replaces any earlier player
 * and prepares the new one asynchronously. Play, pause and stop reach the player only after
 * onPrepared has set videoReady. The surface callbacks attach or detach the display as the surface
 * comes and goes. Window focus changes are passed to the listener as they happen.
 */
package com.ralterex.android.sdk.self.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralterex.android.sdk.self.util.DebugLog;

/**
 * Plays a video file on a surface and tells its listener how it goes, window focus included.
 */
public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback {

	public interface VideoPlaybackListener {
		void onVideoPrepared(int width, int height, int duration);

		void onVideoGetFocus();

		void onVideoLoseFocus();

		void onVideoCompletion();
	}

	private final VideoPlaybackListener listener;
	private MediaPlayer player;
	private boolean videoReady;

	public VideoPlayerView(Context context, VideoPlaybackListener listener) {
		super(context);
		this.listener = listener;
		getHolder().addCallback(this);
	}

	/** Prepares the file; the listener hears onVideoPrepared when it can play. */
	public void setVideoSource(String path) {
		// Releasing first ensures an earlier player never outlives its replacement, and it clears
		// videoReady until the new one prepares.
		releaseVideo();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoReady = true;
				listener.onVideoPrepared(mp.getVideoWidth(), mp.getVideoHeight(), mp.getDuration());
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onVideoCompletion();
			}
		});
		try {
			player.setDataSource(path);
			// The display is attached now only if the surface already exists; otherwise
			// surfaceCreated attaches it later.
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
				player.setDisplay(getHolder());
			}
			player.prepareAsync();
		} catch (Exception e) {
			DebugLog.error("VideoPlayerView", "cannot play " + path, e);
		}
	}

	public boolean isVideoReady() {
		return videoReady;
	}

	public boolean isVideoPlaying() {
		return player != null && videoReady && player.isPlaying();
	}

	public void playVideo() {
		if (player != null && videoReady) {
			player.start();
		}
	}

	public void pauseVideo() {
		if (player != null && videoReady) {
			player.pause();
		}
	}

	public void stopVideo() {
		if (player != null && videoReady) {
			player.stop();
		}
	}

	public void releaseVideo() {
		// Cleared even when there is no player, so isVideoReady is false afterwards in every case.
		videoReady = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			listener.onVideoGetFocus();
		} else {
			listener.onVideoLoseFocus();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			// Detaching keeps the player from drawing into a surface that is gone.
			player.setDisplay(null);
		}
	}
}
