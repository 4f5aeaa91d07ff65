/*
 * Robolectric tests of caption files written beside a made-up video path and read through
 * CaptionManager, plus Lexer tokens, DownloadUrlParser ids and Utils.stringForTime. Calls follow
 * one order: isCaptionFileExist picks the caption file, parse(0) reads it, setClass picks a
 * language class, and getCaptionIndex chooses the entry whose text getCaption returns.
 */
package com.zaldeno.htmlparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldeno.movieview.DownloadUrlParser;
import com.zaldeno.movieview.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * KRCC and ENCC share the 1000 sync; the &nbsp; at 3000 blanks only KRCC, 3500 has a font tag,
	 * 5000 a ruby block, and 7000 blanks both classes.
	 */
	public static final String SMI = "<SAMI>\n<HEAD><TITLE>t</TITLE>\n<STYLE TYPE=\"text/css\">\n<!--\nP { margin:0 }\n"
			+ ".KRCC { Name:Korean; lang:ko-KR; }\n.ENCC { Name:English; lang:en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
			+ "<SYNC Start=1000><P Class=KRCC>안녕하세요, 오늘은 날씨가 좋습니다.<br>반갑습니다\n"
			+ "<SYNC Start=1000><P Class=ENCC>Hello, the weather is fine today.\n"
			+ "<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
			+ "<SYNC Start=3500><P Class=ENCC><font color=\"#ffff00\">Nice</font> to meet you\n"
			+ "<SYNC Start=5000><P Class=KRCC><RUBY>漢字<RT>한자</RT></RUBY> 공부를 합니다\n"
			+ "<SYNC Start=7000><P Class=KRCC>&nbsp;<P Class=ENCC>&nbsp;\n"
			+ "</BODY>\n</SAMI>\n";

	private File write(String name, String text, String charset) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		// Bytes go out in the given charset, so the same text reaches the parser as EUC-KR or
		// UTF-8.
		out.write(text.getBytes(charset));
		out.close();
		return f;
	}

	private CaptionManager load(File video) {
		CaptionManager manager = new CaptionManager();
		// Its return value is not needed; the call chooses the caption file that parse then reads.
		manager.isCaptionFileExist(video.getAbsolutePath());
		assertTrue(manager.parse(0) > 0);
		return manager;
	}

	@Test
	public void smiInEucKrKeepsItsLanguageClassesAndRuby() throws IOException {
		write("movie.smi", SMI, "EUC-KR");
		CaptionManager smi = new CaptionManager();
		assertEquals(CaptionManager.CAPTION_TYPE_SMI, smi.isCaptionFileExist(tmp.getRoot() + "/movie.mp4"));
		assertEquals(7, smi.parse(0));
		assertArrayEquals(new String[] {"ALL", "KRCC", "ENCC"}, smi.getClasses());

		smi.setClass("ALL");
		assertEquals(1, smi.getCaptionIndex(1200));
		// Under ALL the two 1000 entries are joined with <BR>, English first, and the Korean
		// line's own <br> comes back as <BR>; 1200 falls in entry 1.
		assertEquals("Hello, the weather is fine today.<BR>안녕하세요, 오늘은 날씨가 좋습니다.<BR>반갑습니다", smi.getCaption());
		smi.getCaptionIndex(3600);
		// At 3600 only the 3500 English line shows, since the KRCC blank at 3000 has no text; font
		// markup stays as written.
		assertEquals("<font color=\"#ffff00\">Nice</font> to meet you", smi.getCaption());

		assertEquals(1, smi.setClass("KRCC"));
		smi.getCaptionIndex(1200);
		assertEquals("안녕하세요, 오늘은 날씨가 좋습니다.<BR>반갑습니다", smi.getCaption());
		smi.getCaptionIndex(5100);
		assertEquals("<RUBY>漢字<RT>한자</RT></RUBY> 공부를 합니다", smi.getCaption());
		// A seek back finds the earlier caption again.
		assertEquals(1, smi.getCaptionIndex(1100));
		assertEquals("안녕하세요, 오늘은 날씨가 좋습니다.<BR>반갑습니다", smi.getCaption());
		smi.getCaptionIndex(7500);
		// The 7000 blanks leave text that trims to empty.
		assertEquals("", smi.getCaption().trim());

		// Each entry becomes an m:ss time line and its text without markup, lines ending in CRLF;
		// 3500 ms shows as 0:03 because seconds are truncated.
		assertEquals("0:03\r\nNice to meet you\r\n\r\n", smi.getCaptionList(2).substring(smi.getCaptionList(2).indexOf("0:03")));
		assertTrue(smi.getCaptionList(-1).startsWith("0:01\r\n"));
	}

	@Test
	public void srtSbvAndAssCuesWithTheirEndMarkers() throws IOException {
		// Two SRT cues make three entries: starts 1500 and 4000 and an empty one at the last end,
		// 00:01:02,250 = 62250 ms; the first end equals the second start, so it adds none.
		write("a.srt", "1\r\n00:00:01,500 --> 00:00:04,000\r\nFirst line\r\nSecond line\r\n\r\n"
				+ "2\r\n00:00:04,000 --> 00:01:02,250\r\nNext\r\n", "UTF-8");
		CaptionManager srt = load(new File(tmp.getRoot(), "a.mkv"));
		assertEquals(3, srt.getCount());
		assertEquals("First line<BR>Second line", srt.getCaptionByIndex(0).mCaption);
		assertEquals(1500, srt.getCaptionByIndex(0).mSync);
		assertEquals(62250, srt.getCaptionByIndex(2).mSync);
		assertEquals("", srt.getCaptionByIndex(2).mCaption);
		assertArrayEquals(new String[] {"ALL", "SRT"}, srt.getClasses());

		// Here the first end, 2000, is before the next start, 3000, so it gets its own empty
		// entry: four in all, at 1000, 2000, 3000 and 4500.
		write("b.sbv", "0:00:01.000,0:00:02.000\nOne\n\n0:00:03.000,0:00:04.500\nTwo\nlines\n", "UTF-8");
		CaptionManager sbv = load(new File(tmp.getRoot(), "b.mp4"));
		assertEquals(4, sbv.getCount());
		assertEquals(2000, sbv.getCaptionByIndex(1).mSync);
		assertEquals("Two<BR>lines", sbv.getCaptionByIndex(2).mCaption);

		// The first Dialogue has a bad start time and is dropped, end included; the second gives
		// start 1500 and end 3000, loses its brace tags and turns \N into <BR>.
		write("c.ass", "[Script Info]\nTitle: x\n\n[V4+ Styles]\nFormat: Name, Fontname\nStyle: Default,Arial\n\n[Events]\n"
				+ "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				+ "Dialogue: 0,0:00:0x.50,0:00:02.00,Default,,0,0,0,,Broken time\n"
				+ "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\b1}Bold{\\b0}, plain\\Nnext\n", "UTF-8");
		CaptionManager ass = load(new File(tmp.getRoot(), "c.avi"));
		assertEquals(2, ass.getCount());
		assertEquals(1500, ass.getCaptionByIndex(0).mSync);
		assertEquals("Bold, plain<BR>next", ass.getCaptionByIndex(0).mCaption);
		assertEquals(3000, ass.getCaptionByIndex(1).mSync);
	}

	@Test
	public void managerPicksSmiFirstIgnoresCaseAndFallsBack() throws IOException {
		write("Movie.SMI", SMI, "UTF-8");
		write("movie.srt", "1\n00:00:01,000 --> 00:00:02,000\nsrt\n", "UTF-8");
		// Movie.SMI is chosen for movie.avi over movie.srt, so base names match without regard to
		// case.
		assertTrue(CaptionManager.getCaptionFile(tmp.getRoot() + "/movie.avi").endsWith("Movie.SMI"));
		assertNull(CaptionManager.getCaptionFile(tmp.getRoot() + "/other.avi"));

		write("wrong.smi", "1\n00:00:01,000 --> 00:00:02,000\nsubrip inside\n", "UTF-8");
		CaptionManager manager = load(new File(tmp.getRoot(), "wrong.mp4"));
		// Content decides the parser: a .smi file holding SubRip text still yields its cue.
		assertEquals("subrip inside", manager.getCaptionByIndex(0).mCaption);
		// Reading the charset leaves no file open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			CaptionParser.getCharSet(tmp.getRoot() + "/wrong.smi", 0);
		// Twenty reads may add fewer than ten descriptors; a stream left open per call would add
		// twenty.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);

		CaptionManager none = new CaptionManager();
		assertEquals(CaptionManager.CAPTION_TYPE_NONE, none.isCaptionFileExist(tmp.getRoot() + "/x.mp4"));
		// With no caption file, getCaption gives null, not an empty string.
		assertNull(none.getCaption());
	}

	@Test
	public void lexerReadsCommentsScriptsAndClosingTags() {
		// One page covers each token kind: a spaced comment, a comment holding markup, an empty
		// comment, a script whose body has a '<', and a single-quoted attribute.
		Lexer lexer = new Lexer(new Page("<!-- a note --><!--<b>old</b>--><!----><script type=\"x\">if (a < b) go();</script><p class='c'>Hi</p>"));
		Node comment = lexer.getNextToken();
		assertTrue(comment instanceof CommentNode);
		assertEquals("a note", ((CommentNode) comment).getCommentString().trim());
		assertEquals("<b>old</b>", ((CommentNode) lexer.getNextToken()).getCommentString());
		assertEquals("", ((CommentNode) lexer.getNextToken()).getCommentString());
		TagNode script = (TagNode) lexer.getNextToken();
		assertEquals("script", script.getTagName());
		// Attribute names match regardless of case: type is found as TYPE.
		assertEquals("x", script.getAttribute("TYPE"));
		Node body = lexer.getNextToken();
		assertTrue(body instanceof ScriptValueNode);
		// The script body is one ScriptValueNode, so the '<' in a < b never starts a tag.
		assertEquals("if (a < b) go();", body.getParsedToken());
		TagNode end = (TagNode) lexer.getNextToken();
		assertTrue(end.isClosedTag());
		TagNode p = (TagNode) lexer.getNextToken();
		assertEquals("c", p.getAttribute("class"));
		assertEquals("Hi", lexer.getNextToken().getParsedToken());
		assertTrue(((TagNode) lexer.getNextToken()).isClosedTag());
		assertNull(lexer.getNextToken());
	}

	@Test
	public void youTubeLinksAndTimes() {
		// The id ends at '&', keeping '_' and '-' as id characters.
		assertEquals("abcDEF123_-", DownloadUrlParser.getVideoIDFromURL("https://www.youtube.com/watch?v=abcDEF123_-&t=1"));
		assertEquals("id1", DownloadUrlParser.getVideoIDFromURL("http://youtu.be/id1"));
		assertEquals("id2", DownloadUrlParser.getVideoIDFromURL("https://www.youtube.com/embed/id2"));
		assertEquals("id3", DownloadUrlParser.getVideoIDFromURL("http://m.youtube.com/watch?feature=x&v=id3"));
		assertEquals("id4", DownloadUrlParser.getVideoIDFromURL("vnd.youtube:id4"));
		assertNull(DownloadUrlParser.getVideoIDFromURL("http://example.com/watch?v=id5"));
		assertTrue(!DownloadUrlParser.isYouTubeUrl("http://example.com/video.mp4"));
		// 3665000 ms = 3665 s = 1 h 1 min 5 s, shown with hours; 5999 ms truncates to 5 s; a
		// negative time keeps its sign in front.
		assertEquals("1:01:05", Utils.stringForTime(3665000));
		assertEquals("0:05", Utils.stringForTime(5999));
		assertEquals("-0:05", Utils.stringForTime(-5000));
	}
}
