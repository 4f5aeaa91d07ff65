/*
 * Reads a "<!-- ... -->" span from the Page as CommentNode does, but tracks quotes so that '<',
 * '>' and '-' inside quoted text stay as text and cannot end the comment. Raw chars go to
 * parsedToken and the body goes to commentString.
 */
package com.zaldeno.htmlparser;

public class CommentTagNode extends Node {
	private String commentString = "";

	
	public CommentTagNode(Page page) {
		this.page = page;
	}
		
	public String getCommentString() {
		return this.commentString;
	}
	
	@Override
	public void parse() {
		int nCount;
		// Each flag flips on every quote of its own kind, independently of the other flag.
		boolean inString = false;
		boolean inString2 = false;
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
				if (inString || inString2) {
					sbString.append(tmpChar);
					continue;
				}
				// An unquoted "<!" and the dashes after it are dropped from the body, so a nested
				// opener adds nothing.
				if (page.getCurrentChar() == '!') {
					page.getNextChar();
					while (page.getCurrentChar() == '-')
						page.getNextChar();
					continue;
				}
				sbString.append(tmpChar);
				continue;
			} else if (tmpChar == '\'') {
				inString = !inString;
				sbString.append(tmpChar);
				continue;
			} else if (tmpChar == '\"') {
				inString2 = !inString2;
				sbString.append(tmpChar);
				continue;
			}
			else if (tmpChar == '>') {
     		    if (inString || inString2) {
     		    	sbString.append(tmpChar);
     		    	continue;
     		    }
			    // Only a '>' right after '-', as in "-->", ends the node; in "a > b" the '>' is
			    // kept as text.
			    if (page.getChar(page.getCursor() - 2) != '-') {
			    	sbString.append(tmpChar);
			    	continue;
			    }
			    commentString = sbString.toString();
			    break;
		    }
			else if (tmpChar == '-') {
				if(inString || inString2) {
					sbString.append(tmpChar);
        		    continue;
        	    }
				// Skip '-' when only dashes stand between it and a '>' that closes the comment
				// within the next few chars
				nCount = 0;
        		// A '-' followed only by dashes up to a nearby '>' is dropped, so closing dashes
        		// stay out of the body.
        		int nCursor = page.getCursor();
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
    	String sRet = "[TAG:" + index + "] COMMENT TAG" + " /";		
    	sRet += commentString;

    	return sRet;
    }
}
