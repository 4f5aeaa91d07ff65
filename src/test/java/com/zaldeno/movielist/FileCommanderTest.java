/*
 * Robolectric tests of FileCommander: copy, move and unzip report through a Handler as the work
 * goes on, while delete, rename and createDirectory return a boolean and set getLastError.
 * Recorder turns each Message into a string and await pumps the main looper until a closing
 * report, so each assertion sees the full message list in order. In the expected lists each item
 * is announced as 101 with its name.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCommanderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Collects what a command reports, as "what" or "what:obj". */
	static class Recorder extends Handler {
		/**
		 * Written by handleMessage on the main looper, which await drives from the test thread.
		 */
		final List<String> messages = new ArrayList<String>();

		Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// A message with no obj is just its what, such as "50"; one with obj reads like
			// "101:a.mp4".
			messages.add(msg.obj == null ? String.valueOf(msg.what) : msg.what + ":" + msg.obj);
		}

		/** Waits for the closing report: 100, a cancel or an error. */
		List<String> await() throws InterruptedException {
			// 500 rounds of 10 ms sleep allow about five seconds before the test fails, listing
			// what arrived.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (!messages.isEmpty()) {
					String last = messages.get(messages.size() - 1);
					// Only 100 or a negative code closes; 101 and progress values do not.
					if (last.equals("100") || last.startsWith("-"))
						return messages;
				}
				Thread.sleep(10);
			}
			throw new AssertionError("no closing report: " + messages);
		}
	}

	private File file(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void copyAndMoveReportNamesAndProgress() throws Exception {
		File src = tmp.newFolder("src");
		File dest = tmp.newFolder("dest");
		File a = file(src, "a.mp4", "aaa");
		File b = file(src, "b.mp4", "bbb");
		Recorder copied = new Recorder();
		new FileCommander(RuntimeEnvironment.getApplication(), new File[] {a, b}).copy(dest.getPath(), copied);
		// Two files: 50 after the first, 100 after the second, then a second 100 closes the job;
		// the source stays.
		assertEquals(List.of("101:a.mp4", "50", "101:b.mp4", "100", "100"), copied.await());
		assertEquals("aaa", read(new File(dest, "a.mp4")));
		assertTrue(a.exists());

		File moveTo = tmp.newFolder("moved");
		Recorder moved = new Recorder();
		new FileCommander(a).move(moveTo.getPath(), moved);
		assertEquals(List.of("101:a.mp4", "100", "100"), moved.await());
		assertFalse(a.exists());
		assertEquals("aaa", read(new File(moveTo, "a.mp4")));

		// A move that fails part way keeps only what is left, so trying again moves the rest.
		FileCommander partly = new FileCommander(new File[] {b, new File(src, "c.mp4")});
		Recorder failed = new Recorder();
		partly.move(moveTo.getPath(), failed);
		// c.mp4 does not exist yet, so the fourth message, after 101:b.mp4, its progress and
		// 101:c.mp4, is an error code.
		assertTrue(failed.await().get(3).startsWith("-"));
		// The error has ended the job, so the same commander can start again.
		assertFalse(partly.isCommanding());
		file(src, "c.mp4", "ccc");
		Recorder again = new Recorder();
		partly.move(moveTo.getPath(), again);
		assertEquals(List.of("101:c.mp4", "100", "100"), again.await());
	}

	@Test
	public void existingDestinationWaitsForAnOverwriteChoice() throws Exception {
		File src = tmp.newFolder("src");
		File dest = tmp.newFolder("dest");
		File[] targets = {file(src, "a.mp4", "new a"), file(src, "b.mp4", "new b"), file(src, "c.mp4", "new c")};
		file(dest, "a.mp4", "old a");
		file(dest, "b.mp4", "old b");

		FileCommander commander = new FileCommander(targets);
		Recorder first = new Recorder();
		commander.copy(dest.getPath(), first);
		// The first clash stops the copy with ERROR_FILE_EXISTS and the name; b and c are not
		// reached.
		assertEquals(List.of("101:a.mp4", FileCommander.ERROR_FILE_EXISTS + ":a.mp4"), first.await());
		assertEquals(FileCommander.ERROR_FILE_EXISTS, commander.getLastError());

		commander.setOverwrite(FileCommander.OVERWRITE_ONCE);
		Recorder second = new Recorder();
		commander.copy(dest.getPath(), second);
		// OVERWRITE_ONCE replaces a and goes on to the next clash, b, which stops the job again as
		// the fourth message.
		assertEquals(FileCommander.ERROR_FILE_EXISTS + ":b.mp4", second.await().get(3));
		assertEquals("new a", read(new File(dest, "a.mp4")));

		commander.setOverwrite(FileCommander.OVERWRITE_NO_TO_ALL);
		Recorder third = new Recorder();
		commander.copy(dest.getPath(), third);
		assertEquals("100", third.await().get(third.messages.size() - 1));
		// NO_TO_ALL skips every clash: b keeps its old text while c, with nothing to clash with,
		// is written.
		assertEquals("old b", read(new File(dest, "b.mp4")));
		assertEquals("new c", read(new File(dest, "c.mp4")));

		FileCommander all = new FileCommander(targets);
		all.setOverwrite(FileCommander.OVERWRITE_YES_TO_ALL);
		Recorder fourth = new Recorder();
		all.copy(dest.getPath(), fourth);
		fourth.await();
		assertEquals("new b", read(new File(dest, "b.mp4")));
	}

	@Test
	public void cancelStopsBeforeCopying() throws Exception {
		File dest = tmp.newFolder("dest");
		FileCommander commander = new FileCommander(file(tmp.getRoot(), "a.mp4", "a"));
		// The cancel set before copy makes NO_ERROR_BUT_CANCELED the only report, and nothing is
		// written.
		commander.cancel();
		Recorder recorder = new Recorder();
		commander.copy(dest.getPath(), recorder);
		assertEquals(List.of(String.valueOf(FileCommander.NO_ERROR_BUT_CANCELED)), recorder.await());
		assertFalse(new File(dest, "a.mp4").exists());
	}

	private File zip(String name, String... entries) throws IOException {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			// Entries ending in '/' are folders with no data; the rest hold their own name as
			// content, which the checks read back.
			if (!entry.endsWith("/"))
				out.write(entry.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return f;
	}

	@Test
	public void unzipExtractsAndRefusesEntriesOutsideTheTarget() throws Exception {
		File out = tmp.newFolder("out");
		Recorder recorder = new Recorder();
		new FileCommander(zip("good.zip", "sub/", "sub/one.smi", "two.srt")).unzip(out.getPath(), recorder);
		// The archive is announced first, then each file entry with 0 and 99 around it, then 100
		// twice; the folder entry sub/ gets no message.
		assertEquals(List.of("101:good.zip", "101:sub/one.smi", "0", "99", "101:two.srt", "0", "99", "100", "100"),
				recorder.await());
		assertEquals("sub/one.smi", read(new File(out, "sub/one.smi")));
		assertArrayEquals(new String[] {"one.smi"}, new File(out, "sub").list());

		Recorder refused = new Recorder();
		new FileCommander(zip("bad.zip", "../evil.txt")).unzip(out.getPath(), refused);
		// An entry that climbs out of out with ../ ends the job with ERROR_UNKNOWN as the second
		// message, and nothing is written above out.
		assertEquals(String.valueOf(FileCommander.ERROR_UNKNOWN), refused.await().get(1));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void deleteRenameAndCreateDirectoryWithTheirErrors() throws Exception {
		File tree = tmp.newFolder("tree");
		file(tree, "x/y/z.mp4", "z");
		file(tree, "w.mp4", "w");
		assertTrue(new FileCommander(RuntimeEnvironment.getApplication(), tree).delete());
		assertFalse(tree.exists());

		File f = file(tmp.getRoot(), "old.mp4", "o");
		FileCommander rename = new FileCommander(f);
		assertTrue(rename.rename("new.mp4"));
		assertTrue(new File(tmp.getRoot(), "new.mp4").exists());
		assertFalse(new FileCommander(tmp.getRoot() + "/missing.mp4").rename("x.mp4"));

		FileCommander dir = new FileCommander(new File(tmp.getRoot(), "new.mp4"));
		// The new folder goes into the target file's parent, beside new.mp4.
		assertTrue(dir.createDirectory("made"));
		assertTrue(new File(tmp.getRoot(), "made").isDirectory());
		// A second call finds the folder there: false and ERROR_FILE_EXISTS.
		assertFalse(dir.createDirectory("made"));
		assertEquals(FileCommander.ERROR_FILE_EXISTS, dir.getLastError());
		FileCommander none = new FileCommander((File) null);
		// A null target returns false with ERROR_NULL_TARGET rather than throwing.
		assertFalse(none.createDirectory("x"));
		assertEquals(FileCommander.ERROR_NULL_TARGET, none.getLastError());
		String[] left = tmp.getRoot().list();
		// File.list has no set order, so the names are sorted; only the renamed file and the new
		// folder are left.
		java.util.Arrays.sort(left);
		assertArrayEquals(new String[] {"made", "new.mp4"}, left);
	}
}
