package com.zaldeno.htmlparser;

import java.io.IOException;

/**
 * The text of a document with a cursor. getNextChar returns the character at the cursor and moves
 * past it; past the end every read gives (char) EOF.
 */
public class Page {
	public static final int EOF = -1;

	private String text;
	private int cursor = 0;

	public Page(String text) {
		this.text = text;
	}

	public Page(String sPath, int nTimeOut) throws IOException {
		this(CaptionParser.readText(sPath, 0, nTimeOut));
	}

	public char getChar(int i) {
		if (i < 0 || i >= text.length())
			return (char) EOF;
		return text.charAt(i);
	}

	public char getCurrentChar() {
		return getChar(cursor);
	}

	public char getNextChar() {
		char c = getChar(cursor);
		// The cursor stops at text.length(), so reads past the end keep giving EOF without moving
		// it.
		if (cursor < text.length())
			cursor++;
		return c;
	}

	public int getCursor() {
		return cursor;
	}

	/**
	 * Moves the cursor by the given number of characters; -1 steps back one.
	 */
	public void setCursor(int nMove) {
		// Clamped to 0 through text.length(); for example, -1 at position 0 stays at 0.
		cursor = Math.max(0, Math.min(text.length(), cursor + nMove));
	}
}
