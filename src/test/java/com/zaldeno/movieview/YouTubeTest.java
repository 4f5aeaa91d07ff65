/*
 * Tests the YouTube path against the local replacement server that the rule starts:
 * DownloadUrlParser's stream list and refusals, YouTubeCaptionParser's language classes and
 * timing, and YoutubeView playing through the stub player. The view test drives the activity
 * lifecycle with Robolectric, waits in runUntil for background fetches, and advances the main
 * looper clock to move the player's position. It then checks that a second launch resumes from the
 * bookmark saved on destroy.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.YouTubeCaptionParser;
import com.zaldeno.movielist.Util;
import com.zaldeno.stubs.YouTubeServerRule;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

	/**
	 * Starts the replacement server before each test and stops it after, so every fetch in these
	 * tests is answered locally.
	 */
	@Rule
	public YouTubeServerRule youtube = new YouTubeServerRule();

	/** Runs the main looper, letting background threads answer, until the condition holds. */
	public static void runUntil(Callable<Boolean> condition) throws Exception {
		// Up to 300 rounds, each idling 10 ms of looper time and sleeping 10 ms of real time, so
		// about 3 s before the test fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call())
				return;
			// idleFor only moves the looper clock; the real sleep gives worker threads, such as
			// the player's length fetch, time to finish and post back.
			Thread.sleep(10);
		}
		fail("condition not reached");
	}

	@Test
	public void streamsAreReadByFormatLargestFirst() throws Exception {
		// The lesson has three streams, expected largest first, each with its pixel count in
		// widthXheight.
		DownloadUrlParser.YouTubePlayInfo info = DownloadUrlParser.ParseDownloadURL("http://www.youtube.com/watch?v=lesson00002");
		assertEquals("Everyday English, lesson two", info.title);
		assertEquals(3, info.urlList.size());
		assertEquals("MP4 720p", info.urlList.get(0).resolution);
		assertEquals(1280 * 720, info.urlList.get(0).widthXheight);
		assertEquals("MP4 360p", info.urlList.get(1).resolution);
		assertEquals("3GP 144p", info.urlList.get(2).resolution);
		assertEquals(176 * 144, info.urlList.get(2).widthXheight);
		assertEquals("http://www.youtube.com/videoplayback?id=lesson00002&itag=17", info.urlList.get(2).url);

		assertEquals(1, DownloadUrlParser.ParseDownloadURL("vnd.youtube:concert0001").urlList.size());
		// Both IDs must throw IOException; a normal return fails the test.
		for (String refused : new String[] {"vnd.youtube:match000001", "vnd.youtube:unknown0001"}) {
			try {
				DownloadUrlParser.ParseDownloadURL(refused);
				fail(refused);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void youTubeCaptionsHaveAClassPerLanguageInTimeOrder() {
		YouTubeCaptionParser parser = new YouTubeCaptionParser();
		assertEquals(8, parser.parse("vnd.youtube:lesson00001", 0));
		assertEquals(8, new YouTubeCaptionParser().parse("vnd.youtube://lesson00001", 0));
		assertArrayEquals(new String[] {"ALL", "English", "Korean"}, parser.getClasses());
		long last = -1;
		for (int i = 0; i < parser.getCount(); i++) {
			CaptionItem item = parser.getCaptionByIndex(i);
			assertTrue(item.mSync >= last);
			last = item.mSync;
		}
		assertEquals("", parser.getCaptionByIndex(parser.getCount() - 1).mCaption);
		assertEquals(8500, parser.getCaptionByIndex(parser.getCount() - 1).mSync);
		parser.setClass("Korean");
		// getCaptionIndex moves the parser to a time, and getCaption then reads the Korean text
		// there: none at 4500 ms and a sentence at 6000 ms.
		parser.getCaptionIndex(4500);
		assertEquals("", parser.getCaption());
		parser.getCaptionIndex(6000);
		assertEquals("오늘은 날씨가 좋습니다.", parser.getCaption());
	}

	@Test
	public void youTubeViewPlaysShowsCaptionsAndResumesWhereItPaused() throws Exception {
		// The manifest must send a vnd.youtube VIEW intent to MovieView; the test then starts
		// YoutubeView directly with the same data.
		assertEquals(MovieView.class.getName(), org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:lesson00001")), 0).activityInfo.name);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:lesson00001"))
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), YoutubeView.class);
		ActivityController<YoutubeView> first = Robolectric.buildActivity(YoutubeView.class, intent).setup();
		// Needed because the stub view hands out its player only after the window has focus.
		first.windowFocusChanged(true);
		final YoutubeView view = first.get();
		runUntil(() -> {
			// Read by field name through reflection, so renaming the field breaks this test.
			YouTubePlayer player = ReflectionHelpers.getField(view, "mYouTubePlayer");
			return player != null && player.isPlaying();
		});
		final TextView caption = (TextView) view.findViewById(R.id.caption);
		runUntil(() -> caption.getText().toString().contains("안녕하세요?"));
		assertTrue(caption.getText().toString().contains("Hello, how are you?"));
		// 4.5 s of looper time moves the clock-driven player on, so the caption changes to the
		// next pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("오늘은 날씨가 좋습니다.\nThe weather is fine today.", caption.getText().toString());
		// Back from another screen, it plays on once its window has focus again.
		first.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
		final YouTubePlayer playing = ReflectionHelpers.getField(view, "mYouTubePlayer");
		// Right after resume the player is still paused; runUntil then waits for it to play again.
		assertFalse(playing.isPlaying());
		runUntil(playing::isPlaying);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		first.pause().stop().destroy();
		Util.VideoInfo info = new Util.VideoInfo();
		assertTrue(Util.getVideoInfo(view, "vnd.youtube:lesson00001", info));
		// The range allows for the varying looper time spent in the runUntil loops, on top of the
		// fixed 4.5 s and 6 s.
		assertTrue(String.valueOf(info.bookmark), info.bookmark >= 11000 && info.bookmark < 13000);

		ActivityController<YoutubeView> second = Robolectric.buildActivity(YoutubeView.class, intent).setup();
		second.windowFocusChanged(true);
		final YoutubeView again = second.get();
		runUntil(() -> {
			YouTubePlayer player = ReflectionHelpers.getField(again, "mYouTubePlayer");
			// A second launch must play from at least the saved bookmark.
			return player != null && player.isPlaying() && player.getCurrentTimeMillis() >= info.bookmark;
		});
	}
}
