/*
 * Tests of FolderBrowser listing a temporary folder with fixed modification times, of FilePath's
 * name and folder helpers, and of IgnoreLocaleCaseComparator. setFolder takes a path, a sort order
 * and whether hidden entries show; it returns the row count including '..', and on failure returns
 * 0 and keeps the old listing.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File make(String name, long modified, boolean dir) throws IOException {
		File f = new File(tmp.getRoot(), name);
		if (dir)
			f.mkdir();
		else
			f.createNewFile();
		f.setLastModified(modified);
		return f;
	}

	private List<String> names(FolderBrowser browser) {
		List<String> out = new ArrayList<String>();
		for (File f : browser.getFiles())
			out.add(f.getName());
		return out;
	}

	@Test
	public void listsUpEntryThenFoldersThenVideosInEachSortOrder() throws IOException {
		make("b.mp4", 3000000L, false);
		make("A.mkv", 1000000L, false);
		make("c.AVI", 2000000L, false);
		make("notes.txt", 4000000L, false);
		make("Zdir", 1000000L, true);
		make("adir", 2000000L, true);
		// Videos: A.mkv 1000000, c.AVI 2000000, b.mp4 3000000; folders: Zdir 1000000, adir
		// 2000000. notes.txt is no video and never shows; .hidden shows only with the hidden flag.
		make(".hidden", 1000000L, true);
		FolderBrowser browser = new FolderBrowser(Locale.ENGLISH);
		String path = tmp.getRoot().getAbsolutePath();

		assertEquals(6, browser.setFolder(path, 0, false));
		// Order 0 is by name ignoring case: adir before Zdir, A.mkv before b.mp4; in every order
		// here folders follow '..' and precede videos.
		assertEquals(Arrays.asList("..", "adir", "Zdir", "A.mkv", "b.mp4", "c.AVI"), names(browser));
		browser.setFolder(path, 1, false);
		assertEquals(Arrays.asList("..", "Zdir", "adir", "c.AVI", "b.mp4", "A.mkv"), names(browser));
		browser.setFolder(path, 2, false);
		// Order 2 is newest first: adir (2000000) before Zdir, b.mp4 (3000000) first among videos;
		// order 3 is oldest first.
		assertEquals(Arrays.asList("..", "adir", "Zdir", "b.mp4", "c.AVI", "A.mkv"), names(browser));
		browser.setFolder(path, 3, false);
		assertEquals(Arrays.asList("..", "Zdir", "adir", "A.mkv", "c.AVI", "b.mp4"), names(browser));
		assertEquals(7, browser.setFolder(path, 0, true));
		// With hidden shown there are seven rows, and .hidden sorts right after '..' since '.'
		// comes before any letter.
		assertEquals(".hidden", browser.getFile(1).getName());
		assertEquals(path, browser.getLastPath());
	}

	@Test
	public void fileOrMissingPathKeepsThePreviousListing() throws IOException {
		File video = make("v.mp4", 1000L, false);
		FolderBrowser browser = new FolderBrowser();
		String path = tmp.getRoot().getAbsolutePath();
		assertEquals(2, browser.setFolder(path, 0, false));
		assertEquals(0, browser.setFolder(video.getAbsolutePath(), 0, false));
		assertEquals(0, browser.setFolder(path + "/missing", 0, false));
		assertEquals(0, browser.setFolder(null, 0, false));
		// A file path, a missing folder and null each return 0, leaving the two rows '..' and
		// v.mp4.
		assertEquals(2, browser.getCount());
		assertEquals(path, browser.getLastPath());
		assertEquals(null, browser.getFile(2));
	}

	@Test
	public void filePathSplitsNamesAndChecksEveryLevel() throws IOException {
		assertEquals("srt", FilePath.getExtension("/a/movie.en.srt"));
		assertEquals("", FilePath.getExtension("/a/README"));
		assertEquals(".mp4", FilePath.getDotExtension("/a/b.mp4"));
		// The extension follows the last dot, so movie.en.srt has srt and the name movie.en; with
		// no dot it is empty.
		assertEquals("movie.en", FilePath.getNameOnly("/a/movie.en.srt"));
		assertEquals("README", FilePath.getNameOnly("/a/README"));
		String deep = tmp.getRoot().getAbsolutePath() + "/x/y/file.txt";
		assertTrue(!FilePath.isValid(deep));
		FilePath.createPathDirectories(deep);
		assertTrue(new File(tmp.getRoot(), "x/y").isDirectory());
		// createPathDirectories makes x and y but not file.txt itself.
		assertTrue(!new File(deep).exists());
		assertTrue(FilePath.isValid(tmp.getRoot().getAbsolutePath() + "/x/y"));
	}

	@Test
	public void rowComparatorSortsByDisplayNameIgnoringCase() {
		List<FolderItem> rows = new ArrayList<FolderItem>(Arrays.asList(
				new FolderItem("banana"), new FolderItem("Apple"), new FolderItem("cherry")));
		Collections.sort(rows, new IgnoreLocaleCaseComparator(0, Locale.ENGLISH));
		assertEquals("Apple", rows.get(0).getValue());
		assertEquals("cherry", rows.get(2).getValue());
		Collections.sort(rows, new IgnoreLocaleCaseComparator(1, null));
		assertEquals("cherry", rows.get(0).getValue());
		// Order 0 is ascending ignoring case, order 1 descending, and order 2 counts cherry and
		// banana as equal.
		assertEquals(0, new IgnoreLocaleCaseComparator(2, null).compare(rows.get(0), rows.get(1)));
	}
}
