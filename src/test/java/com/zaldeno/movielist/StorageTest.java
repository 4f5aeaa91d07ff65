/*
 * Robolectric tests of the app's stored records and the list screens built on them: per-file video
 * records holding position, length and sync, bookmarks tied to a video record's id, and the word
 * book. Each test writes rows through static helpers on the application context. It then builds
 * the screen's activity and drives its ListView with clicks and long clicks. Finally it checks row
 * text, the intents that were started and the result that was returned. Bookmarks need a video id,
 * so storeVideo has to run before addBookmark.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zaldeno.movieview.BookMark;
import com.zaldeno.movieview.Utils;
import com.zaldeno.movieview.WordBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	/**
	 * The Robolectric application, used for both the static storage helpers and the content
	 * resolver passed to addBookmark.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the adapter's item at that index and renders it with String.valueOf, so assertions
	 * compare the text the list shows, and a null item becomes "null" instead of throwing.
	 */
	private static String row(ListView list, int position) {
		return String.valueOf(list.getAdapter().getItem(position));
	}

	/**
	 * Writes a record with zero position, duration and sync and a null title, then reads it back
	 * to learn its generated id. The assertion stops the test at this point if the write did not
	 * land, rather than later with a bad id.
	 */
	private int storeVideo(String path) {
		Util.updateVideoInfo(context, path, 0, 0, 0, null);
		Util.VideoInfo info = new Util.VideoInfo();
		assertTrue(Util.getVideoInfo(context, path, info));
		return info.id;
	}

	@Test
	public void videoInfoIsAddedThenUpdated() {
		Util.VideoInfo info = new Util.VideoInfo();
		// Before any update the lookup must report false, which shows that no record exists yet
		// for this path.
		assertFalse(Util.getVideoInfo(context, "/sdcard/a.mp4", info));
		Util.updateVideoInfo(context, "/sdcard/a.mp4", 1000, 60000, -500, "A");
		// A second update of the same path overwrites the first instead of adding a row: the
		// values read back are 42000 and 500 from this call, not 1000 and -500.
		Util.updateVideoInfo(context, "/sdcard/a.mp4", 42000, 60000, 500, "A");
		Util.updateVideoInfo(context, "/sdcard/b.mp4", 7000, 9000, 0, null);
		assertTrue(Util.getVideoInfo(context, "/sdcard/a.mp4", info));
		assertEquals(42000, info.bookmark);
		assertEquals(60000, info.duration);
		assertEquals(500, info.sync);
		Util.VideoInfo other = new Util.VideoInfo();
		assertTrue(Util.getVideoInfo(context, "/sdcard/b.mp4", other));
		// Each distinct path gets its own id.
		assertTrue(other.id != info.id);
		// The MIME type is chosen from the extension regardless of case ("X.MKV"), and a subtitle
		// extension such as .srt gives null.
		assertEquals("video/x-matroska", Util.chooseMimeTypeFromFilename("X.MKV"));
		assertEquals(null, Util.chooseMimeTypeFromFilename("x.srt"));
	}

	@Test
	public void bookmarkScreenAddsListsRemovesAndReturnsThePickedTime() {
		int id = storeVideo("/sdcard/movie.mp4");
		// The 1 matches the intent's isinternaldb extra. The description's tags are expected to be
		// stripped from the row, and 5000 ms is expected to show as 0:05.
		BookMark.addBookmark(context.getContentResolver(), 1, id, 5000, "<b>first</b> line");
		Intent intent = new Intent(context, BookMark.class).putExtra("isinternaldb", 1)
				.putExtra("movie_id", id).putExtra("playtime", 65000).putExtra("desc", "current");
		ActivityController<BookMark> controller = Robolectric.buildActivity(BookMark.class, intent).setup();
		BookMark screen = controller.get();
		ListView list = screen.getListView();
		// Two rows: the stored bookmark sits at index 1, and row 0 behaves as an add entry (see
		// the click below).
		assertEquals(2, list.getCount());
		assertEquals("0:05  first line", row(list, 1));

		// Clicking row 0 should store a bookmark at the intent's playtime of 65000 ms, shown as
		// "1:05" with the desc extra and appended as row 2.
		list.performItemClick(null, 0, 0);
		assertEquals(3, list.getCount());
		assertEquals("1:05  current", row(list, 2));
		// A long click on row 1 removes the 0:05 bookmark, so the 1:05 one moves up to row 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertEquals(2, list.getCount());

		// Picking a bookmark row finishes the screen with RESULT_OK and the row's time. Getting
		// 65000 here confirms that the earlier long click removed the 5000 row.
		list.performItemClick(null, 1, 0);
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(65000, shadow.getResultIntent().getIntExtra("playtime", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bookmarkListOpensThePlayerAtTheBookmark() {
		int id = storeVideo("/sdcard/films/movie.mp4");
		BookMark.addBookmark(context.getContentResolver(), 1, id, 93000, "hello");
		MovieBookmarkList screen = Robolectric.buildActivity(MovieBookmarkList.class).setup().get();
		ListView list = screen.getListView();
		// A row is the file name, then 93000 ms formatted as 1:33, then the description on a
		// second line.
		assertEquals("movie.mp4  1:33\nhello", row(list, 0));
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.zaldeno.movieview.MovieView", started.getComponent().getClassName());
		// The player is started with a file URI built from the stored path, and with startpos as a
		// long extra.
		assertEquals("file:///sdcard/films/movie.mp4", started.getData().toString());
		assertEquals(93000L, started.getLongExtra("startpos", -1));
	}

	@Test
	public void wordsAreAddedListedLookedUpAndRemoved() {
		// Tags in the sentence are expected to be stripped in the list.
		Utils.AddWordToWordbook(context, 3, "weather", "The <i>weather</i> is fine", 1000L);
		Utils.AddWordToWordbook(context, 3, "fine", "The weather is fine", 1000L);
		WordBook screen = Robolectric.buildActivity(WordBook.class).setup().get();
		ListView list = screen.getListView();
		assertEquals(2, list.getCount());
		// Row order puts "weather" at index 1, after the word added later.
		assertEquals("weather\nThe weather is fine", row(list, 1));
		// Tapping a word starts a web search that uses the bare word as its query.
		list.performItemClick(null, 1, 0);
		Intent lookup = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, lookup.getAction());
		assertEquals("weather", lookup.getStringExtra("query"));
		// A long click on row 0 deletes that word, leaving one row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(1, list.getCount());
	}
}
