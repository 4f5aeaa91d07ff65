package com.zaldeno.htmlparser;

/**
 * The body of a script tag, up to its closing "</script" tag, which is left for the next token.
 */
public class ScriptValueNode extends Node {
	private TagNode tag;

	public ScriptValueNode(Page page, TagNode tag) {
		this.page = page;
		this.tag = tag;
	}

	@Override
	public void parse() {
		StringBuffer sbText = new StringBuffer();
		String end = "</" + tag.getTagName().toLowerCase();
		char c;
		while ((c = page.getNextChar()) != (char) Page.EOF) {
			sbText.append(c);
			if (c == '<' && page.getCurrentChar() == '/') {
				// getNextChar has already moved past '<', so start steps back onto it.
				int start = page.getCursor() - 1;
				StringBuffer sbEnd = new StringBuffer();
				for (int i = 0; i < end.length(); i++)
					sbEnd.append(page.getChar(start + i));
				if (sbEnd.toString().equalsIgnoreCase(end)) {
					// Drops the '<' already appended and steps back onto it, leaving the closing
					// tag for the next token.
					sbText.setLength(sbText.length() - 1);
					page.setCursor(-1);
					break;
				}
			}
		}
		parsedToken = sbText.toString();
	}

	@Override
	public String toString() {
		return "[TAG:" + index + "] SCRIPT /" + parsedToken;
	}
}
