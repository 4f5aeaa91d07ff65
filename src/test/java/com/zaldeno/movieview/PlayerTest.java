/*
 * End-to-end Robolectric tests of the video player activity. Each test launches the player with a
 * VIEW intent on an empty file in a temporary folder, after writing caption files beside it under
 * the same base name. The shadow VideoView reports a 60 s duration. start waits through reflection
 * until caption decoding has finished or no caption exists, then advances the main looper. at
 * seeks and advances the looper so the player's delayed caption refresh can run. Preferences are
 * committed before start so the player sees them at launch. The tests check shown caption text,
 * seek positions, the stored resume record, dialogs, broadcasts and started intents.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.zaldeno.htmlparser.CaptionManagerTest;
import com.zaldeno.movielist.Util;
import com.zaldeno.stubs.YouTubeServerRule;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File video;
	private MovieView player;
	private VideoViewEx videoView;

	/**
	 * Runs before each test: it grants the storage read permission through the shadow application
	 * and creates movie.mp4, the file that every start() opens.
	 */
	@Before
	public void grantStorage() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		video = tmp.newFile("movie.mp4");
	}

	/**
	 * Writes the caption as UTF-8 next to the video. The SMI test writes its own EUC-KR bytes
	 * instead.
	 */
	private void caption(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	private void pref(String key, String value) {
		// commit() writes synchronously, so the value is already stored when the next start()
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	private static void tick(long ms) {
		// Advances the main looper's clock by ms, running every posted or delayed message that
		// falls due in that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the player as another app's VIEW intent does, on a 60 s video, and lets it read its captions. */
	private ActivityController<MovieView> start(Intent intent) throws Exception {
		ActivityController<MovieView> controller = Robolectric.buildActivity(MovieView.class, intent).setup();
		// Window focus is reported as its own step after setup.
		controller.windowFocusChanged(true);
		player = controller.get();
		videoView = (VideoViewEx) player.findViewById(R.id.surface_view);
		// The duration is set on the shadow once the view exists. Resume checks and seek-bar math
		// below depend on this 60000 ms.
		shadowOf(videoView).setDuration(60000);
		// Without captions mSmiExist is false, so the wait ends at once instead of waiting for a
		// decode that never starts.
		YouTubeTest.runUntil(() -> ReflectionHelpers.<Boolean>getField(player, "mSmiDecodeEnd")
				|| !ReflectionHelpers.<Boolean>getField(player, "mSmiExist"));
		// 600 ms lets delayed start-up work, such as the resume seek, take effect before the
		// caller asserts.
		tick(600);
		return controller;
	}

	private ActivityController<MovieView> start() throws Exception {
		return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).setClass(app, MovieView.class));
	}

	private String shown() {
		return ((TextView) player.findViewById(R.id.caption)).getText().toString();
	}

	private void at(int ms) {
		// The 300 ms tick after the seek gives the player time to refresh the caption for the new
		// position.
		videoView.seekTo(ms);
		tick(300);
	}

	/**
	 * Three cues: 1–4 s, 5–8 s and 40–42 s. Positions between them, such as 4.5 s, should show an
	 * empty caption.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\nHello there\n\n"
			+ "2\n00:00:05,000 --> 00:00:08,000\nSecond line\n\n3\n00:00:40,000 --> 00:00:42,000\nLate\n";

	@Test
	public void playsAFileWithItsCaptionsAndResumesWhereItStopped() throws Exception {
		caption("movie.srt", SRT);
		ActivityController<MovieView> first = start();
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		assertEquals("movie.mp4", ((TextView) player.findViewById(R.id.title)).getText().toString());
		at(1500);
		assertEquals("Hello there", shown());
		at(4500);
		assertEquals("", shown());
		at(5200);
		assertEquals("Second line", shown());
		// Stopping at 30000 ms and destroying the activity should save a bookmark of 30000
		// together with the 60000 ms duration.
		at(30000);
		first.pause().stop().destroy();
		Util.VideoInfo info = new Util.VideoInfo();
		assertTrue(Util.getVideoInfo(app, video.getPath(), info));
		assertEquals(30000, info.bookmark);
		assertEquals(60000, info.duration);

		start();
		// The resume lands 2000 ms before the saved 30000.
		assertEquals(28000, videoView.getCurrentPosition());
		Intent fromBookmark = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).setClass(app, MovieView.class)
				.putExtra("startpos", 41000L);
		// The startpos extra overrides the stored bookmark. 41000 lies inside the 40–42 s cue, so
		// "Late" shows.
		start(fromBookmark);
		assertEquals(41000, videoView.getCurrentPosition());
		assertEquals("Late", shown());
	}

	@Test
	public void resumeOnlyInsideTheBookmarkWindow() throws Exception {
		// Each case is {bookmark, duration, expected start}. 5000 and 55000 of 60000 and 12000 of
		// 15000 all start at 0. 12000 with an unknown duration of 0 starts at 10000, and 50000 of
		// 60000 starts at 48000, in both cases 2000 ms back.
		int[][] cases = {{5000, 60000, 0}, {55000, 60000, 0}, {12000, 15000, 0}, {12000, 0, 10000}, {50000, 60000, 48000}};
		for (int[] c : cases) {
			Util.updateVideoInfo(app, video.getPath(), c[0], c[1], 0, "movie");
			start();
			// The failure message names the bookmark/duration pair so the failing case can be
			// seen.
			assertEquals(c[0] + "/" + c[1], c[2], videoView.getCurrentPosition());
		}
		// With ask_resume set to "1", start shows a dialog. Its positive button resumes at 28000,
		// 2000 ms before 30000.
		pref("ask_resume", "1");
		Util.updateVideoInfo(app, video.getPath(), 30000, 60000, 0, "movie");
		start();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tick(600);
		assertEquals(28000, videoView.getCurrentPosition());
	}

	@Test
	public void captionButtonCyclesClassesAndSyncShiftsTheCaption() throws Exception {
		// The SMI holds two caption classes and is encoded as EUC-KR. At first both languages show
		// together.
		Files.write(new File(tmp.getRoot(), "movie.smi").toPath(), CaptionManagerTest.SMI.getBytes("EUC-KR"));
		start();
		at(1500);
		assertTrue(shown().contains("Hello, the weather is fine today.") && shown().contains("반갑습니다"));
		View button = player.findViewById(R.id.captiononoff);
		TextView title = (TextView) player.findViewById(R.id.captiononoff_title);
		// Each click moves to the next class: "1" with the Korean lines, then English, then off,
		// which stores caption_show as false, and then back to "ALL".
		button.performClick();
		tick(300);
		assertEquals("1", title.getText().toString());
		assertEquals("안녕하세요, 오늘은 날씨가 좋습니다.\n반갑습니다", shown());
		button.performClick();
		tick(300);
		assertEquals("Hello, the weather is fine today.", shown());
		button.performClick();
		tick(300);
		assertEquals("", shown());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("caption_show", true));
		button.performClick();
		tick(300);
		assertEquals("ALL", title.getText().toString());

		// Three clicks give 1500 ms, so each step is 500 ms, and one minus brings it back to 1000.
		// The sync value is shown in the info view.
		player.findViewById(R.id.plus).performClick();
		player.findViewById(R.id.plus).performClick();
		player.findViewById(R.id.plus).performClick();
		tick(300);
		assertEquals("1500 ms", ((TextView) player.findViewById(R.id.info)).getText().toString());
		// With the 1500 ms sync applied, 2200 ms shows a different cue than the unshifted one seen
		// at 1500.
		at(2200);
		assertEquals("Nice to meet you", shown());
		player.findViewById(R.id.minus).performClick();
		tick(300);
		assertEquals("1000 ms", ((TextView) player.findViewById(R.id.info)).getText().toString());
	}

	@Test
	public void captionListTapSeeksAndABRepeatReturnsToA() throws Exception {
		caption("movie.srt", SRT);
		start();
		// The caption list button opens the list panel. It is expected to hold six rows for the
		// three cues.
		player.findViewById(R.id.caplist).performClick();
		tick(300);
		assertEquals(View.VISIBLE, player.findViewById(R.id.listpanel).getVisibility());
		ListView list = (ListView) player.findViewById(R.id.grid);
		assertEquals(6, list.getCount());
		at(5200);
		// Tapping row 2 seeks to 5000, where the "Second line" cue starts.
		list.performItemClick(null, 2, 0);
		tick(300);
		assertEquals(5000, videoView.getCurrentPosition());
		assertEquals("Second line", shown());
		// A second click closes the panel before the seek-bar check.
		player.findViewById(R.id.caplist).performClick();

		at(30000);
		SeekBar bar = (SeekBar) player.findViewById(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Progress 683 maps to 40980 ms, which is 683 × 60, matching a 1000-step bar over the
		// 60000 ms duration.
		drag.onProgressChanged(bar, 683, true);
		drag.onStopTrackingTouch(bar);
		tick(300);
		assertEquals(40980, videoView.getCurrentPosition());
		assertEquals("Late", shown());

		at(2000);
		// The first click at 2000 sets point A and the second at 5000 sets B. Playing past B at
		// 6000 should jump back to A after the tick. A third click clears the repeat, so 6000 then
		// stays put.
		player.findViewById(R.id.abrepeat).performClick();
		at(5000);
		player.findViewById(R.id.abrepeat).performClick();
		at(6000);
		tick(600);
		assertEquals(2000, videoView.getCurrentPosition());
		player.findViewById(R.id.abrepeat).performClick();
		at(6000);
		tick(600);
		assertEquals(6000, videoView.getCurrentPosition());
	}

	@Test
	public void inLandscapeTheRowFitsAndTheListBarTakesTouchesBesideTheCaptions() throws Exception {
		// In landscape, each visible button in the pause row, other than dummybtn, must be at
		// least 32 px wide and end inside the row's width.
		RuntimeEnvironment.setQualifiers("+land");
		caption("movie.srt", SRT);
		start();
		ViewGroup row = (ViewGroup) player.findViewById(R.id.pause).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			View button = row.getChildAt(i);
			if (button.getVisibility() != View.GONE && button.getId() != R.id.dummybtn)
				assertTrue(button + " " + button.getLeft() + "-" + button.getRight(), button.getWidth() >= 32 && button.getRight() <= row.getWidth());
		}
		assertTrue(((TextView) player.findViewById(R.id.autolistsync)).getText().length() > 0
				&& ((TextView) player.findViewById(R.id.brightauto)).getText().length() > 0);

		player.findViewById(R.id.caplist).performClick();
		tick(300);
		View list = player.findViewById(R.id.listpanel);
		// The list panel opens to the right of the captions, with no overlap.
		assertTrue(player.findViewById(R.id.captionpanel).getRight() <= list.getLeft());
		View pause = player.findViewById(R.id.pauseforlist);
		int[] at = new int[2];
		pause.getLocationInWindow(at);
		// The touch goes to the centre of pauseforlist and is dispatched through the decor view,
		// so normal hit-testing picks the view at that point. Playback should pause while the list
		// stays open.
		float x = at[0] + pause.getWidth() / 2f, y = at[1] + pause.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		player.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		player.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		tick(300);
		assertFalse(videoView.isPlaying());
		assertEquals(View.VISIBLE, list.getVisibility());

		ListView lines = (ListView) player.findViewById(R.id.grid);
		lines.getOnItemLongClickListener().onItemLongClick(lines, lines.getChildAt(2), 2, 0);
		ScreensTest.popupItem(5).performClick();
		assertEquals("Second", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void previousAndNextCaptionStepFromTheCaptionShownWhilePaused() throws Exception {
		caption("movie.srt", SRT);
		start();
		at(6000);
		// Paused at 6000, inside the 5–8 s cue. Two next steps reach the 40 s cue, and one
		// previous step returns to 5000, not to the first cue, because the steps count from the
		// caption shown.
		player.findViewById(R.id.pause).performClick();
		player.findViewById(R.id.next_caption).performClick();
		player.findViewById(R.id.next_caption).performClick();
		tick(300);
		assertEquals(40000, videoView.getCurrentPosition());
		assertEquals("Late", shown());
		player.findViewById(R.id.prev_caption).performClick();
		tick(300);
		assertEquals(5000, videoView.getCurrentPosition());
		assertEquals("Second line", shown());
	}

	@Test
	public void endOfPlaybackRepeatsOrAsksForTheNextFile() throws Exception {
		// repeatmode "1" rewinds to 0 on completion and keeps the activity open.
		pref("repeatmode", "1");
		start();
		at(59000);
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(0, videoView.getCurrentPosition());
		assertFalse(player.isFinishing());

		// repeatmode "2" broadcasts a playnext request carrying mode 2, then finishes.
		pref("repeatmode", "2");
		start();
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken, since earlier intents may also have been sent.
		Intent next = sent.get(sent.size() - 1);
		assertEquals("com.zaldeno.movieview.playnext", next.getAction());
		assertEquals(2, next.getIntExtra("mode", 0));
		assertTrue(player.isFinishing());
	}

	@Test
	public void verticalFlickSkipsOnlyPastItsSensitivity() throws Exception {
		// Vertical drag method "3" with sensitivity 100, dragged at three quarters of the screen
		// width. A 50 px flick up does nothing. 150 px up moves from 10000 to 30000, and 200 px
		// down moves back 20000.
		pref("vdrag_method", "3");
		pref("vdrag_sensitivity", "100");
		start();
		at(10000);
		float x = player.getWindowManager().getDefaultDisplay().getWidth() * 3 / 4f;
		flick(x, 500, 450);
		assertEquals(10000, videoView.getCurrentPosition());
		flick(x, 500, 350);
		assertEquals(30000, videoView.getCurrentPosition());
		flick(x, 300, 500);
		assertEquals(10000, videoView.getCurrentPosition());
	}

	/**
	 * Sends down, move and up events 50 ms apart straight to the video view, then ticks 100 ms so
	 * the resulting seek is applied.
	 */
	private void flick(float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
		tick(100);
	}

	@Test
	public void rubyCaptionsCarryTheirOpenTagsToTheNextLine() throws Exception {
		// The red font tag opens on the ruby line and closes after the <br>. The second line is
		// still expected to carry exactly one color span.
		caption("movie.smi", "<SAMI><BODY><SYNC Start=1000><P Class=KRCC><font color=\"#ff0000\">붉은 <ruby>漢<rt>한</rt>字<rt>자</rt></ruby><br>둘째 줄</font>\n"
				+ "<SYNC Start=3000><P Class=KRCC>보통 줄\n</BODY></SAMI>");
		start();
		at(1500);
		ViewGroup panel = (ViewGroup) player.findViewById(R.id.captionpanel);
		// The panel holds three children. Child 1 holds the lines, and the ruby group pairs the
		// reading "한자" (child 0) with the base text "漢字" (child 1).
		assertEquals(3, panel.getChildCount());
		ViewGroup lines = (ViewGroup) panel.getChildAt(1);
		ViewGroup ruby = (ViewGroup) ((ViewGroup) ((ViewGroup) lines.getChildAt(0)).getChildAt(0)).getChildAt(1);
		assertEquals("한자", ((TextView) ruby.getChildAt(0)).getText().toString());
		assertEquals("漢字", ((TextView) ruby.getChildAt(1)).getText().toString());
		TextView second = (TextView) lines.getChildAt(1);
		assertEquals("둘째 줄", second.getText().toString());
		android.text.Spanned text = (android.text.Spanned) second.getText();
		assertEquals(1, text.getSpans(0, text.length(), android.text.style.ForegroundColorSpan.class).length);
		// After two class clicks the ruby layout is removed, leaving one child. A third click at
		// 3500 shows the plain cue in the ordinary caption view, which must be visible.
		player.findViewById(R.id.captiononoff).performClick();
		player.findViewById(R.id.captiononoff).performClick();
		tick(300);
		assertEquals(1, panel.getChildCount());
		at(3500);
		player.findViewById(R.id.captiononoff).performClick();
		tick(300);
		assertEquals("보통 줄", shown());
		assertTrue(player.findViewById(R.id.caption).isShown());
	}

	/**
	 * Opens the menu popup, taps the item at that index and returns the intent the player started
	 * for a result.
	 */
	private Intent menu(int item) {
		player.findViewById(R.id.btn_menu).performClick();
		ScreensTest.popupItem(item).performClick();
		return shadowOf(player).getNextStartedActivityForResult().intent;
	}

	@Test
	public void menuBookmarkTimeAndPickedCaptionFileApply() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		caption("movie.srt", SRT);
		caption("other.sbv", "0:00:01.000,0:00:03.000\nFrom the picked file\n");
		ActivityController<MovieView> controller = start();
		at(12000);
		// Item 1 opens the bookmark screen with the current 12000 ms. A returned playtime of 5500
		// seeks into the 5–8 s cue.
		Intent bookmarks = menu(1);
		assertEquals(BookMark.class.getName(), bookmarks.getComponent().getClassName());
		assertEquals(12000, bookmarks.getIntExtra("playtime", -1));
		// Pausing before receiveResult and resuming after it follows the lifecycle of coming back
		// from another activity.
		controller.pause();
		shadowOf(player).receiveResult(bookmarks, android.app.Activity.RESULT_OK, new Intent().putExtra("playtime", 5500));
		controller.resume();
		tick(600);
		assertEquals(5500, videoView.getCurrentPosition());
		assertEquals("Second line", shown());

		// Item 2 opens the file picker. The returned CAPTION_FILE replaces the SRT, and the test
		// waits until the caption manager reports a count of 2 before checking the new text.
		Intent picker = menu(2);
		assertEquals(FileList.class.getName(), picker.getComponent().getClassName());
		controller.pause();
		shadowOf(player).receiveResult(picker, android.app.Activity.RESULT_OK,
				new Intent().putExtra("CAPTION_FILE", new File(tmp.getRoot(), "other.sbv").getPath()));
		controller.resume();
		YouTubeTest.runUntil(() -> ReflectionHelpers.<com.zaldeno.htmlparser.CaptionManager>getField(player, "mSmi").getCount() == 2);
		at(1500);
		assertEquals("From the picked file", shown());
		// Item 4 opens the settings screen.
		assertEquals(EditPreferences.class.getName(), menu(4).getComponent().getClassName());
	}

	@Rule
	public YouTubeServerRule youtube = new YouTubeServerRule();

	@Test
	public void youTubeAddressOffersItsResolutions() throws Exception {
		// A watch address should bring up a three-entry format dialog. Picking entry 1 plays the
		// itag=18 address and sets the title from the video's data.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=lesson00002")).setClass(app, MovieView.class));
		YouTubeTest.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		assertEquals(3, items.getCount());
		assertEquals("MP4 720p", items.getAdapter().getItem(0));
		assertEquals("3GP 144p", items.getAdapter().getItem(2));
		shadowOf(dialog).clickOnItem(1);
		tick(600);
		assertEquals("http://www.youtube.com/videoplayback?id=lesson00002&itag=18", shadowOf(videoView).getVideoURIString());
		assertEquals("Everyday English, lesson two", ((TextView) player.findViewById(R.id.title)).getText().toString());
	}
}
