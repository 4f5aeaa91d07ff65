/*
 * Stand-in for the YouTube Android Player library's base activity, which no registry serves: a
 * plain Activity that hosts YouTubePlayerView.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
