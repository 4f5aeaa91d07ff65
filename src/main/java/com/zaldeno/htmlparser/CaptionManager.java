/*
 * Finds a subtitle source for a video path, picks a parser for it and forwards caption queries to
 * that parser. isCaptionFileExist must run first, because it sets mPath and nCapType, and parse
 * reads those to choose and run a parser that it keeps in mCpation. Every getter delegates to
 * mCpation and returns a default (0, -1 or null) until parse has run, and again after clear. Local
 * captions are searched for beside the video under the same base name. Http captions are probed by
 * opening candidate URLs, and YouTube captions by asking YoutubeCaption for its caption list.
 */
package com.zaldeno.htmlparser;

import android.net.Uri;
import android.util.Log;

import com.zaldeno.movieview.DownloadUrlParser;
import com.zaldeno.movieview.YoutubeCaption;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CaptionManager {
	private static final String TAG = "CaptionManager";
	
	/**
	 * Codes returned by isCaptionFileExist and stored in nCapType; parse picks its first parser
	 * from them.
	 */
	public static final int CAPTION_TYPE_NONE = 0;
	public static final int CAPTION_TYPE_SMI = 1;
	public static final int CAPTION_TYPE_SRT = 2;
	public static final int CAPTION_TYPE_YOUTUBE = 3;
	public static final int CAPTION_TYPE_SBV = 4;
	public static final int CAPTION_TYPE_ASS = 5;
	
	/**
	 * Parser created by the latest parse call, kept even when its parse returned 0; null before
	 * parse and after clear.
	 */
	private ICaptionParser mCpation;
	
	private int nCapType;
	
	/**
	 * Caption path or URL found by getCaptionFile, or the video path itself for YouTube sources;
	 * null when nothing was found.
	 */
	private String mPath;
	
	/**
	 * Swaps the extension after the last dot for sExt, then looks in the same directory for a
	 * regular file whose absolute path equals that name ignoring case. For example,
	 * "/sd/Movie.MP4" with ".srt" finds "/sd/MOVIE.SRT". Returns null when the name has no dot
	 * after its first char or when no file matches.
	 */
	private static String findCaptionFile(String sFileName, String sExt) {
		int nPos = sFileName.lastIndexOf('.');
		if (nPos > 0) {
			final String captionPath = sFileName.substring(0, nPos).toLowerCase() + sExt;
			File file = new File(sFileName);
			File dir = new File(file.getParent());
			File[] files = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile() && pathname.getAbsolutePath().compareToIgnoreCase(captionPath) == 0) 
					    return true;
					else 
						return false;
				}
				
			});
			// listFiles gives null when the directory cannot be read; if several names differ only
			// in case, the first one listed wins.
			if (files != null && files.length >= 1)
				return files[0].getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Builds the candidate by swapping the extension, so ".../v.mp4" with ".smi" gives
	 * ".../v.smi". The candidate counts as present only if opening its stream succeeds; the stream
	 * is closed at once, and any failure is logged and treated as absent.
	 */
	private static String findHttpFile(String sUrl, String sExt) {
		int nPos = sUrl.lastIndexOf('.');
		if (nPos > 0) {
			String captionUrl = sUrl.substring(0, nPos) + sExt;
			// Try to check if the caption file exist
			boolean bSuccess = false;
			URL url;
			InputStream stream;
		 	try {
		 		url = new URL(captionUrl);
	    		stream = url.openStream();
	    		if (stream != null) {
	    			bSuccess =true;
	    			stream.close();
	    		}
	    	} catch (NullPointerException e) {
	    		Log.d(TAG, "findHttpFile fail : " + e.getMessage());
	    	} catch (MalformedURLException e) {
	    		Log.d(TAG, "findHttpFile fail : " + e.getMessage());
	    	} catch (IOException e) {
	    		Log.d(TAG, "findHttpFile fail : " + e.getMessage());
	    	} 
		 	
		 	if (bSuccess) {
		 	  return captionUrl;
		 	}
		}
		return null;
	}
	
	/**
	 * Tries .smi, .smil, .srt, .sbv, .ass and .ssa in that order and returns the first hit. Names
	 * starting with "http" are probed over the network and all others on disk; null input returns
	 * null.
	 */
	public static String getCaptionFile(String sFileName) {
		String sCaption = null;
		if (sFileName != null) {
			if (sFileName.startsWith("http")) {
				sCaption = CaptionManager.findHttpFile(sFileName, ".smi");
				if (sCaption == null) {
					sCaption = CaptionManager.findHttpFile(sFileName, ".smil");
				}
				if (sCaption == null) {
					sCaption = CaptionManager.findHttpFile(sFileName, ".srt");
					}
				if (sCaption == null) {
					sCaption = CaptionManager.findHttpFile(sFileName, ".sbv");
				}
				if (sCaption == null) {
					sCaption = CaptionManager.findHttpFile(sFileName, ".ass");
				}
				if (sCaption == null) {
					sCaption = CaptionManager.findHttpFile(sFileName, ".ssa");
				}
			} else {
				sCaption = CaptionManager.findCaptionFile(sFileName, ".smi");
				if (sCaption == null) {
					sCaption = CaptionManager.findCaptionFile(sFileName, ".smil");
				}
				if (sCaption == null) {
					sCaption = CaptionManager.findCaptionFile(sFileName, ".srt");
				}
				if (sCaption == null) {
				  sCaption = CaptionManager.findCaptionFile(sFileName, ".sbv");
				}
				if (sCaption == null) {
					sCaption = CaptionManager.findCaptionFile(sFileName, ".ass");
				}
				if (sCaption == null) {
					sCaption = CaptionManager.findCaptionFile(sFileName, ".ssa");
				}
			}
		}		
		return sCaption;
	}
	
	/**
	 * Returns a CAPTION_TYPE_* code rather than a boolean, and as a side effect sets mPath and
	 * nCapType, which parse depends on. sFileName must not be null.
	 */
	public int isCaptionFileExist(String sFileName) {
		nCapType = CAPTION_TYPE_NONE;
		// YouTube sources keep the video path in mPath; their type is YOUTUBE only when the
		// caption list is not empty, otherwise NONE.
		if (sFileName.toLowerCase().startsWith("vnd.youtube")) {
			mPath = sFileName;
			nCapType = checkYouTubeCaption(mPath);
		} else if (sFileName.toLowerCase().startsWith("http") && DownloadUrlParser.isYouTubeUrl(sFileName)) {
			mPath = sFileName;
			nCapType = checkYouTubeCaption(mPath);
		}
		else {
			mPath = getCaptionFile(sFileName);
			if (mPath != null ) {
				if (mPath.toLowerCase().endsWith(".smi") || mPath.toLowerCase().endsWith(".smil") ) {
					nCapType = CAPTION_TYPE_SMI;
				} else if (mPath.toLowerCase().endsWith(".sbv")) {
					nCapType = CAPTION_TYPE_SBV;
				}else if (mPath.toLowerCase().endsWith(".ass") || mPath.toLowerCase().endsWith(".ssa")) {
					nCapType = CAPTION_TYPE_ASS;
				} else {
					// Only .srt is left among the extensions getCaptionFile tries, so any other
					// file found maps to SRT.
					nCapType =  CAPTION_TYPE_SRT;
				}
			}
		}
		return nCapType;
	}
	
	private int checkYouTubeCaption(String sTarget) {
		String videoID;
		if(sTarget.toLowerCase().startsWith("vnd.youtube")) {
			videoID = Uri.parse(sTarget).getEncodedSchemeSpecificPart();
			if (videoID.startsWith("//") == true)
				videoID = videoID.replaceFirst("//", "");
		} else {
			videoID = DownloadUrlParser.getVideoIDFromURL(sTarget);
		}
		if (videoID != null) {
			YoutubeCaption youtubeCap = new YoutubeCaption(videoID);
			youtubeCap.requestCaptionListInfo();
			ArrayList<YoutubeCaption.CaptionInfo> capInfoList = youtubeCap.getCapInfoList();
			if (capInfoList != null && capInfoList.size() > 0) {
				return CAPTION_TYPE_YOUTUBE;		
			}
			
		}
		return CAPTION_TYPE_NONE;
	}
	
	/**
	 * YouTube sources use YouTubeCaptionParser alone. For files, the parser matching nCapType runs
	 * first and a result of 0 counts as failure, after which SrtParser and then SmiParser are
	 * tried on the same mPath. SRT has no dedicated branch, so it starts directly with SrtParser.
	 * The result is 0 when every parser tried returned 0, and nFormat is passed through unchanged.
	 */
	public int parse(int nFormat) {
		int result = 0;
		if (nCapType == CAPTION_TYPE_YOUTUBE) {
			mCpation = new YouTubeCaptionParser();
			if (mCpation != null)
				result = mCpation.parse(mPath, nFormat);
		}
		else {
			if (nCapType == CAPTION_TYPE_SMI) {
				mCpation = new SmiParser();
				if (mCpation != null)
				    result = mCpation.parse(mPath, nFormat);
			} else if (nCapType == CAPTION_TYPE_SBV) {
				mCpation = new SbvParser();
				if (mCpation != null)
				    result = mCpation.parse(mPath, nFormat);
			}
			else if (nCapType == CAPTION_TYPE_ASS) {
				mCpation = new AssParser();
				if (mCpation != null)
				    result = mCpation.parse(mPath, nFormat);
			}
			
			if (result == 0) {
			    mCpation = new SrtParser();
			    if (mCpation != null)
		    	    result = mCpation.parse(mPath, nFormat);
			
				if (result == 0) {
					mCpation = new SmiParser();
				    if (mCpation != null)
			    	    result = mCpation.parse(mPath, nFormat);
				}
			}
		}
		return result;
	}
	
	/**
	 * Drops only the parser, so the getters return defaults again; mPath and nCapType stay, and
	 * parse can run again without a new isCaptionFileExist.
	 */
	public void clear() {
		if (mCpation != null)
			mCpation = null;
	}
	
	public int getClassCount() {
		int result = 0;
		if (mCpation != null) {
			result = mCpation.getClassCount();
		}
		return result;
	}
	
	public String[] getClasses() {
		String[] result = null;
		if (mCpation != null) {
			result =  mCpation.getClasses();
		}
		return result;
	}
	
	public int getClassIndex() {
		int result = -1;
		if (mCpation != null) {
			result = mCpation.getClassIndex();
		}
		return result;
	}
	
	public int setClass(String sClassName) {
		int result = -1;
		if (mCpation != null) {
			result = mCpation.setClass(sClassName);
		}
		return result;
	}
	
	public void resetCaption() {
		if (mCpation != null) {
			mCpation.resetCaption();
		}
	}
	
	public int getCaptionIndex(long sync) {
		int result = -1;
		if (mCpation != null) {
			result = mCpation.getCaptionIndex(sync);
		}
		return result;
	}
	
	public String getCaption() {
		String result = null;
		if (mCpation != null) {
			result = mCpation.getCaption();
		}
		return result;
	}
	
	public String getCaption(int nIndex) {
		String result = null;
		if (mCpation != null) {
			result = mCpation.getCaption(nIndex);
		}
		return result;
	}
	
	public CaptionItem getCaptionByIndex(int nIndex) {
		CaptionItem result = null;
		if (mCpation != null) {
			result = mCpation.getCaptionByIndex(nIndex);
		}
		return result;
	}
	
	public int getCount() {
		int nRet = 0;
		if (mCpation != null) {
			nRet = mCpation.getCount();
		}
		
		return nRet;
	}
	
	public String getCaptionList(int classIndex) {
		String result = null;
		if (mCpation != null) {
			result = mCpation.getCaptionList(classIndex);
		}
		return result;
	}
	
	/**
	 * Returns mPath as set by isCaptionFileExist; for YouTube sources this is the video path, not
	 * a caption file.
	 */
	public String getCaptionFile() {
		return mPath;
	}
}
