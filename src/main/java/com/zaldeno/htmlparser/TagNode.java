/*
 * Reads one tag from the page, starting at its '<' and stopping after its '>' or at the end of the
 * text. The name is read first. A loop then reads attribute names with optional quoted or bare
 * values, and a '/' just before '>' marks the tag closed. Every consumed character is also
 * appended to parsedToken, so the raw tag text can be passed on unchanged.
 */
package com.zaldeno.htmlparser;

import java.util.HashMap;
import java.util.Locale;

/**
 * A tag from '<' to '>': its name, its attributes (names in lower case) and whether it closes,
 * as "</p>" or "<br/>" do.
 */
public class TagNode extends Node {
	private String tagName = "";
	private boolean closed = false;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public TagNode(Page page) {
		this.page = page;
	}

	public String getTagName() {
		return tagName;
	}

	public boolean isClosedTag() {
		return closed;
	}

	public String getAttribute(String name) {
		return attributes.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public void parse() {
		StringBuffer sbToken = new StringBuffer();
		// Consumes the '<'; a '/' right after it marks a closing tag such as </p>.
		sbToken.append(page.getNextChar());
		if (page.getCurrentChar() == '/') {
			closed = true;
			sbToken.append(page.getNextChar());
		}
		tagName = readWord(sbToken, true);
		while (true) {
			skipSpaces(sbToken);
			char c = page.getCurrentChar();
			if (c == (char) Page.EOF)
				break;
			if (c == '>') {
				sbToken.append(page.getNextChar());
				break;
			}
			if (c == '/') {
				sbToken.append(page.getNextChar());
				if (page.getCurrentChar() == '>')
					closed = true;
				continue;
			}
			// After skipSpaces, a name comes out empty only when the cursor is on '='. That
			// character is then taken into the token so the loop moves on.
			String name = readWord(sbToken, true);
			if (name.length() == 0) {
				sbToken.append(page.getNextChar());
				continue;
			}
			String value = null;
			skipSpaces(sbToken);
			if (page.getCurrentChar() == '=') {
				sbToken.append(page.getNextChar());
				skipSpaces(sbToken);
				char quote = page.getCurrentChar();
				if (quote == '"' || quote == '\'') {
					StringBuffer sbValue = new StringBuffer();
					sbToken.append(page.getNextChar());
					// A quoted value runs to the matching quote, spaces and '>' included; an
					// unclosed quote takes the rest of the page.
					while ((c = page.getNextChar()) != (char) Page.EOF && c != quote)
						sbValue.append(c);
					sbToken.append(sbValue).append(quote);
					value = sbValue.toString();
				} else {
					value = readWord(sbToken, false);
				}
			}
			// An attribute without '=' is stored with a null value, and a repeated name keeps the
			// last value.
			attributes.put(name.toLowerCase(Locale.ROOT), value);
		}
		parsedToken = sbToken.toString();
	}

	private void skipSpaces(StringBuffer sbToken) {
		while (Character.isWhitespace(page.getCurrentChar()))
			sbToken.append(page.getNextChar());
	}

	/**
	 * Reads up to a space, '>' or the end; a name also stops at '=' and '/'.
	 */
	private String readWord(StringBuffer sbToken, boolean name) {
		StringBuffer sbWord = new StringBuffer();
		char c = page.getCurrentChar();
		while (c != (char) Page.EOF && c != '>' && !Character.isWhitespace(c)
				&& !(name && (c == '=' || c == '/'))) {
			sbWord.append(page.getNextChar());
			c = page.getCurrentChar();
		}
		sbToken.append(sbWord);
		return sbWord.toString();
	}

	@Override
	public String toString() {
		return "[TAG:" + index + "] " + (closed ? "/" : "") + tagName + " " + attributes;
	}
}
