/*
 * Reads plain text from the cursor up to the next '<', stepping back over it so the next token
 * starts there; parent only labels the node in toString.
 */
package com.zaldeno.htmlparser;

/**
 * The text up to the next '<' or the end.
 */
public class TextNode extends Node {
	private TagNode parent;

	public TextNode(Page page, TagNode parent) {
		this.page = page;
		this.parent = parent;
	}

	@Override
	public void parse() {
		StringBuffer sbText = new StringBuffer();
		char c;
		while ((c = page.getNextChar()) != (char) Page.EOF) {
			if (c == '<') {
				page.setCursor(-1);
				break;
			}
			sbText.append(c);
		}
		parsedToken = sbText.toString();
	}

	@Override
	public String toString() {
		return "[TAG:" + index + "] TEXT" + (parent != null ? " in " + parent.getTagName() : "") + " /" + parsedToken;
	}
}
