package com.zaldeno.htmlparser;

/**
 * A token the Lexer reads from a Page: parse() consumes it from the page's cursor.
 */
public abstract class Node {
	protected Page page;
	/**
	 * Starts empty, so getParsedToken never gives null before parse().
	 */
	protected String parsedToken = "";
	protected int index;

	public abstract void parse();

	public void setIndex(int index) {
		this.index = index;
	}

	public String getParsedToken() {
		return parsedToken;
	}
}
