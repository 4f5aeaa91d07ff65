/*
 * Stand-in for the YouTube Android Player library's view, which no registry serves. Its player
 * reads a cued video's length from YouTube's video information, then plays by the clock: the
 * position advances while playing, the listeners hear what a player reports (loading, loaded,
 * started, playing, paused, seek, ended), and playback ends at the video's length. No picture is
 * drawn.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class YouTubePlayerView extends FrameLayout {

	static final String VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Hands a player to the listener once the view is on screen in a focused window, as the
	 * library does when its service has connected.
	 */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		final Player player = new Player();
		player.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The library connects to the YouTube service and can report
				// onInitializationFailure. This stub ignores the developer key, never fails, and
				// retries every 100 ms until the window has focus.
				if (hasWindowFocus())
					listener.onInitializationSuccess(player, player, false);
				else
					player.mHandler.postDelayed(this, 100);
			}
		});
	}

	private static class Player implements YouTubePlayer, YouTubePlayer.Provider {
		final Handler mHandler = new Handler(Looper.getMainLooper());
		private PlayerStateChangeListener mStateListener;
		private PlaybackEventListener mPlaybackListener;
		private String mVideoId;
		private int mDuration = 0;
		private boolean mLoaded;
		private boolean mPlayWhenLoaded;
		private boolean mStarted;
		private boolean mPlaying;
		private int mPosition;
		private long mPlayingSince;

		private final Runnable mEnd = new Runnable() {
			@Override
			public void run() {
				mPosition = mDuration;
				mPlaying = false;
				if (mPlaybackListener != null)
					mPlaybackListener.onStopped();
				if (mStateListener != null)
					mStateListener.onVideoEnded();
			}
		};

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			mStateListener = listener;
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			mPlaybackListener = listener;
		}

		/**
		 * The library switches the player to full screen; this stub's empty body does nothing.
		 */
		@Override
		public void setFullscreen(boolean fullscreen) {
		}

		@Override
		public void cueVideo(final String videoId) {
			mVideoId = videoId;
			mLoaded = false;
			mStarted = false;
			mPosition = 0;
			if (mStateListener != null)
				mStateListener.onLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final int length = readLengthSeconds(videoId);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!videoId.equals(mVideoId))
								return;
							if (length <= 0) {
								if (mStateListener != null)
									mStateListener.onError(length < 0 ? ErrorReason.NETWORK_ERROR : ErrorReason.NOT_PLAYABLE);
								return;
							}
							mDuration = length * 1000;
							mLoaded = true;
							if (mStateListener != null)
								mStateListener.onLoaded(videoId);
							if (mPlayWhenLoaded)
								play();
						}
					});
				}
			}).start();
		}

		/** The video's length in seconds; 0 when YouTube refuses it, -1 when it can't be reached. */
		private static int readLengthSeconds(String videoId) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(VIDEO_INFO_URL + videoId).openConnection();
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				in.close();
				for (String pair : out.toString("UTF-8").split("&")) {
					if (pair.startsWith("length_seconds="))
						return Integer.parseInt(URLDecoder.decode(pair.substring(15), "UTF-8"));
				}
				return 0;
			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		public void play() {
			if (!mLoaded) {
				mPlayWhenLoaded = true;
				return;
			}
			mPlayWhenLoaded = false;
			if (mPlaying)
				return;
			if (mPosition >= mDuration)
				mPosition = 0;
			mPlaying = true;
			mPlayingSince = SystemClock.uptimeMillis();
			mHandler.postDelayed(mEnd, mDuration - mPosition);
			if (!mStarted) {
				mStarted = true;
				if (mStateListener != null)
					mStateListener.onVideoStarted();
			}
			if (mPlaybackListener != null)
				mPlaybackListener.onPlaying();
		}

		@Override
		public void pause() {
			mPlayWhenLoaded = false;
			if (!mPlaying)
				return;
			mPosition = getCurrentTimeMillis();
			mPlaying = false;
			mHandler.removeCallbacks(mEnd);
			if (mPlaybackListener != null)
				mPlaybackListener.onPaused();
		}

		@Override
		public boolean isPlaying() {
			return mPlaying;
		}

		@Override
		public void seekToMillis(int milliSeconds) {
			mPosition = Math.max(0, Math.min(milliSeconds, mDuration));
			if (mPlaying) {
				mPlayingSince = SystemClock.uptimeMillis();
				mHandler.removeCallbacks(mEnd);
				mHandler.postDelayed(mEnd, mDuration - mPosition);
			}
			if (mPlaybackListener != null)
				mPlaybackListener.onSeekTo(mPosition);
		}

		@Override
		public int getCurrentTimeMillis() {
			if (!mPlaying)
				return mPosition;
			return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mPlayingSince);
		}

		@Override
		public int getDurationMillis() {
			return mDuration;
		}
	}
}
