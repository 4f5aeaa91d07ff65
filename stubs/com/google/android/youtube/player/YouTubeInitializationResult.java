/*
 * Stand-in for the YouTube Android Player library's initialization result.
 */
package com.google.android.youtube.player;

/**
 * Only three of the library's results.
 */
public enum YouTubeInitializationResult {
	SUCCESS,
	NETWORK_ERROR,
	INTERNAL_ERROR
}
