/*
 * Tests of the popup menus and the smaller screens: QuickAction rows and vertical menus, the
 * settings screen, the caption file picker, the open-URL screen and the share helper. OpenURL
 * serves as host activity for popups and sharing because it supplies an anchor view. popupItem is
 * public and static so PlayerTest can tap items in the player's own menus with it. Each test
 * builds activities with Robolectric and checks the shadows for results, toasts and started
 * intents.
 */
package com.zaldeno.movieview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.bolero.movieviewtv.R;
import com.bolero.ui.ActionItem;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.movielist.FolderBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The click listener records the tapped view's text into taps, casting it to TextView. The
	 * list of taps shows which item ran and in what order.
	 */
	private ActionItem item(String title, final List<String> taps) {
		ActionItem item = new ActionItem();
		item.setTitle(title);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taps.add(((android.widget.TextView) v).getText().toString());
			}
		});
		return item;
	}

	/** The item of the shown popup, scrolled to: it must then lie inside the popup, scrolled no further than its items. */
	public static View popupItem(int index) {
		// Idling the main looper runs pending posts so the latest popup is shown and laid out. Its
		// content view is a scroller whose first child is the track that holds the items. After
		// scrolling the item to the origin, the assertions require it to fit inside the visible
		// area without scrolling past the track's end.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup scroller = (ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View track = scroller.getChildAt(0);
		View item = ((ViewGroup) track).getChildAt(index);
		scroller.scrollTo(item.getLeft(), item.getTop());
		assertTrue(item.getRight() - scroller.getScrollX() <= scroller.getWidth()
				&& item.getBottom() - scroller.getScrollY() <= scroller.getHeight()
				&& scroller.getScrollX() + scroller.getWidth() <= track.getWidth()
				&& scroller.getScrollY() + scroller.getHeight() <= track.getHeight());
		return item;
	}

	@Test
	public void quickActionsRunTheTappedItemAndTheDismissListener() {
		Activity host = Robolectric.buildActivity(OpenURL.class).setup().get();
		View anchor = host.findViewById(R.id.open);
		final List<String> taps = new ArrayList<String>();
		QuickAction row = new QuickAction(anchor);
		row.addActionItem(item("Go to", taps));
		row.addActionItem(item("Repeat", taps));
		row.setAnimStyle(4);
		row.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				taps.add("dismissed");
			}
		});
		row.show();
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Tapping "Repeat" and then dismissing must record the tap before the dismiss listener, in
		// that order.
		popupItem(1).performClick();
		row.dismiss();
		assertEquals(List.of("Repeat", "dismissed"), taps);

		// The vertical menu lays its items out in a vertical LinearLayout. Its tap lands at index
		// 2 because two entries were recorded before it.
		QuickActionVertical menu = new QuickActionVertical(anchor);
		menu.addActionItem(item("Word book", taps));
		menu.addActionItem(item("Settings", taps));
		menu.show();
		View settings = popupItem(1);
		assertEquals(android.widget.LinearLayout.VERTICAL, ((android.widget.LinearLayout) settings.getParent()).getOrientation());
		settings.performClick();
		menu.dismiss();
		assertEquals("Settings", taps.get(2));
		// After dismiss the latest popup must no longer be showing.
		assertFalse(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void settingsWriteTheChosenValueAndListTheHandedCaptionClasses() {
		// The caption classes handed over by the player become the entry values. Picking index 2
		// stores "ENCC", and skip_time index 1 stores "10".
		Intent fromPlayer = new Intent().putExtra("caption_lang", new String[] {"ALL", "KRCC", "ENCC"});
		EditPreferences screen = Robolectric.buildActivity(EditPreferences.class, fromPlayer).setup().get();
		ListPreference lang = (ListPreference) screen.findPreference("caption_lang");
		assertArrayEquals(new CharSequence[] {"ALL", "KRCC", "ENCC"}, lang.getEntryValues());
		lang.setValueIndex(2);
		((ListPreference) screen.findPreference("skip_time")).setValueIndex(1);
		assertEquals("ENCC", PreferenceManager.getDefaultSharedPreferences(screen).getString("caption_lang", "ALL"));
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(screen).getString("skip_time", "20"));

		// When opened with call_from "MainActivity", caption_lang is absent, ask_resume starts at
		// "2" and the action bar shows the settings title.
		Intent fromMenu = new Intent().putExtra("call_from", "MainActivity");
		EditPreferences main = Robolectric.buildActivity(EditPreferences.class, fromMenu).setup().get();
		assertNull(main.findPreference("caption_lang"));
		assertEquals("2", ((ListPreference) main.findPreference("ask_resume")).getValue());
		assertEquals(main.getString(R.string.setting), main.getActionBar().getTitle().toString());
		assertOneLabelPerValue(main.getPreferenceScreen());
	}

	/**
	 * Recurses into nested groups so that every ListPreference is checked to have as many labels
	 * as values.
	 */
	private static void assertOneLabelPerValue(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup)
				assertOneLabelPerValue((PreferenceGroup) preference);
			else if (preference instanceof ListPreference)
				assertEquals(preference.getKey(), ((ListPreference) preference).getEntryValues().length,
						((ListPreference) preference).getEntries().length);
		}
	}

	@Test
	public void captionPickerListsFoldersAndCaptionsAndReturnsThePick() throws Exception {
		// The picker opens at FolderBrowser's last path. Folders are listed with a trailing slash.
		File root = new File(new FolderBrowser().getLastPath());
		new File(root, "picker").mkdirs();
		new File(root, "picker/movie.mp4").createNewFile();
		new File(root, "picker/movie.SRT").createNewFile();
		new File(root, "picker/notes.txt").createNewFile();
		FileList screen = Robolectric.buildActivity(FileList.class).setup().get();
		ListView list = screen.getListView();
		int picker = -1;
		for (int i = 0; i < list.getCount(); i++)
			if ("picker/".equals(list.getAdapter().getItem(i)))
				picker = i;
		list.performItemClick(null, picker, 0);
		// Inside picker only ".." and movie.SRT are listed. The video and .txt files are hidden,
		// and the upper-case extension still counts as a caption.
		assertEquals(2, list.getCount());
		assertEquals("..", list.getAdapter().getItem(0));
		assertEquals("movie.SRT", list.getAdapter().getItem(1));
		// Picking the caption returns RESULT_OK with its absolute path in CAPTION_FILE.
		list.performItemClick(null, 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(new File(root, "picker/movie.SRT").getAbsolutePath(),
				shadowOf(screen).getResultIntent().getStringExtra("CAPTION_FILE"));
	}

	@Test
	public void openUrlStartsThePlayerAndRefusesAnEmptyAddress() {
		OpenURL screen = Robolectric.buildActivity(OpenURL.class).setup().get();
		// An empty field gives the open_url_empty toast and starts nothing.
		screen.findViewById(R.id.open).performClick();
		assertEquals(screen.getString(R.string.open_url_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		((EditText) screen.findViewById(R.id.url)).setText(" http://media.example/clip.mp4 ");
		screen.findViewById(R.id.open).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.zaldeno.movieview.MovieView", started.getComponent().getClassName());
		assertEquals(Uri.parse("http://media.example/clip.mp4"), started.getData());
	}

	@Test
	public void sendFileSharesTextOrAFileThroughTheProvider() throws Exception {
		Activity host = Robolectric.buildActivity(OpenURL.class).setup().get();
		// With a null URI the helper shares text: the chooser wraps a text/plain intent carrying
		// the address.
		Utils.launchSendFile(host, "Share video", "Title", "http://www.youtube.com/watch?v=id", null);
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertEquals("http://www.youtube.com/watch?v=id", text.getStringExtra(Intent.EXTRA_TEXT));

		File video = new File(new FolderBrowser().getLastPath(), "clip.mp4");
		video.getParentFile().mkdirs();
		video.createNewFile();
		// The file URI comes from the app's FileProvider authority, so it is a content URI. The
		// shared intent carries it as the stream with a read-permission grant and type video/mp4.
		Uri uri = FileProvider.getUriForFile(host, "com.bolero.movieviewtv.provider", video);
		Utils.launchSendFile(host, "Share video", "Title", null, uri);
		Intent file = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", file.getType());
		assertEquals(uri, file.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("content", uri.getScheme());
		assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
