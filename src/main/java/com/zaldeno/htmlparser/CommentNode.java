/*
 * Reads one "<!...>" construct from the Page, keeping every raw char in parsedToken and keeping
 * the body, without "<!", its leading dashes and the closing dashes, in commentString.
 */
package com.zaldeno.htmlparser;

public class CommentNode extends Node {
	/**
	 * Set when "<!" is not followed by '-', as in "<!DOCTYPE html>", so the first '>' ends the
	 * node; a dashed comment ends only at a '>' preceded by '-'.
	 */
	private boolean isTag = false;
	private String commentString = "";

	
	public CommentNode(Page page) {
		this.page = page;
	}
		
	public String getCommentString() {
		return this.commentString;
	}
	
	@Override
	public void parse() {
		int nCount;
		StringBuffer sbToken = new StringBuffer();
		StringBuffer sbString = new StringBuffer();
		
		char tmpChar = 0;
		while(true) {
			tmpChar = page.getNextChar();
			if (tmpChar == (char) Page.EOF) {
				break;
			}
			
			sbToken.append(tmpChar);
			if (tmpChar == '<') {
				if (page.getCurrentChar() == '!') {
					page.getNextChar();
					if (page.getCurrentChar() == '-') {
						while (page.getCurrentChar() == '-')
							page.getNextChar();
						continue;
					} else
						isTag = true;
					continue;
				}
				// Commented-out markup stays inside the comment.
				sbString.append(tmpChar);
				continue;
			} else if (tmpChar == '\'') {
				sbString.append(tmpChar);
				continue;
			} else if (tmpChar == '\"') {
				sbString.append(tmpChar);
				continue;
			}
			else if (tmpChar == '>') {
     		    // getCursor() - 2 is the char just before this '>'.
     		    if( isTag == true || page.getChar(page.getCursor() - 2) == '-') {
		    	    break;
				} else
					sbString.append(tmpChar);
		    	continue;           
		    }
			else if (tmpChar == '-') {
				// Skip '-' when only dashes stand between it and a '>' that closes the comment
				// within the next few chars
        		nCount = 0;
        		int nCursor = page.getCursor();
        		// In "x -->" each '-' sees only dashes up to '>' and is dropped, while the '-' in
        		// "a-b" sees 'b' and is kept.
        		do {
        			if (page.getChar(nCursor) == '>') {
        				break;
        			}
        			nCount = page.getChar(nCursor++) == '-' ? nCount + 1 : 5;
        		} while (nCount < 5) ;
        		if (nCount < 5)
				    continue;
        		}
			sbString.append(tmpChar);
		}
		this.parsedToken = sbToken.toString();
		this.commentString = sbString.toString();
	}	
	@Override
	public String toString() {
    	String sRet = "[TAG:" + index + "] COMMENT" + " /";		
    	sRet += commentString;

    	return sRet;
    }
}
