/*
 * Stand-in for the YouTube Android Player library's player interface, with only what YoutubeView
 * calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	interface Provider {
	}

	/**
	 * The library's ErrorReason has more constants, such as EMBEDDING_DISABLED; this stub keeps
	 * four.
	 */
	enum ErrorReason {
		NETWORK_ERROR,
		NOT_PLAYABLE,
		UNEXPECTED_SERVICE_DISCONNECTION,
		UNKNOWN
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setFullscreen(boolean fullscreen);

	void cueVideo(String videoId);

	void play();

	void pause();

	boolean isPlaying();

	void seekToMillis(int milliSeconds);

	int getCurrentTimeMillis();

	int getDurationMillis();
}
