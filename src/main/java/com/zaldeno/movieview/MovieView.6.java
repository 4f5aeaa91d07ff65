package com.zaldeno.movieview;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bolero.movieviewtv.R;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = MovieView.class.getSimpleName();
     
    private Uri mUri;    
    private Uri mYouTobeUrl;
    
    private MediaPlayer mMediaPlayer = null;
    
    private boolean mIsStreaming;

    private View mControlPannel;
    private View mControlPannelforlist;
    private View mVideoArea;

    private boolean mStartPlay = false;
    
    private View mProgressView;  
    private TextView mTime;
    private TextView mTitle;

    private boolean mWasError = false;
    
    private long mDuration;
    
    private ImageButton mRewButton;
    private ImageButton mPauseButton;
    private ImageButton mFfwdButton;
    private ImageButton mVolumeButton;
    private ImageButton mBrightButton;
	private ImageButton mCaptionListButton;
    
    private ImageButton mRewButton2;
    private ImageButton mPauseButton2;
    private ImageButton mFfwdButton2;
    private ImageButton mBrightButton2;
	private ImageButton mCaptionListButton2;
    
    private RelativeLayout mCaptionPannel; 
    private VideoViewEx mVideoView;
    
    private TextView mInfo;
	
    private CaptionManager mSmi;
    private boolean mSmiExist;

    private boolean mFinishOnCompletion;
    
    private ImageButton mLockButton;
    
    private int mLastCaptionPosition = -1;
    private boolean mbForRightHands = false;
    private boolean mTouchLockStatus = false;

    private boolean mShowCaptoin = true;
    private float mCaptionSize = 14;
    private long mCaptionColor = 0xffffffff;
    private int mCaptionSync = 0;
    private int mCaptionAbove = -1;
    private int mLastCaptionIndex = -1;
    private boolean mbSyncCapList = false;
    private boolean mbShowList = false;
    private boolean mbAutoSync = false;
    private int mRepeatMode = 0;
    private CaptionListAdapter mListAdapter;
    private ListView mlv;
    private View mListPannel;
    private int mShowTime = 3;
    private int mScreenheight = 0;
    private boolean mIsYouTube = false;

    private void setFullscreen(boolean fullscreen) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (fullscreen)
            winParams.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            winParams.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        win.setAttributes(winParams);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mVideoView != null) {
            mMediaPlayer = mp;
            // The duration is read once; a non-zero value kept from earlier is not overwritten
            // when the player prepares again after a repeat.
            if (mDuration == 0) {
                mDuration = mVideoView.getDuration();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError(" + what  + ", " + extra + ")");
       
        mWasError = true;
      
        int messageId = 0;
        // Streaming sources and progressive-playback errors get the same message; any other error
        // code falls back to the generic text.
        if (mIsStreaming || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            messageId = R.string.VideoView_error_text_invalid_progressive_playback;
        } else {
            messageId = R.string.VideoView_error_text_unknown;
        }
        // A toast is skipped while the activity is already finishing, so no message is shown over
        // a closing screen.
        if (!isFinishing()) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
        mHandler.removeMessages(5);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        // Clears every pending message and callback after an error, so no queued progress, caption
        // or info update runs against a player that has failed; the three removeMessages calls
        // above it are covered by this one.
        mHandler.removeCallbacksAndMessages(null);
        
		mProgressView.setVisibility(View.GONE);

        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	
    	// Fills in the duration here as well in case completion arrives without a prior onPrepared
    	// having set it.
    	if (mDuration == 0 && mVideoView != null) {
    		mDuration = mVideoView.getDuration();
    	}
   	
		// Repeat mode 1 replays the same source, modes above 1 ask for the next item, and 0 simply
		// ends; an earlier error always ends the activity instead of looping on a failing source.
		if (mRepeatMode == 1) {
	        if (mWasError) 
				finish();
        	else {
	        	// A YouTube source is replayed from its resolved stream address rather than from
	        	// the original URI.
	        	if (mIsYouTube) {
	       			mVideoView.setVideoURI(mYouTobeUrl);
        		} else {
					mVideoView.setVideoURI(mUri);
				}
	        	// Seeking to 0 after setting the URI again makes the replay start from the
	        	// beginning.
	        	seek(0);
            	mVideoView.start();
            	mStartPlay = true;
            }
        } else {            // finish
			// When the activity is not set to finish on completion, nothing happens and the last
			// frame stays on screen.
			if (mFinishOnCompletion) { 
				if (mRepeatMode > 1) {
					notifyChange("com.zaldeno.movieview.playnext", mRepeatMode, false);
				}
				finish();
			}
		}
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	int keyCode2 = keyCode;
    	
        // Media and direction keys are consumed on key down and acted on in onKeyUp, so a held key
        // does not repeat the action; volume keys are the exception and act on every down event,
        // including auto-repeat.
        switch (keyCode2) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return true;
            
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            	controlVolume(keyCode2 == KeyEvent.KEYCODE_VOLUME_UP);
            	return true;
            	
            case KeyEvent.KEYCODE_MEDIA_STOP:
    		case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return true;            

            case KeyEvent.KEYCODE_MENU:
            	popupMenu();
                return true;

            default:
    			break;
        }

		// While the touch lock is on, any other key only brings the controls back for mShowTime
		// seconds and is not passed on.
		if (mTouchLockStatus) {
            show(mShowTime * 1000);
			return true;
		}
	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	int keyCode2 = keyCode;
    	
        switch (keyCode2) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                doPauseResume();
                return true;
            
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            	return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
    			doFwd();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                doRew();
                return true;
                
    		case KeyEvent.KEYCODE_MEDIA_STOP:
    			stop(true);
                finish();
                return true;

            default:
                // With the touch lock on, unhandled key-up events are swallowed as well, matching
                // onKeyDown.
                if (mTouchLockStatus)
                    return true;
                break;
        }

        return super.onKeyUp(keyCode2, event);
    }

    /**
     * A positive value shows the caption sync offset for that many milliseconds; message 4 is
     * queued to hide it again. Zero or a negative value hides it at once.
     */
    private void updateInfo(int sDisplayTime) {
    	if (mInfo != null) {
	    	if (sDisplayTime > 0) {
				mInfo.setVisibility(View.VISIBLE);
				mInfo.setText(mCaptionSync+" ms");
				mInfo.invalidate();

	            Message msg = mHandler.obtainMessage(4);
	            mHandler.sendMessageDelayed(msg, sDisplayTime);
	        } else {
	            mInfo.setVisibility(View.INVISIBLE);

	            mInfo.setText("");
	            mInfo.invalidate();
	        }
        }
    }
    
    /**
     * Switches between the two button sets. In the right-hand layout the volume button goes to the
     * left edge and the lock button to the right, and the second set of transport buttons is used;
     * the left-hand layout mirrors this. Both sets must stay in step, or a button shows twice or
     * not at all.
     */
    private void swapButton(boolean forRightHands) {
    	mbForRightHands = forRightHands;
    	if (forRightHands) {
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVolumeButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
	    	mVolumeButton.setLayoutParams(params);

	    	params = (RelativeLayout.LayoutParams) mTime.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, mVolumeButton.getId());
			// Passing -1 as the anchor id is used here to take the opposite rule off, so the view
			// is anchored to one side only.
			params.addRule(RelativeLayout.LEFT_OF, -1);
	    	mTime.setLayoutParams(params);
	    	
        	params = (RelativeLayout.LayoutParams) mLockButton.getLayoutParams();
   			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
  			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
   			mLockButton.setLayoutParams(params);

	    	params = (RelativeLayout.LayoutParams) mInfo.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, mLockButton.getId());
			params.addRule(RelativeLayout.RIGHT_OF, -1);
	    	mInfo.setLayoutParams(params);
	    	
	    	mPauseButton.setVisibility(View.GONE);
	    	mFfwdButton.setVisibility(View.GONE);
	    	mRewButton.setVisibility(View.GONE);
	    	mBrightButton.setVisibility(View.GONE);
	    	mCaptionListButton.setVisibility(View.GONE);

	    	mPauseButton2.setVisibility(View.VISIBLE);
	    	mFfwdButton2.setVisibility(View.VISIBLE);
	    	mRewButton2.setVisibility(View.VISIBLE);
	    	mBrightButton2.setVisibility(View.VISIBLE);
			// The caption list button is shown only when a caption file was loaded.
			if (mSmiExist)
	    		mCaptionListButton2.setVisibility(View.VISIBLE);
    	} else {
    		// default layout for left hands
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVolumeButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	    	mVolumeButton.setLayoutParams(params);

	    	params = (RelativeLayout.LayoutParams) mTime.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, -1);
			params.addRule(RelativeLayout.LEFT_OF, mVolumeButton.getId());
	    	mTime.setLayoutParams(params);

        	params = (RelativeLayout.LayoutParams) mLockButton.getLayoutParams();
   			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
   			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
   			mLockButton.setLayoutParams(params);

	    	params = (RelativeLayout.LayoutParams) mInfo.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.RIGHT_OF, mLockButton.getId());
	    	mInfo.setLayoutParams(params);
	    	
	    	mPauseButton.setVisibility(View.VISIBLE);
	    	mFfwdButton.setVisibility(View.VISIBLE);
	    	mRewButton.setVisibility(View.VISIBLE);
	    	mBrightButton.setVisibility(View.VISIBLE);
			if (mSmiExist)
	    		mCaptionListButton.setVisibility(View.VISIBLE);
	    		
	    	mPauseButton2.setVisibility(View.GONE);
	    	mFfwdButton2.setVisibility(View.GONE);
	    	mRewButton2.setVisibility(View.GONE);
	    	mBrightButton2.setVisibility(View.GONE);
	    	mCaptionListButton2.setVisibility(View.GONE);
    	}
    }
    
	/**
	 * Shows or hides the caption list. In portrait it sits along the bottom at 290 dp high; in
	 * landscape it is 290 dp wide along the right edge, and the video area is anchored above it or
	 * to its left.
	 */
	private void ShowListPannel(boolean bSh) {
		
		// The orientation is read on every call, so the list is placed for the current orientation
		// each time it is shown.
		int orientation = getResources().getConfiguration().orientation;

		if (mListPannel == null)
			return;

		mbShowList = bSh;

		if (bSh) {

			hideSpeedPanel();
			hideBrightnessPanel();
			hideVolumePanel();

			hide();

			if (mTitle != null)
				mTitle.setVisibility(View.INVISIBLE);
			
            mControlPannel.setVisibility(View.INVISIBLE);
            mControlPannelforlist.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListPannel.getLayoutParams();
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = (int) Utils.convertDipToPixel(this, 290);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				params.width = (int) Utils.convertDipToPixel(this, 290);
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			mListPannel.setLayoutParams(params);
			mListPannel.setVisibility(View.VISIBLE);
			
			params = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.addRule(RelativeLayout.ABOVE, mListPannel.getId());
				params.addRule(RelativeLayout.LEFT_OF, -1);
			} else {
				params.addRule(RelativeLayout.ABOVE, -1);
				params.addRule(RelativeLayout.LEFT_OF, mListPannel.getId());
			}
			mVideoArea.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) mCaptionPannel.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, mControlPannelforlist.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			mCaptionPannel.setLayoutParams(params);
			

			// With no caption chosen yet, the index is looked up from the current position plus
			// the sync offset, so the list opens on the caption now playing.
			if (mLastCaptionIndex < 0 && mSmi != null) {
				int ct = mVideoView.getCurrentPosition() + mCaptionSync;
				mLastCaptionIndex = mSmi.getCaptionIndex(ct);
			}
			if (mLastCaptionIndex >= 0)
				mlv.setSelectionFromTop(mLastCaptionIndex, 20);

            // Messages 2 and 3 start the periodic updates the list depends on; hiding the list
            // stops 2, and stops 3 only when captions are also switched off.
            mHandler.sendEmptyMessage(2);
            mHandler.sendEmptyMessage(3);
            
            setShowSystemBar(true);
		} else {
			mHandler.removeMessages(2);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
			
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.ABOVE, -1);
			
			mVideoArea.setLayoutParams(params);
			
			params = (RelativeLayout.LayoutParams) mCaptionPannel.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, -1);
			params.addRule(RelativeLayout.ABOVE, -1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			mCaptionPannel.setLayoutParams(params);

            mControlPannelforlist.setVisibility(View.GONE);

			mListPannel.setVisibility(View.GONE);

            setShowSystemBar(bSh);

            if (!mShowCaptoin)
            	mHandler.removeMessages(3);
		}
	}
    
	/**
	 * A negative aboveid anchors the panel to the parent bottom; otherwise it sits above that
	 * view. The bottom value replaces only the bottom padding.
	 */
	private void setCaptionPanelPos(int aboveid, int bottom) {
		if (mCaptionPannel == null)
			return;
		
		mCaptionPannel.setPadding(mCaptionPannel.getPaddingLeft(), mCaptionPannel.getPaddingTop(), mCaptionPannel.getPaddingRight(), bottom);

		mCaptionAbove = aboveid;
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCaptionPannel.getLayoutParams();
		params.addRule(RelativeLayout.ABOVE, mCaptionAbove);
		
		if (mCaptionAbove >= 0) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		}
		mCaptionPannel.setLayoutParams(params);
	}

	private void updateCaption(boolean reshow) {
		
		int ct = mVideoView.getCurrentPosition();
	
		updateCaption(reshow, ct);
	}

	/**
	 * Does nothing without a loaded caption file, when paused unless reshow is set, or when
	 * neither captions nor the list are shown.
	 */
	private void updateCaption(boolean reshow, int position) {
		
		if (mSmi == null || !mSmiExist)
			return;
		
		if (!reshow && !mVideoView.isPlaying())
			return;

		if (!mShowCaptoin && !mbShowList)
			return;

		// A position earlier than the last one means a backward seek, so the caption reader is
		// reset before it is searched again.
		if (position < mLastCaptionPosition)
			mSmi.resetCaption();
		mLastCaptionPosition = position;

		// The sync offset shifts the lookup time; for example, position 10000 with an offset of
		// -500 looks up the caption at 9500 ms.
		int ct = mLastCaptionPosition + mCaptionSync;
		
        int idx = mSmi.getCaptionIndex(ct);
		// The caption view and list are redrawn only when the index changes, unless reshow forces
		// it; a negative index leaves the current caption in place.
		if (idx >= 0 && (idx != mLastCaptionIndex || reshow)) {
			mLastCaptionIndex = idx;

			if (mShowCaptoin) {
				String caption = mSmi.getCaption();
				if (caption != null)
					displayCaption(caption);
				else 
					clearCaption();
			}

			if (mbShowList) {
				
				if (mbAutoSync) {
					int off;
					// Auto-sync keeps the current caption 40% down the screen when the height is
					// known, for example 400 px on a 1000 px screen. Otherwise a 20 dp offset is
					// used once after a sync request, then 100 dp.
					if (mScreenheight > 0)
						off = (int) (mScreenheight*0.4);
					else {
						if (mbSyncCapList) {
							mbSyncCapList = false;
							off = (int) Utils.convertDipToPixel(this, 20);
						} else {
							off = (int) Utils.convertDipToPixel(this, 100);
						}
					}
					mlv.setSelectionFromTop(mLastCaptionIndex, off);
					mListAdapter.notifyDataSetInvalidated();
				} else {
					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds one caption column, with an optional speaker line at half the caption size above the
	 * caption text. The shadow falls toward the outside edge of the column, depending on which
	 * side it is on.
	 */
	private View makePartialCaptionView(String caption, String speaker, boolean leftside) {
		LinearLayout llayout = new LinearLayout(this);				
		
	   	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	   	params.gravity = Gravity.BOTTOM;
	   	llayout.setLayoutParams(params);
		llayout.setOrientation(LinearLayout.VERTICAL);
		
		
		if (speaker != null && speaker.length() > 0) {

			Spanned out = Html.fromHtml(speaker);
        	
	        TextView speakertext = new TextView(this);	       
	        speakertext.setText(out);
	        
	        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.gravity = Gravity.CENTER_HORIZONTAL;
	        speakertext.setLayoutParams(params);
	        speakertext.setTextSize(mCaptionSize/2);
	        speakertext.setTextColor((int) mCaptionColor);
	        if (leftside)
	        	speakertext.setShadowLayer((float) 0.6, -1.5F, -1.3F, Color.BLACK);
	        else
	        	speakertext.setShadowLayer((float) 0.6, 1.5F, 1.3F, Color.BLACK);
	        llayout.addView(speakertext);
		} 
		
        TextView captiontext = new TextView(this);	       
		// Only text containing '<' is parsed as HTML, so plain captions are shown exactly as
		// written.
		if (caption.contains("<"))
	        captiontext.setText(Html.fromHtml(caption));
		else
			captiontext.setText(caption);
        
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        captiontext.setLayoutParams(params);
        
        captiontext.setTextSize(mCaptionSize);
        captiontext.setTextColor((int) mCaptionColor);
        if (leftside)
        	captiontext.setShadowLayer((float) 0.6, -1.5F, -1.3F, Color.BLACK);
        else
        	captiontext.setShadowLayer((float) 0.6, 1.5F, 1.3F, Color.BLACK);

        llayout.addView(captiontext);
        return llayout;	
	}
}
