/*
 * Declares how a caption format's parser is filled from a file and then queried by time, by index
 * and by caption class.
 */
package com.zaldeno.htmlparser;

/**
 * What CaptionManager asks of a caption format's parser.
 */
public interface ICaptionParser {
	int getClassCount();
	String[] getClasses();
	int getClassIndex();
	int setClass(String sClassName);
	void resetCaption();
	int getCaptionIndex(long currentTime);
	String getCaption();
	String getCaption(int nIndex);
	CaptionItem getCaptionByIndex(int nIndex);
	int getCount();
	int parse(String sFilePath, int nSubType);
	String getCaptionList(int nIndex);
}
