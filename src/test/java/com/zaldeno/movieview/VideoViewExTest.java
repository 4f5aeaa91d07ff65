/*
 * Robolectric tests on a 1920 by 1080 dp landscape mdpi screen check the size VideoViewEx measures
 * itself to in each zoom mode, and how YoutubeCaption turns seconds text into milliseconds.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class VideoViewExTest {

	/**
	 * Measures with UNSPECIFIED specs, so the size comes only from the zoom mode, the video size
	 * and the screen; returns width, then height.
	 */
	private int[] measure(int mode, int videoWidth, int videoHeight) {
		VideoViewEx view = new VideoViewEx(RuntimeEnvironment.getApplication());
		view.setKeepAspectRatio(mode);
		view.setVideoSize(videoWidth, videoHeight);
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void measuresToTheZoomModeOnTheScreen() {
		// 4:3 on a screen 1080 high: 1080 × 4 / 3 = 1440 wide.
		assertEquals(1440, measure(VideoViewEx.ZOOM_4R3, 0, 0)[0]);
		assertEquals(1080, measure(VideoViewEx.ZOOM_4R3, 0, 0)[1]);
		assertEquals(1920, measure(VideoViewEx.ZOOM_16R9, 0, 0)[0]);
		assertEquals(1080, measure(VideoViewEx.ZOOM_16R9, 0, 0)[1]);
		assertEquals(540, measure(VideoViewEx.ZOOM_32R9, 0, 0)[1]);
		assertEquals(1080, measure(VideoViewEx.ZOOM_FULL_SCREEN_SCREEN_RATIO, 640, 480)[1]);
		assertEquals(1920, measure(VideoViewEx.ZOOM_FULL_SCREEN_SCREEN_RATIO, 640, 480)[0]);
		int[] video = measure(VideoViewEx.ZOOM_FULL_SCREEN_VIDEO_RATIO, 640, 480);
		assertEquals(1440, video[0]);
		assertEquals(1080, video[1]);
		// 3200:900 is wider than the screen's 16:9, so the width fills 1920 and the height is 1920
		// × 900 / 3200 = 540.
		int[] wide = measure(VideoViewEx.ZOOM_FULL_SCREEN_VIDEO_RATIO, 3200, 900);
		assertEquals(1920, wide[0]);
		assertEquals(540, wide[1]);
	}

	@Test
	public void timedTextSecondsBecomeMilliseconds() {
		// 12.3456 s is 12345.6 ms, which is expected to be cut to 12345; text that is not a number
		// gives 0.
		assertEquals(12345, YoutubeCaption.timeToMs("12.3456"));
		assertEquals(0, YoutubeCaption.timeToMs("abc"));
	}
}
