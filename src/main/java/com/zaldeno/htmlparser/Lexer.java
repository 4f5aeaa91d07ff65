/*
 * Splits a Page into nodes, one per getNextToken call, and returns null at end of input. "<!"
 * starts a CommentNode, any other '<' starts a TagNode, and other chars start a TextNode; line
 * breaks between tokens are skipped. latestTag holds the last tag whose isClosedTag is false, so
 * after "<script>" the next call hands the script body to ScriptValueNode instead of lexing it as
 * markup. currentIndex numbers tokens from 1.
 */
package com.zaldeno.htmlparser;

import java.io.IOException;

public class Lexer {
	
	private static final String TAG = "Lexer"; 
	
	private Page page = null;
	private int currentIndex = 0;
	private TagNode latestTag;
	
	public Lexer(Page page) {
		this.page = page;
		currentIndex = 0;
	}

	
	public Lexer(String sPath, int nTimeOut) throws IOException {
		this.page = new Page(sPath, nTimeOut);
		currentIndex = 0;
	}

		
	public Node getNextToken() {
		char tmpChar;
		currentIndex++;
		while (true) {
			tmpChar = page.getNextChar();
					
			if (tmpChar == (char) Page.EOF)
				return null;
			else if (latestTag != null && latestTag.getTagName().equalsIgnoreCase("script")) {
				// This branch runs before the line-break skip, so a line break right after
				// "<script>" is not discarded here.
				page.setCursor(-1);
				ScriptValueNode node = new ScriptValueNode(page, latestTag);
				node.parse();
				latestTag = null;
				node.setIndex(currentIndex);
				return node;
			}
			else if (tmpChar == '<') {
				int cursor = this.page.getCursor();
				//Check this tag is comment or not
				if (this.page.getChar(cursor) == '!') {
					this.page.setCursor(-1);
					CommentNode comment = new CommentNode(this.page);
					comment.parse();
					comment.setIndex(currentIndex);
					return comment;
				} else {

					this.page.setCursor(-1);
					TagNode tag = this.parseTag();
					if (tag.isClosedTag() == false)
						latestTag = tag;
					else
						latestTag = null;
					tag.setIndex(currentIndex);
					return tag;
				}
			} else if (tmpChar == '\n' || tmpChar == '\r') {
				continue;
			} else {
				break;
			}
		}
		
		//get text node
		this.page.setCursor(-1);
		TextNode text;
		if (latestTag != null) {
			if (latestTag.getTagName().equalsIgnoreCase("script"))
			    text = new TextNode(page, latestTag);
			else
				text = new TextNode(page, null);
		}
		else {
			text = new TextNode(page, null);
		}
		
		text.parse();
		text.setIndex(currentIndex);
		return text;
	}

	private TagNode parseTag() {
		TagNode tag = new TagNode(page);
		tag.parse();
		return tag;
	}
	
}
