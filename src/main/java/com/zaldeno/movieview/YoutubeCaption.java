/*
 * Fetches caption track information for one video id from a timedtext web service and parses the
 * XML replies. getDocument sends an HTTP GET and returns a parsed DOM only for status 200, or null
 * on any other status or exception. requestCaptionListInfo builds the list URL from the
 * constructor's id and appends one CaptionInfo per track element to the list that getCapInfoList
 * returns. getCaption requests one track's transcript using a CaptionInfo's language code and
 * name, and reads start and dur attributes through timeToMs. All requests run synchronously on the
 * calling thread.
 */
package com.zaldeno.movieview;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YoutubeCaption {
	private static final String TAG = YoutubeCaption.class.getSimpleName();
	/**
	 * Inner class, so each instance needs an enclosing YoutubeCaption. Each string field stays
	 * null when its attribute is absent, and lang_default is true only for the value "true" in any
	 * letter case.
	 */
	public class CaptionInfo{
		public String id;
		public String name;
		public String lang_code;
		public String lang_original;
		public String lang_translated;
		public boolean lang_default;
	}
	
	/**
	 * Filled only by requestCaptionListInfo and never cleared, so calling that method twice
	 * appends the tracks again.
	 */
	private ArrayList<CaptionInfo> mCapInfoList;
	private String mVideoID;
	
	public YoutubeCaption(String strID)
	{
		mVideoID = strID;
		mCapInfoList = new ArrayList<CaptionInfo>();
	}
	
	public ArrayList<CaptionInfo> getCapInfoList()
	{
		return mCapInfoList;
	}
	
	private final static String 	CONSTANT_TRUE				= "true";
	public static final String YOUTUBE_CAPTION_URL = "http://video.google.com/timedtext";
	
	/**
	 * A null client is replaced by a new DefaultHttpClient for this one request.
	 */
	public static Document getDocument(HttpClient client, String strUrl) {
		Document result = null;

		try {
			if(client == null) 
				client = new DefaultHttpClient();
			HttpGet get = new HttpGet(strUrl);
			HttpResponse response = client.execute(get);
			final int statusCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "getDocument : " + String.valueOf(statusCode));
			if (statusCode == HttpStatus.SC_OK) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Turns off external general and parameter entities. A parser that lacks these
				// features keeps its defaults and parsing still goes ahead.
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// parser does not support these features
				}
				// Parses the response body stream straight into a DOM tree.
				result = factory.newDocumentBuilder().parse(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	public void requestCaptionListInfo()
	{
		try
		{
		if(mVideoID == null)
			return;
		// For the id abc the query is "?v=abc&type=list". The id is appended without URL encoding.
		String strUrl = YOUTUBE_CAPTION_URL + "?v=" + mVideoID +"&type=list";
		Document doc = getDocument(null, strUrl);
		if(doc != null)
		{
			// Only the first transcript_list element is used. item(0) returns null when none
			// exists, and the elem check handles that.
			NodeList nlist = doc.getElementsByTagName("transcript_list");
			if(nlist != null)
			{
			    Element elem = (Element)nlist.item(0);
			    if(elem != null)
			    {
			    	NodeList nlist_track = elem.getElementsByTagName("track");
			    	if(nlist_track != null)
			    	{
			    	    for(int i=0; i< nlist_track.getLength(); i++)
			    	    {
			    	    	Node node_track = nlist_track.item(i);
			    	    	if(node_track != null)
			    	    	{
			    	    		CaptionInfo info = new CaptionInfo();
			    	    		
			    	    		NamedNodeMap nnMap = node_track.getAttributes();
			    	    		if(nnMap != null)
			    	    		{
			    	    		    Node node_id = nnMap.getNamedItem("id");
			    	    		    if( node_id != null)
			    	    			    info.id = node_id.getNodeValue();
			    	    		    Node node_name = nnMap.getNamedItem("name");
			    	    		    if(node_name != null)
			    	    			    info.name = node_name.getNodeValue();
			    	    		    Node node_lang_code = nnMap.getNamedItem("lang_code");
			    	    		    if(node_lang_code != null)
			    	    			    info.lang_code = node_lang_code.getNodeValue();
			    	    		    Node node_lang_original = nnMap.getNamedItem("lang_original");
			    	    		    if(node_lang_original != null)
			    	    			    info.lang_original = node_lang_original.getNodeValue();
			    	    		    Node node_lang_translated = nnMap.getNamedItem("lang_translated");
			    	    		    if(node_lang_translated != null)
			    	    			    info.lang_translated = node_lang_translated.getNodeValue();
			    	    		    Node node_lang_default = nnMap.getNamedItem("lang_default");
			    	    		    if(node_lang_default != null)
			    	    		    {
			    	    		    	if(CONSTANT_TRUE.equalsIgnoreCase(node_lang_default.getNodeValue()))
			    	    			    info.lang_default = true;
			    	    		    	else
			    	    			    info.lang_default = false;
			    	    		    }
			    	    		    
			    	    		    // An entry is added only when attributes were present, even if
			    	    		    // none of the named ones matched.
			    	    		    mCapInfoList.add(info);
			    	    		}
			    	    	}
			    	    }
			    	}
			    }
			}
		}
		} catch(Exception e)
		{
			// Entries added before an exception stay in the list.
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public void getCaption(String strID, CaptionInfo capInfo)
	{
		if(strID == null || capInfo == null)
			return;
		// Uses the strID argument, not the stored video id. Only the track name is URL-encoded,
		// with the platform default charset; lang_code is appended as is.
		String strUrl = YOUTUBE_CAPTION_URL + "?v=" + strID +"&lang=" + capInfo.lang_code + "&name=" + URLEncoder.encode(capInfo.name);
		Document doc = getDocument(null, strUrl);
		if(doc != null)
		{
			NodeList nTranscriptList = doc.getElementsByTagName("transcript");
			if(nTranscriptList != null)
			{
				// Only the first transcript element is read. An empty reply leaves elemTranscript
				// null and ends the method.
				Element elemTranscript = (Element)nTranscriptList.item(0);
				if(elemTranscript != null)
				{
					NodeList nTextList = elemTranscript.getElementsByTagName("text");
					if(nTextList != null)
					{
						for(int i=0; i< nTextList.getLength(); i++)
						{
							Node nText = nTextList.item(i);
							if(nText != null)
							{
								NamedNodeMap nnMap = nText.getAttributes();
								if(nnMap != null)
								{
									// The start and dur attributes are converted to whole
									// milliseconds by timeToMs.
									Node nStart = nnMap.getNamedItem("start");
									if(nStart!= null)
									{
										String tCurTime = nStart.getNodeValue();
									    long nCurTime = timeToMs(tCurTime);
									}
									Node nDur = nnMap.getNamedItem("dur");
									if(nDur != null)
									{
									    String strEndTime = nDur.getNodeValue();
									    long nEndTime = timeToMs(strEndTime);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses decimal text and multiplies it by 1000. Text that is not a number is logged and gives
	 * 0.
	 */
	public static long timeToMs(String tStr)
	{
		long lResult = 0;
		double dResult = 0.0f;
		try {
			dResult = Double.parseDouble(tStr);
	    } catch (NumberFormatException e) {
	    	Log.d(TAG, e.toString());
	    }
		dResult = dResult * 1000;
		// The cast truncates toward zero, so "12.3456" becomes 12345.6 and then 12345.
		lResult = (long)dResult;
		return lResult;
	}
}
