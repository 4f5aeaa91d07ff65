/*
 * Robolectric tests of MainActivity, whose pager holds a local-files page and a YouTube page:
 * listing and sorting, play-next broadcasts, pick mode, file commands, searches and network
 * failure. Each test runs on the films folder built in @Before and the server of
 * YouTubeServerRule. launch and page idle the main looper so adapters are filled before rows reads
 * them, while YouTubeTest.runUntil waits for work that completes later.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bolero.movieviewtv.R;
import com.zaldeno.movieview.EditPreferences;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.ScreensTest;
import com.zaldeno.movieview.YouTubeTest;
import com.zaldeno.movieview.YoutubeView;
import com.zaldeno.stubs.YouTubeServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public YouTubeServerRule youtube = new YouTubeServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private File films;
	private MainActivity main;

	@Before
	public void makeFolder() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// films sits under the browser's default start path, and lastfolder points the local page
		// at it.
		films = new File(new FolderBrowser().getLastPath(), "films");
		films.mkdirs();
		String[] names = {"b.mp4", "a.mkv", "c.avi", "notes.txt"};
		for (int i = 0; i < names.length; i++) {
			File f = new File(films, names[i]);
			Files.write(f.toPath(), names[i].getBytes("UTF-8"));
			// Times: b.mp4 1000000, a.mkv 2000000, c.avi 3000000, notes.txt 4000000; the time
			// sorts below rely on them.
			f.setLastModified(1000000L * (i + 1));
		}
		new File(films, "sub").mkdir();
		// commit writes synchronously, so the value is in place before any launch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastfolder", films.getPath()).commit();
	}

	private MainActivity launch(Intent intent) {
		// setup takes the activity through create, start, resume and visible; idle then runs what
		// those steps posted.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private ListView page(int index) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(index);
		// The idle lets the pager build the page before its view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) ((MyAdapter) pager.getAdapter()).getItem(index).getView();
	}

	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// YouTube rows reduce to their titles and other rows to toString, which gives folders
			// a trailing '/'.
			if (item instanceof YouTubePage.Row)
				out.add(((YouTubePage.Row) item).title);
			else if (item != null)
				out.add(item.toString());
		}
		return out;
	}

	@Test
	public void localPageListsSortsAndPlays() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());
		ListView list = page(0);
		// notes.txt is left out; '..' and folders come before videos in name order.
		assertEquals(List.of("..", "sub/", "a.mkv", "b.mp4", "c.avi"), rows(list));
		((MyAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).setSortOrder(0, 2);
		// Sort order 2 is newest first: c.avi (3000000), a.mkv (2000000), b.mp4 (1000000).
		assertEquals(List.of("..", "sub/", "c.avi", "a.mkv", "b.mp4"), rows(list));
		// Position 3 is now a.mkv, which starts MovieView with its file Uri.
		list.performItemClick(null, 3, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(films, "a.mkv")), play.getData());

		String[][] cases = {{"a.mkv", "2", "false", "b.mp4"}, {"a.mkv", "2", "true", "c.avi"}, {"b.mp4", "2", "false", null},
				{"b.mp4", "3", "false", "c.avi"}};
		for (String[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastfile", new File(films, c[0]).getPath()).commit();
			app.sendBroadcast(new Intent("com.zaldeno.movieview.playnext").putExtra("mode", Integer.parseInt(c[1]))
					.putExtra("backword", Boolean.parseBoolean(c[2])));
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(main).getNextStartedActivity();
			// A null expectation checks that no activity was started.
			assertEquals(c[3] == null ? null : Uri.fromFile(new File(films, c[3])), next == null ? null : next.getData());
		}
	}

	@Test
	public void topBarFitsAndMarksTheShownPage() {
		launch(new Intent(Intent.ACTION_MAIN));
		android.widget.ImageButton local = (android.widget.ImageButton) main.findViewById(R.id.btn_local);
		android.graphics.drawable.Drawable shown = local.getDrawable().getCurrent();
		page(1);
		// The local button's drawable state changes once page 1 shows, which is how the bar marks
		// the page.
		assertTrue(shown != local.getDrawable().getCurrent());
		View menu = main.findViewById(R.id.btn_menu);
		// The menu button's right edge stays within its parent, so the bar fits the width.
		assertTrue(menu.getRight() <= ((View) menu.getParent()).getWidth());
	}

	@Test
	public void inLandscapeTheMenuReachesSettings() {
		// Landscape is added to the current qualifiers before launch.
		RuntimeEnvironment.setQualifiers("+land");
		launch(new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.btn_menu).performClick();
		// Popup item 4 leads to EditPreferences.
		ScreensTest.popupItem(4).performClick();
		assertEquals(EditPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickModeReturnsTheVideo() {
		launch(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"));
		// In pick mode, position 3 in name order is b.mp4, and the click returns its Uri as
		// RESULT_OK data without starting anything.
		page(0).performItemClick(null, 3, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals(Uri.fromFile(new File(films, "b.mp4")), shadowOf(main).getResultIntent().getData());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void afterARotationTheMenusReachTheShownPages() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")).setup();
		// recreate rebuilds the activity as a rotation would; the sort call and the click must
		// still reach the pages now shown, so position 4 under order 2 is b.mp4, returned because
		// pick mode carried over.
		main = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = page(0);
		((MyAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).setSortOrder(0, 2);
		assertEquals(List.of("..", "sub/", "c.avi", "a.mkv", "b.mp4"), rows(list));
		list.performItemClick(null, 4, 0);
		assertEquals(Uri.fromFile(new File(films, "b.mp4")), shadowOf(main).getResultIntent().getData());
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			out.add(dialog.getListView().getAdapter().getItem(i).toString());
		return out;
	}

	@Test
	public void aZipIsUnzippedBesideItselfAndAFolderOffersNoCopy() throws Exception {
		// Closing the stream before launch finishes the zip so the app can read it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(films, "talks.zip")))) {
			for (String name : new String[] {"talk.mp4", "talk.srt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes("UTF-8"));
			}
		}
		launch(new Intent(Intent.ACTION_MAIN));
		final ListView list = page(0);
		assertEquals(List.of("..", "sub/", "a.mkv", "b.mp4", "c.avi", "talks.zip"), rows(list));
		// A long press on sub/ at position 1 gives a folder's commands, without Copy.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertFalse(items(ShadowAlertDialog.getLatestAlertDialog()).contains("Copy"));
		list.performItemClick(null, 5, 0);
		AlertDialog commands = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of("Delete", "Rename", "Copy", "Move", "New folder", "Unzip"), items(commands));
		// talks.zip sits at position 5; item 5 of its commands is Unzip, which writes the entries
		// beside the zip in films.
		shadowOf(commands).clickOnItem(5);
		YouTubeTest.runUntil(() -> rows(list).contains("talk.mp4"));
		assertEquals("talk.srt", new String(Files.readAllBytes(new File(films, "talk.srt").toPath()), "UTF-8"));
	}

	@Test
	public void aSearchThatStartsTheScreenShowsItsResults() throws Exception {
		launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lesson two"));
		// A launch by ACTION_SEARCH opens on page 1 with that search's results.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		final ListView list = page(1);
		YouTubeTest.runUntil(() -> rows(list).size() == 1);
		assertEquals("Everyday English, lesson two", rows(list).get(0));
	}

	@Test
	public void copyIntoAFolderAsksBeforeOverwriting() throws Exception {
		Files.write(new File(films, "sub/b.mp4").toPath(), "old".getBytes("UTF-8"));
		launch(new Intent(Intent.ACTION_MAIN));
		ListView list = page(0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
		// Item 2 on b.mp4 (position 3) is Copy; then sub/ opens and a long press on its '..' row
		// offers the paste as item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		list.performItemClick(null, 1, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog commands = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Paste b.mp4 here", commands.getListView().getAdapter().getItem(1));
		shadowOf(commands).clickOnItem(1);
		YouTubeTest.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != commands);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// sub/b.mp4 exists, so a second dialog with three choices appears; item 0 lets the copy
		// replace "old" with "b.mp4", and the source stays.
		assertEquals(3, ask.getListView().getCount());
		shadowOf(ask).clickOnItem(0);
		YouTubeTest.runUntil(() -> new String(Files.readAllBytes(new File(films, "sub/b.mp4").toPath()), "UTF-8").equals("b.mp4"));
		assertTrue(new File(films, "b.mp4").exists());
	}

	@Test
	public void youTubePageListsChartsCategoriesAndSearches() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		final ListView list = page(1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_search).getVisibility());
		YouTubeTest.runUntil(() -> rows(list).size() == 4);
		assertEquals("Piano concert in the park", rows(list).get(0));
		View first = list.getAdapter().getView(0, null, list);
		// The first row's second line starts with "Park Music" and two spaces; the second row's
		// ends with NEW.
		assertTrue(((TextView) first.findViewById(android.R.id.text2)).getText().toString().startsWith("Park Music  "));
		View newest = list.getAdapter().getView(1, null, list);
		assertTrue(((TextView) newest.findViewById(android.R.id.text2)).getText().toString().endsWith("NEW"));

		// Categories must be loaded before the home button can list them.
		YouTubeTest.runUntil(() -> Utils.loadYouTubeCategories(app) != null);
		main.findViewById(R.id.btn_home).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, categories.getListView().getCount());
		int education = -1;
		// Education is found by its text, so the test does not depend on category order.
		for (int i = 0; i < 4; i++)
			if ("Education".equals(categories.getListView().getAdapter().getItem(i)))
				education = i;
		shadowOf(categories).clickOnItem(education);
		YouTubeTest.runUntil(() -> rows(list).size() == 2);
		assertEquals("Everyday English, lesson one", rows(list).get(0));

		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lesson two"));
		YouTubeTest.runUntil(() -> rows(list).size() == 1);
		assertEquals("Everyday English, lesson two", rows(list).get(0));
		// The search query is also saved to the suggestion provider, read back here as its first
		// row.
		Cursor recent = app.getContentResolver().query(Uri.parse("content://com.bolero.movieviewtv.MySuggestionProvider/suggestions"),
				null, null, null, null);
		assertTrue(recent.moveToFirst());
		assertEquals("lesson two", recent.getString(recent.getColumnIndexOrThrow("query")));
		recent.close();

		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(YoutubeView.class.getName(), play.getComponent().getClassName());
		// A YouTube row opens YoutubeView with a vnd.youtube: Uri of the video id.
		assertEquals("vnd.youtube:lesson00002", play.getData().toString());
	}

	@Test
	public void footerShowsTheNetworkErrorAndRetries() throws Throwable {
		// With the server stopped before launch the first load fails and the footer shows
		// msg_error_network; once youtube.before() has run again, Retry loads the four rows.
		youtube.server.stop();
		launch(new Intent(Intent.ACTION_MAIN));
		final ListView list = page(1);
		final TextView message = (TextView) list.findViewById(R.id.msg_text);
		YouTubeTest.runUntil(() -> message.getText().toString().equals(main.getString(R.string.msg_error_network)));
		youtube.before();
		list.findViewById(R.id.btn_retry).performClick();
		YouTubeTest.runUntil(() -> rows(list).size() == 4);
	}
}
