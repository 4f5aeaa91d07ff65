/*
 * Builds caption items for one YouTube video. parse gets a video ID, fetches the video's list of
 * caption tracks and hands each track to getCaption. getCaption downloads that track's timed-text
 * XML and turns each text element into an item at its start time, plus a blank item at start plus
 * duration that clears the line. All items go into the inherited mItems list, which parse sorts
 * and then counts.
 */
package com.zaldeno.htmlparser;

import com.zaldeno.movieview.DownloadUrlParser;
import com.zaldeno.movieview.YoutubeCaption;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YouTubeCaptionParser extends CaptionParser {
	private static final String TAG = "YouTubeCaptionParser";
	
	@Override
	public int parse(String url, int encoding)
	{
		// vnd.youtube:ID, vnd.youtube://ID and the web addresses all give their video ID here.
		String videoID = DownloadUrlParser.getVideoIDFromURL(url);
		if (videoID != null) {
			YoutubeCaption youtubeCaption = new YoutubeCaption(videoID);
			youtubeCaption.requestCaptionListInfo();
			ArrayList<YoutubeCaption.CaptionInfo> capInfoList = youtubeCaption.getCapInfoList();
			if (capInfoList != null) {
				addClass("ALL");
				for (int i = 0; i < capInfoList.size(); i ++) {
					getCaption(videoID, capInfoList.get(i));
				}
				if(mItems.size() > 0) Collections.sort(mItems); // sorted from the least value to the highest value.
			}
		}
		// With no video ID or no caption list, nothing is added here.
		return mItems.size();
	}

	public void getCaption(String videoID, YoutubeCaption.CaptionInfo capInfo) {
		if (videoID == null || capInfo == null) return;
		// Only the track name is URL-encoded; the language code goes in as it is.
		String capUrl = "http://video.google.com/timedtext?v=" + videoID + "&lang=" + capInfo.lang_code + "&name=" + URLEncoder.encode(capInfo.name);
		Document doc = YoutubeCaption.getDocument(null, capUrl);
		if (doc != null) {
			long sync;
			long dur;
			// Every item from this track, blank ones included, carries this class number.
			int classNum = addClass(capInfo.lang_translated);
			NodeList nodes = doc.getElementsByTagName("transcript");
			if (nodes != null) {
				// Only the first transcript element is read.
				Element root = (Element) nodes.item(0);
				if (root != null) {
					nodes = root.getElementsByTagName("text");
					if (nodes != null) {
						CaptionItem beforeItem = null;
						for (int i = 0; i < nodes.getLength(); i ++) {
							Node node = nodes.item(i);
							if (node != null) {
								// A missing start or dur attribute leaves that value at 0.
								sync = 0;
								dur = 0;
								NamedNodeMap attr = node.getAttributes();
								if (attr != null) {
									Node valueNode = attr.getNamedItem("start");
									if (valueNode != null) sync = YoutubeCaption.timeToMs(valueNode.getNodeValue());
									valueNode = attr.getNamedItem("dur");
									if (valueNode != null) dur = YoutubeCaption.timeToMs(valueNode.getNodeValue());
								}
								// Example: a line at 1000 ms lasting 2000 ms leaves a blank
								// pending at 3000. If the next line starts at 5000, the blank is
								// added. If it starts at 3000 or earlier, the blank is dropped,
								// since the new line replaces the old one anyway.
								if (beforeItem != null && beforeItem.mSync < sync) {
									// put a empty caption item to erase current caption at this time.
									beforeItem.mCaption = ""; // erase captions at current caption item.
									mItems.add(beforeItem);
								}
								beforeItem = new CaptionItem();
								beforeItem.mSync = sync + dur; // vanish sync time of caption item.
								beforeItem.mClass = classNum;
								CaptionItem item = new CaptionItem();
								item.mSync = sync;
								item.mClass = classNum;
								if (node.getFirstChild() != null) item.mCaption = node.getFirstChild().getNodeValue();
								else item.mCaption = "";
								mItems.add(item);
							}
						}
						// The last line ends at its end time too.
						if (beforeItem != null) {
							beforeItem.mCaption = "";
							mItems.add(beforeItem);
						}
					}
				}
			}
		}
	}
}
