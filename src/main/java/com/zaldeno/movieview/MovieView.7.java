package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity 
	implements MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener {

	// Playback offset to seek to once playback actually starts, in msec.
	private int mPositionWhenPaused = -1;
	
	private boolean mWasPlayingWhenPaused = false;
	private boolean mStartPlay = false;
	// Playing state before the bookmark screen paused playback.
	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;

	private VideoViewEx mVideoView;
	private int mLastCaptionPosition = -1;

    private ImageButton mPauseButton;
    private ImageButton mPauseButton2;
    private ImageButton mPauseButtonforList;
    private ImageButton mLockButton;
    private ImageButton mAspectButton;
    
    private boolean	mbForRightHands = false;

    private long mDuration;
    private int mABRepeatMode = 0; 
    private int mABRepeatStart = -1; 
    private int mABRepeatEnd = -1;
    
	private boolean mShowCaptoin = true;
	private float mCaptionSize = 14;
	private long mCaptionColor = 0xffffffff;
	private boolean mUseRuby = false;
	private boolean mIsCaptoinRuby = false;
	private RelativeLayout mCaptionPannel;
	private View mInnerCaptionPannel;
	private TextView mCaption;
	private TextView mCaption2;
	private TextView mCaptionOut;
	private TextView mCaption2Out;
	private View mCaptionpanelRight;

    private ImageButton mCaptionOnOff;
    private TextView mCaptionOnOffTitle;

    private ImageButton mCaptionListButton;
    private ImageButton mCaptionListButton2;
    private CaptionListAdapter mListAdapter; //the adapter for the listview
    private	ListView    mlv;
    
	private CaptionManager mSmi;
	private int mLastCaptionIndex = -1;

	private String mLastPlayFile = null;
	private boolean mSentPlayMessage;
	private boolean mSmiExist = false;
	private boolean mSmiDecodeEnd = false;
	private int  mInternalDB;
	private int mMovie_ID = -1;
	private int mbAspectMode = 0;
	private String DATA = null;

    private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (!mVideoView.isPlaying()) {
           		doPauseResume();
        	}
        	ShowListPannel(!mbShowList);
        }   	
   };

   AdapterView.OnItemClickListener mListClicklistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	onSeekByCaption(position);
        }
    };

	private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener() {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    	showQucikActionBar(view, position);
	        return false;
	    }
	 };

	// Ruby captions are drawn as two stacked layouts: the text and its shadow.
	private void displayCaption(String caption) {
		if (mIsCaptoinRuby) {
			// Child 0 is kept and every view after it is removed, so layouts added by the previous
			// ruby caption do not pile up.
			int count= mCaptionPannel.getChildCount() - 1;
			if (count > 0)
				mCaptionPannel.removeViews(1, count);
			mInnerCaptionPannel.setVisibility(View.VISIBLE);
			mCaption.setVisibility(View.VISIBLE);
			mCaptionOut.setVisibility(View.VISIBLE);
			mCaption2.setVisibility(View.VISIBLE);
			mCaption2Out.setVisibility(View.VISIBLE);
		}
		// Ruby layout applies only when ruby is enabled, the aspect mode is not 4 and the text
		// holds an <RT> tag; otherwise the fixed caption views are reused.
		if ( (mUseRuby) && (mbAspectMode != 4) && caption.contains("<RT>")) {
			mInnerCaptionPannel.setVisibility(View.GONE);
			mCaption.setVisibility(View.GONE);
			mCaptionOut.setVisibility(View.GONE);
			mCaption2.setVisibility(View.GONE);
			mCaption2Out.setVisibility(View.GONE);
			String[] captions = caption.split("<BR>");
			if (captions.length > 0) {
				LinearLayout captionBox = new LinearLayout(this);
				captionBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
				captionBox.setOrientation(LinearLayout.VERTICAL);
				LinearLayout captionBoxBack = new LinearLayout(this);
				captionBoxBack.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT));
				captionBoxBack.setOrientation(LinearLayout.VERTICAL);

				TagProcess tagProcess = new TagProcess();
				for (int i = 0; i < captions.length; i++) {
					String str1 = captions[i];
					if (str1.contains("<RT>")) {
						RelativeLayout repeatCaptionBox = new RelativeLayout(this);
						repeatCaptionBox.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
								LayoutParams.WRAP_CONTENT));
						RelativeLayout repeatCaptionBoxBack = new RelativeLayout(this);
						repeatCaptionBoxBack.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
								LayoutParams.WRAP_CONTENT));
						
						LinearLayout captionLayout = new LinearLayout(this);
						RelativeLayout.LayoutParams params = 
								new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
										LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
						captionLayout.setLayoutParams(params);
						captionLayout.setOrientation(LinearLayout.HORIZONTAL);

						LinearLayout captionLayoutBack = new LinearLayout(this);
						RelativeLayout.LayoutParams params2 = 
							new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT);
						params2.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
						captionLayoutBack.setLayoutParams(params2);
						captionLayoutBack.setOrientation(LinearLayout.HORIZONTAL);
						
						// Each <RUBY> segment becomes its own partial view in one horizontal row,
						// so base text and its reading line up side by side.
						String[] str2 = str1.split("<RUBY>");
						for (int j = 0; j < str2.length; j++) {
							String str3 = str2[j];
							if (str3.length() < 1) 
								continue;
							if (str3.contains("<RT>")) {
								StringBuffer strCaption = new StringBuffer();
								StringBuffer strRuby = new StringBuffer();
								String text[] = str3.split("</RUBY>");
								if (text.length > 0) {
									String str[] = text[0].split("<RT>");

									if (str.length > 0) {
										strCaption.append(str[0]);
									}
									
									// Splitting "A<RT>r</RT>B" on <RT> gives "A" then "r</RT>B";
									// the reading comes before </RT> and any base text after it,
									// so "A" and "B" go to the caption and "r" to the ruby line.
									for (int k = 1; k < str.length; k+=2) {
										String str5[] = str[k].split("</RT>");
										if (str5.length > 0) {
											strRuby.append(str5[0]);
										}
										if (str5.length > 1) {
											strCaption.append(str5[1]);
										}
									}
									
									// The tags still open from earlier pieces are prepended, so
									// formatting that spans a <RUBY> boundary carries into each
									// partial view.
									String captionText = tagProcess.gerFrontTag() + strCaption.toString();
									String rubyText = tagProcess.gerFrontTag() + strRuby.toString();

									captionLayout.addView(makePartialCaptionView(captionText, rubyText, false));
									captionLayoutBack.addView(makePartialCaptionView(captionText, rubyText, true));
									// The piece is recorded only after its text is built, so the
									// front tag used for it reflects only earlier pieces.
									tagProcess.addCaption(strCaption.toString());
								}
								if (text.length > 1) {
									// Text after </RUBY> loses its CRLF so that a line break does
									// not land inside the horizontal row.
									String tail = text[1].replace("\r\n", "");
									String tailText = tagProcess.gerFrontTag() + tail;
									captionLayout.addView(makePartialCaptionView(tailText, null, false));
									captionLayoutBack.addView(makePartialCaptionView(tailText, null, true));
									tagProcess.addCaption(tail);
								}
							} else {
								String tagged = tagProcess.gerFrontTag() + str3;
								tagProcess.addCaption(str3);
								captionLayout.addView(makePartialCaptionView(tagged, null, false));
								captionLayoutBack.addView(makePartialCaptionView(tagged, null, true));
							}
						}
						repeatCaptionBox.addView(captionLayout);
						captionBox.addView(repeatCaptionBox);

						repeatCaptionBoxBack.addView(captionLayoutBack);
						captionBoxBack.addView(repeatCaptionBoxBack);
					}
					else {
						// A line without ruby falls back to a single centred TextView per line,
						// still prefixed with the tags carried over.
						String str2 = tagProcess.gerFrontTag() + str1;
						tagProcess.addCaption(str1);
						Spanned captionOut = Html.fromHtml(str2);
						TextView textView = new TextView(this);
						textView.setText(captionOut);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
								LayoutParams.WRAP_CONTENT);
						textView.setLayoutParams(params);
						textView.setTextSize(mCaptionSize);
						textView.setTextColor((int) mCaptionColor);
						textView.setGravity(Gravity.CENTER_HORIZONTAL);
						// The front and back copies use mirrored shadow offsets (+1.5/+1.3 against
						// -1.5/-1.3), which gives the text an outline on both sides.
						textView.setShadowLayer(0.6f, 1.5f, 1.3f, Color.BLACK );
						captionBox.addView(textView);

						TextView textViewBack = new TextView(this);
						textViewBack.setText(captionOut);
						textViewBack.setLayoutParams(params);
						textViewBack.setTextSize(mCaptionSize);
						textViewBack.setTextColor((int) mCaptionColor);
						textViewBack.setGravity(Gravity.CENTER_HORIZONTAL);
						textViewBack.setShadowLayer(0.6f, -1.5f, -1.3f, Color.BLACK );
						captionBoxBack.addView(textViewBack);
					}

				}

				// Both stacks are added after the loop finishes, so a caption always appears with
				// its shadow layer or not at all.
				mCaptionPannel.addView(captionBox);
				mCaptionPannel.addView(captionBoxBack);
			}
			// Records that the panel now holds dynamic views, so the next call and clearCaption
			// can remove them.
			mIsCaptoinRuby = true;
		} else {
			Spanned captionOut = Html.fromHtml(caption);
			mCaption.setTextColor((int) mCaptionColor);
			mCaption.setText(captionOut);
			mCaptionOut.setText(captionOut);
			mCaption2.setTextColor((int) mCaptionColor);
			mCaption2.setText(captionOut);
			mCaption2Out.setText(captionOut);
			mIsCaptoinRuby = false;
		}
	}

	private void changeCaptionButton(boolean bFromList) {
		if (mCaptionOnOff == null)
			return;
		
        // Stepping from the list cycles through the classes: "ALL" (-1) goes to 1, any other index
        // goes up by one, and when captions are hidden the cycle restarts at "ALL". Running past
        // the last class turns captions off.
        final int count = mSmi.getClassCount();
        int classIndex = mSmi.getClassIndex();
        if (bFromList) {
			// From "ALL" the cycle moves to index 1, skipping index 0.
			if (classIndex < 0) 
        		classIndex = 1;
			else classIndex++;
        	if (!mShowCaptoin)
        		classIndex = -1;
        	mShowCaptoin = true;
        }
		
		if (classIndex >= count) {
			classIndex = -1;
			mShowCaptoin = false;
		}
		
        String lang = "ALL";
        if (mShowCaptoin) {
    		if (classIndex >= 0) {
    			lang = mSmi.getClasses()[classIndex];
    			mSmi.setClass(lang);
    		} else mSmi.setClass(lang);
        	
            // The chosen language is saved only while captions are shown, so hiding them keeps the
            // last language for the next run.
            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
            settings.putString("caption_lang", lang);
            settings.putBoolean("caption_show", mShowCaptoin);
            settings.commit();
        } else {
            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
            settings.putBoolean("caption_show", mShowCaptoin);
            settings.commit();
        }

        updateCaptionButton(mShowCaptoin, classIndex);
	}

	private void updateCaptionButton(boolean ShowCaptoin, int classIndex) {
    	if (ShowCaptoin) {
    		if (classIndex >= 0) {
            	mCaptionOnOffTitle.setText(Integer.toString(classIndex));
    		} else {
            	mCaptionOnOffTitle.setText("ALL");
    		}
        	mCaptionOnOff.setImageResource(R.drawable.ic_caption_on);
        	mCaptionOnOffTitle.setTextColor(0xFFFFF20A);
            // Message 3 drives caption updates; it is removed when captions are hidden so no stale
            // text is redrawn.
            mHandler.sendEmptyMessage(3); // caption update
    	} else {
        	mCaptionOnOff.setImageResource(R.drawable.ic_caption_off);
        	mCaptionOnOffTitle.setText("");
        	clearCaption();
            mHandler.removeMessages(3);
    	}
    	mCaptionOnOff.invalidate();
	}
	
	private void clearCaption() {
		if (mCaption != null) {
			mCaption.setText("");
			mCaption.invalidate();
			mCaption2.setText("");
			mCaption2.invalidate();
		}
		
		if (mCaptionOut != null) {
			mCaptionOut.setText("");
			mCaptionOut.invalidate();
			mCaption2Out.setText("");
			mCaption2Out.invalidate();
		}
		
		if (mIsCaptoinRuby) {
			if (mCaptionPannel != null) {
				// Only children beyond index 1 are removed here, which keeps two base children,
				// while displayCaption keeps one.
				int count= mCaptionPannel.getChildCount() - 2;
				if (count > 0)
					mCaptionPannel.removeViews(2, count);
			}
			
			if (mCaption != null)
				mCaption.setVisibility(View.VISIBLE	);
			if (mCaptionOut != null)
				mCaptionOut.setVisibility(View.VISIBLE);
			if (mCaption2 != null)
				mCaption2.setVisibility(View.VISIBLE);
			if (mCaption2Out != null)
				mCaption2Out.setVisibility(View.VISIBLE);
			mIsCaptoinRuby = false;
		}
		
	}
	
	/**
	 * Runs when caption parsing ends: it restores the saved language, turns on the list buttons
	 * and attaches the adapter to the list. The list stays unused until this point.
	 */
	private void captionParseEnd() {
		if (mSmi != null) {

	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        String lang = settings.getString("caption_lang", "ALL");
			mSmi.setClass(lang);
			
			int classIndex = mSmi.getClassIndex();
        	updateCaptionButton(mShowCaptoin, classIndex);
		}
		setCaptionButtonHandler();
		mSmiDecodeEnd = true;

		if ( (mCaptionListButton != null) && (mSmiExist)) {
			// Only the list button for the current hand setting is made visible, but both buttons
			// get the listener.
			if (!mbForRightHands)
				mCaptionListButton.setVisibility(View.VISIBLE);
			mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
		}
		if ( (mCaptionListButton2 != null) && (mSmiExist)) {
			if (mbForRightHands)
				mCaptionListButton2.setVisibility(View.VISIBLE);
			mCaptionListButton2.setOnClickListener(mCaptionListBtnListener);
		}
        if (mlv != null) {
        	mlv.setEnabled(true);
        	mlv.setAdapter(mListAdapter);
        	mlv.setOnItemClickListener(mListClicklistener);
    		mlv.setOnItemLongClickListener(mListLongClicklistener);
        }
	}

	private void SecondCaptionOnOff(boolean bOnOff) {
		if (bOnOff) {
			mCaptionpanelRight.setVisibility(View.VISIBLE);
		} else {
			mCaptionpanelRight.setVisibility(View.GONE);
		}
	}
	
	private void updatePausePlay() {
		if (mPauseButton == null) 
			return;
		
        if (mVideoView.isPlaying()) {
        	mPauseButton.setImageResource(R.drawable.ic_media_pause);
        	mPauseButton2.setImageResource(R.drawable.ic_media_pause);
        	mPauseButtonforList.setImageResource(R.drawable.ic_media_pause);
        } else {
        	mPauseButton.setImageResource(R.drawable.ic_media_play);
        	mPauseButton2.setImageResource(R.drawable.ic_media_play);
        	mPauseButtonforList.setImageResource(R.drawable.ic_media_play);
        }
        
        mPauseButton.invalidate();
        mPauseButton2.invalidate();
        mPauseButtonforList.invalidate();
	}

	private void resumePlay(int playtime) {
		// Before playback has ever started, the seek is deferred: the position is stored and
		// message 5 starts playback later.
		if (mStartPlay) {
            seek(playtime);
            mVideoView.start();
		} else {
            mPositionWhenPaused = playtime;
            mSentPlayMessage = true;
            mWasPlayingWhenPaused = true;
	        mHandler.sendEmptyMessage(5); // start playback
		}

        SharedPreferences  settings = PreferenceManager.getDefaultSharedPreferences(this);

        int abRepeatMode = settings.getInt("abrepeatmode", 0);
        // A saved A-B range (mode 2) is restored only when the same file is played again;
        // otherwise the repeat state is reset.
        if (abRepeatMode == 2) {
        	if ( (mLastPlayFile != null) && (mLastPlayFile.equals(DATA))) {
	            mABRepeatStart = settings.getInt("abrepeatmode_a", -1);
	            mABRepeatEnd = settings.getInt("abrepeatmode_b", -1);
	            // The range is valid only with A >= 0 and B > 0; -1 means unset.
	            if ( (mABRepeatStart >= 0) && (mABRepeatEnd > 0)) {
	            	mABRepeatMode = abRepeatMode;
	            	updateABRepeatByPosition(2, mABRepeatEnd);
	            }
        	} else {
        		updateABRepeatByPosition(0, 0);
        	}
        }
	}

    private void doPause() {
		// The position is stored before pausing so the caption shown at the pause can be found
		// again.
		mLastCaptionPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
		mHandler.removeMessages(3);
		updatePausePlay();
	}

    private void doPlay() {
        mVideoView.start();
        mStartPlay = true;
        mHandler.sendEmptyMessage(3);
        updatePausePlay();
    }
	
		
    private void doPauseResume() {
    	if (mVideoView.isPlaying()) {
    		doPause();
    	} else {
   			doPlay();
    	}
    }
    
    private void updateAspect() {
    	mVideoView.setKeepAspectRatio(mbAspectMode);
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        settings.putString("aspect_mode2", String.valueOf(mbAspectMode));
        settings.commit();
    	
    	if (mAspectButton == null)
    		return;
    	
		if (mbAspectMode == 1) 
    		mAspectButton.setImageResource(R.drawable.screen_full);
		else if (mbAspectMode == 4)
    		mAspectButton.setImageResource(R.drawable.screen_329);
		else if (mbAspectMode == 3)
    		mAspectButton.setImageResource(R.drawable.screen_169);
		else if (mbAspectMode == 2)
    		mAspectButton.setImageResource(R.drawable.screen_43);
		else 
    		mAspectButton.setImageResource(R.drawable.screen_org);
		
		mAspectButton.invalidate();
		
		if (mbAspectMode == 4) {
			SecondCaptionOnOff(true);
		} else {
			SecondCaptionOnOff(false);
		}
    }
    
    private boolean mTouchLockStatus = false;
    private void updateLockButton() {
    	if (mLockButton == null)
    		return;
    	
        if (mTouchLockStatus) {
        	mLockButton.setImageResource(R.drawable.lock);
        } else {
        	mLockButton.setImageResource(R.drawable.unlock);
        }
        
        mLockButton.invalidate();
    }
    
    /**
     * mABRepeatMode 0 sets point A at this caption's start. Mode 1 sets B at the start of the next
     * caption with a different sync time.
     */
    protected void onABRepeatByCaption(int position) 
    {
    	if (mSmi != null) {
    		// The item is not null-checked, so the position must be a valid caption index.
    		CaptionItem item = mSmi.getCaptionByIndex(position);
    		int startPos = (int) item.mSync;
    		int endPos = -1;
    		if (mABRepeatMode == 1) {
        		while (true) {
        			// Captions that share the same sync time are skipped, so B is never equal to
        			// A.
        			position++;
            		item = mSmi.getCaptionByIndex(position);
            		if (item == null)
            			break;
            		endPos = (int) item.mSync;
            		if (startPos != endPos)
            			break;
        		}
    			
        		if (endPos < 0) {
    				if (mDuration == 0) {
    					mDuration = mVideoView.getDuration();
    				}
    				// After the last caption, B is A + 10000 ms, capped at the duration. For
    				// example, A=95000 with duration 100000 gives B=100000.
    				endPos = startPos + 10000;
    				if ( (mVideoView != null) && (endPos > mDuration))
    					endPos = (int) mDuration;
    			}
    			startPos = endPos;
    		}
    		
            updateABRepeatByPosition(mABRepeatMode + 1, startPos);
    	}
		
	}
    

    /**
     * Repeats a single caption: A is its start and B is the next distinct sync time, or +10 s
     * capped at the duration.
     */
    protected void onRepeatByCaption(int position) 
    {
    	if (mSmi != null) {
    		CaptionItem item = mSmi.getCaptionByIndex(position);
    		if (item == null)
    			return;
    		int startPos = (int) item.mSync;
    		int endPos = -1;
    		while (true) {
    			position++;
        		item = mSmi.getCaptionByIndex(position);
        		if (item == null)
        			break;
        		endPos = (int) item.mSync;
        		if (startPos != endPos)
        			break;
    		}
			if (endPos < 0) {
				if (mDuration == 0) {
					mDuration = mVideoView.getDuration();
				}
				endPos = startPos + 10000;
				if ( (mVideoView != null) && (endPos > mDuration))
					endPos = (int) mDuration;
			}
			
            // The player seeks to A first, then sets A (mode 1) and B (mode 2) in that order, as a
            // two-step A-B setup.
            seek(startPos);
            updateABRepeatByPosition(1, startPos);
            updateABRepeatByPosition(2, endPos);
    	}
		
	}
    
	private void onLaunchBookmark() {
		// The bookmark screen pauses playback; whether it was playing is recorded so that it can
		// resume afterwards.
		mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if (mWasPlayingWhenPrePaused) {
        	doPauseResume();
        }
		Intent intent = new Intent(this, BookMark.class);
		intent.putExtra("isinternaldb", mInternalDB);
		intent.putExtra("movie_id", mMovie_ID);
		intent.putExtra("playtime", mVideoView.getCurrentPosition());
		if (mSmi != null) {
			// Index 0 is never used for the description; only an index > 0 attaches caption text.
			if (mLastCaptionIndex > 0) {
				String text = mSmi.getCaption(mLastCaptionIndex);
				if (text != null)
					intent.putExtra("desc", text);
			}
		}
		// Request code 4 identifies the bookmark result.
		startActivityForResult(intent, 4);
	}
	
}
