package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.zaldeno.movielist.Util;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    private VideoViewEx mVideoView;
    private SeekBar mProgress;
    private SeekBar mProgressforList;

    private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            changeDurationDisplay();
        }
    };

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
    // With the caption list open the controller is not auto-hidden after a pause toggle.
    if (!mbShowList)
        show(mShowTime*1000);
    }
};
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            doRew();
            // mShowTime is in seconds; show takes ms, so the default 3 keeps the controller up for
            // 3000 ms.
            show(mShowTime*1000);
        }
    };
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            doFwd();
            show(mShowTime*1000);
        }
    };
    private View.OnClickListener mLockListener = new View.OnClickListener() {
        public void onClick(View v) {
            doLockUnlock(false);
        }
    };

    private View.OnClickListener mMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            popupMenu(v);
        }
    };
    private View.OnClickListener mPrevCaptionListener = new View.OnClickListener() {
        public void onClick(View v) {
            movePositionByCaption(false);
        }
    };
    private View.OnClickListener mNextCaptionListener = new View.OnClickListener() {
        public void onClick(View v) {
            movePositionByCaption(true);
        }
    };
    /**
     * The controller is hidden first so the brightness panel is not covered by it.
     */
    private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            hide();
            showBrightnessPanel();
        }
    };
    /**
     * Checking the box switches brightness between auto and manual.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setBrightnessMode(isChecked);
    }
};
    private View.OnClickListener mVolumeListener = new View.OnClickListener() {
        public void onClick(View v) {
            hide();
            showVolumePanel();
        }
    };


    private View mVideoArea;

    private View mProgressView;
    private View mControlPannel;
    private View mControlPannelforlist;
    private View mListPannel;

    private ImageButton mPauseButton;
    private ImageButton mPauseButton2;
    private ImageButton mPauseButtonforList;
    private ImageButton mFfwdButton;
    private ImageButton mFfwdButton2;
    private ImageButton mRewButton;
    private ImageButton mRewButton2;

    private ImageButton mAspectButton;

    private ImageButton mCaptionOnOff;

    private View mCaptionOnOffLayer;

    private TextView mCaptionOnOffTitle;

    private ImageButton mPlusButton;
    private ImageButton mMinusButton;

    private ImageButton mABRepeatButton;
    private ImageButton mABRepeatButtonforList; 

    private ImageButton mPrevCaptionButton;
    private ImageButton mNextCaptionButton;

    private View   mBatteryPanel;
    private AnimatedImageView mBatteryView;
    private TextView mBatteryValue;


    private ImageButton mLockButton;
    private RelativeLayout mCaptionPannel;
    private View mInnerCaptionPannel;

    private TextView mCaption;
    private TextView mCaptionOut;

    private TextView mCaption2;
    private TextView mCaption2Out;

    private View mCaptionpanelRight;

    private TextView mInfo;
    private TextView mTitle;
    private TextView mTime;

    private ImageButton mMenuButton;

    private TextView mEndTime, mCurrentTime;
    private ImageButton mCaptionListButton;
    private ImageButton mCaptionListButton2;
    private ImageButton mDummyButton;

    private CaptionListAdapter mListAdapter;
    private ListView mlv;
    private CheckBox mAutoListSync;
    private View mSeekBarInfoPannel;
    private TextView mSeekBarText;
    private TextView mSeekBarTextSmall;

    private boolean mSmiExist;

    private ImageButton mBrightButton;
    private ImageButton mBrightButton2;
    private View brightnessPanel;
    private SeekBar brightnessControl;
    private CheckBox brightnessAuto;

    private ImageButton mVolumeButton;
    private TextView mVolumeTitle;
    private View volumePanel;
    private SeekBar volumeControl;

    private ImageButton mSpeedButton;
    private TextView mSpeedTitle;
    private View speedPanel;
    private SeekBar speedControl;

    private int mLastSystemUiVis=0;

    private boolean mbForRightHands=false;
    private boolean mbShowList = false;

    private int mShowTime = 3;

    private void initControllerView() {
        mVideoArea = (View)findViewById(R.id.videoviewarea);
        mVideoView = (VideoViewEx)findViewById(R.id.surface_view);
        mVideoView.setOnTouchListener(mViewTouchListener);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);

        if (Build.VERSION.SDK_INT >= 14) {
            mVideoView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visiblity) {
                            // XOR yields the flags that changed since the last callback, so the
                            // controller reacts only when the navigation bar moves from hidden to
                            // shown, not on every callback.
                            int diff = mLastSystemUiVis ^ visiblity;
                            mLastSystemUiVis = visiblity;
                            // navigation bar came back: show the controller again
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                                    && (visiblity & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ) {
                                // While the caption list is open the controller stays as it is,
                                // since showing it with a timer would then hide it over the list.
                                if (!mbShowList)
                                    show(mShowTime*1000);
                            }
                        }
                    });
        }


        mDummyButton = (ImageButton)findViewById(R.id.dummybtn);
        mDummyButton.setOnTouchListener(mViewTouchListener);

        mProgressView = (View)findViewById(R.id.progress_indicator);

        mControlPannel = (View)findViewById(R.id.controlpanel);
        mControlPannelforlist = (View)findViewById(R.id.controlpanelforlist);
        mPauseButton = (ImageButton)findViewById(R.id.pause);
        if (mPauseButton != null) {
            // Several buttons request focus in turn, so the last non-null one to do so ends up
            // focused, which matters for key navigation.
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }
        mPauseButton2 = (ImageButton)findViewById(R.id.pause2);
        if (mPauseButton2 != null) {
            mPauseButton2.requestFocus();
            mPauseButton2.setOnClickListener(mPauseListener);
        }
        mPauseButtonforList = (ImageButton)findViewById(R.id.pauseforlist);
        if (mPauseButtonforList != null) {
            mPauseButtonforList.requestFocus();
            mPauseButtonforList.setOnClickListener(mPauseListener);
        }
        mFfwdButton = (ImageButton)findViewById(R.id.ffwd);
        if (mFfwdButton != null) {
            mFfwdButton.setOnClickListener(mFfwdListener);
            mFfwdButton.setOnLongClickListener(mFfwdLongListener);
        }
        mFfwdButton2 = (ImageButton)findViewById(R.id.ffwd2);
        if (mFfwdButton2 != null) {
            mFfwdButton2.setOnClickListener(mFfwdListener);
            mFfwdButton2.setOnLongClickListener(mFfwdLongListener);
        }
        mRewButton = (ImageButton)findViewById(R.id.rew);
        if (mRewButton != null) {
            mRewButton.setOnClickListener(mRewListener);
            mRewButton.setOnLongClickListener(mRewLongListener);
        }
        mRewButton2 = (ImageButton)findViewById(R.id.rew2);
        if (mRewButton2 != null) {
            mRewButton2.setOnClickListener(mRewListener);
            mRewButton2.setOnLongClickListener(mRewLongListener);
        }
        mAspectButton = (ImageButton)findViewById(R.id.aspect);
        if (mAspectButton != null) {
            mAspectButton.requestFocus();
            mAspectButton.setOnClickListener(mAspectListener);
        }

        mCaptionOnOff = (ImageButton)findViewById(R.id.captiononoff);
        mCaptionOnOffLayer = (View)findViewById(R.id.captiononoff_layout);
        mCaptionOnOffTitle = (TextView)findViewById(R.id.captiononoff_title);

        mPlusButton = (ImageButton)findViewById(R.id.plus);
        mMinusButton = (ImageButton)findViewById(R.id.minus);

        mABRepeatButton = (ImageButton)findViewById(R.id.abrepeat);
        if (mABRepeatButton != null) {
            mABRepeatButton.requestFocus();
            mABRepeatButton.setOnClickListener(mABRepeatListener);
        }
        mABRepeatButtonforList = (ImageButton)findViewById(R.id.abrepeatforlist);
        if (mABRepeatButtonforList != null) {
            mABRepeatButtonforList.requestFocus();
            mABRepeatButtonforList.setOnClickListener(mABRepeatListener);
        }
        
        mPrevCaptionButton = (ImageButton)findViewById(R.id.prev_caption);
        if (mPrevCaptionButton != null) {
            mPrevCaptionButton.setOnClickListener(mPrevCaptionListener);
        }
        mNextCaptionButton = (ImageButton)findViewById(R.id.next_caption);
        if (mNextCaptionButton != null) {
            mNextCaptionButton.setOnClickListener(mNextCaptionListener);
        }

        mBatteryPanel = (View)findViewById(R.id.batterypanel);
        mBatteryView = (AnimatedImageView)findViewById(R.id.batteryicon);
        mBatteryValue = (TextView)findViewById(R.id.batteryvalue);

        mLockButton = (ImageButton)findViewById(R.id.lock);
        if (mLockButton != null) {
            mLockButton.setOnClickListener(mLockListener);
            // Hidden at start; shown later by other code paths.
            mLockButton.setVisibility(View.INVISIBLE);
        }

        mCaptionPannel = (RelativeLayout) findViewById(R.id.captionpanel);
        mInnerCaptionPannel = (View)findViewById(R.id.innercaptionpanel);
        mCaption = (TextView)findViewById(R.id.caption);
        mCaptionOut = (TextView)findViewById(R.id.captionout);

        mCaption2 = (TextView)findViewById(R.id.caption2);
        mCaption2Out = (TextView)findViewById(R.id.caption2out);

        mCaptionpanelRight = (View)findViewById(R.id.captionpanelright);

        mInfo = (TextView)findViewById(R.id.info);
        mTitle = (TextView)findViewById(R.id.title);
        mTime = (TextView)findViewById(R.id.clocktime);

        mMenuButton = (ImageButton)findViewById(R.id.btn_menu);
        if (mMenuButton != null) {
            mMenuButton.setOnClickListener(mMenuListener);
            mMenuButton.setVisibility(View.INVISIBLE);
        }

        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            mProgress.setOnSeekBarChangeListener(mSeekListener);
            // Progress is kept in tenths of a percent; the seek listener maps 0..1000 onto the
            // media duration.
            mProgress.setMax(1000);
        }
        mProgressforList = (SeekBar) findViewById(R.id.mediacontroller_progress_forlist);
        if (mProgressforList != null) {
            mProgressforList.setOnSeekBarChangeListener(mSeekListener);
            mProgressforList.setMax(1000);
        }

        mEndTime = (TextView) findViewById(R.id.time);
        mEndTime.setOnClickListener(mDurationClickListener);

        mCurrentTime = (TextView) findViewById(R.id.time_current);

        mCaptionListButton = (ImageButton)findViewById(R.id.caplist);
        mCaptionListButton2 = (ImageButton)findViewById(R.id.caplist2);
        // Must run after the caption buttons are found, since it only wires and shows the ones
        // that exist and depends on mSmiExist at that moment.
        setCaptionButtonHandler();

        mListPannel = (View)findViewById(R.id.listpanel);
        mListAdapter = new CaptionListAdapter(this);
        mlv = (ListView)findViewById(R.id.grid);
        mAutoListSync = (CheckBox)findViewById(R.id.autolistsync);
        mAutoListSync.setOnCheckedChangeListener(mAutoSyncListener);

        mSeekBarInfoPannel = (View)findViewById(R.id.seekbar_panel);
        mSeekBarText = (TextView)findViewById(R.id.seekbar_text);
        mSeekBarTextSmall = (TextView)findViewById(R.id.seekbar_text_small);

        mBrightButton = (ImageButton)findViewById(R.id.brightness);
        if (mBrightButton != null) {
            mBrightButton.requestFocus();
            mBrightButton.setOnClickListener(mBrightButtonListener);
        }
        mBrightButton2 = (ImageButton)findViewById(R.id.brightness2);
        if (mBrightButton2 != null) {
            mBrightButton2.requestFocus();
            mBrightButton2.setOnClickListener(mBrightButtonListener);
        }

        brightnessPanel = (View)findViewById(R.id.panelbright);
        brightnessControl = (SeekBar)findViewById(R.id.seekbright);
        brightnessControl.setOnSeekBarChangeListener(mSeekbarBrightListener);
        brightnessAuto = (CheckBox)findViewById(R.id.brightauto);
        brightnessAuto.setOnCheckedChangeListener(mCheckedListener);
        // The brightness, volume and speed listeners are set before the last values are read, so
        // restoring a value may fire those listeners.
        readLastBrightness();

        mVolumeButton = (ImageButton)findViewById(R.id.volumebutton);
        if (mVolumeButton != null) {
            mVolumeButton.setOnClickListener(mVolumeListener);
            mVolumeButton.setVisibility(View.INVISIBLE);
        }
        mVolumeTitle = (TextView) findViewById(R.id.volumetitle);
        volumePanel = (View)findViewById(R.id.panelvolume);
        volumeControl = (SeekBar)findViewById(R.id.seekvolume);
        volumeControl.setOnSeekBarChangeListener(mSeekbarVolumeListener);
        readLastVolume();

        mSpeedButton = (ImageButton)findViewById(R.id.speedbutton);
        if (mSpeedButton != null) {
            mSpeedButton.setOnClickListener(mSpeedListener);
            mSpeedButton.setVisibility(View.INVISIBLE);
        }
        mSpeedTitle = (TextView) findViewById(R.id.speedtitle);
        speedPanel = (View)findViewById(R.id.panelspeed);
        speedControl = (SeekBar)findViewById(R.id.seekspeed);
        speedControl.setOnSeekBarChangeListener(mSeekbarSpeedListener);
       readLastSpeed();

        updateButtonsAtTop();

            // The system bar is hidden only after all views are set up, so the visibility callback
            // above already has its views.
            setShowSystemBar(false);
    }

    /**
     * Caption controls work only when a caption file exists; without one they are removed from the
     * layout with GONE rather than left as dead space.
     */
    private void setCaptionButtonHandler() {
        if (mCaptionOnOff != null) {
            if (mSmiExist) {
                mCaptionOnOff.setOnClickListener(mCaptoinOnOffListener);
                mCaptionOnOffLayer.setVisibility(View.VISIBLE);
            }
            else
             mCaptionOnOffLayer.setVisibility(View.GONE);
        }
        if (mPlusButton != null) {
            if (mSmiExist) {
                mPlusButton.setOnClickListener(mPlusListener);
                mPlusButton.setVisibility(View.VISIBLE);
            }
            else
                mPlusButton.setVisibility(View.GONE);
        }
        if (mMinusButton != null) {
            if (mSmiExist) {
                mMinusButton.setOnClickListener(mMinusListener);
                mMinusButton.setVisibility(View.VISIBLE);
            }
            else
                mMinusButton.setVisibility(View.GONE);
        }
        if (mCaptionListButton != null) {
            if (mSmiExist) {
                // Only one of the two list buttons is made visible, chosen by the right-hand
                // layout setting; both still get the handler so either works if shown.
                if (!mbForRightHands)
                    mCaptionListButton.setVisibility(View.VISIBLE);
                mCaptionListButton.setOnClickListener(mCaptionListBtnListener);
            }
            else
                mCaptionListButton.setVisibility(View.GONE);
        }
        if (mCaptionListButton2 != null) {
            if (mSmiExist) {
                if (mbForRightHands)
                    mCaptionListButton2.setVisibility(View.VISIBLE);
                mCaptionListButton2.setOnClickListener(mCaptionListBtnListener);
            }
            else
                mCaptionListButton2.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the resume position in ms, or null when playback should start from the beginning.
     */
    private Integer getBookmark() {
        // Set before the lookup so the bookmark is always read from the internal store.
        mInternalDB = 1;
        // The file path is preferred as the store key; the URI string is used only when no path is
        // known, and setBookmark must pick the key the same way or saves and loads will miss each
        // other.
        String path = DATA;
        if (path == null) {
            path = mUri.toString();
        }
        Util.VideoInfo info = new Util.VideoInfo();

        if( Util.getVideoInfo(this , path , info) ) {
            // Id and caption sync are taken from the stored info even when the bookmark itself is
            // rejected below.
            mMovie_ID = info.id;
            mCaptionSync = info.sync;
            if (info.duration > 0) {
                // A stored bookmark is used only if it is at least 10 s in, the video is at least
                // 20 s long, and it is not within the last 10 s; e.g. duration 60000 accepts
                // bookmarks 10000..50000, anything else restarts from the beginning.
                if (info.bookmark < 10000 || info.duration < 20000 || info.bookmark > (info.duration - 10000)) {
                    return null;
                }
            }
            else {
                // With no known duration, only the 10 s lower bound can be checked, so any later
                // bookmark is trusted as is.
                if (info.bookmark < 10000) {
                    return null;
                }
            }
            return info.bookmark;
        } else {
            // The video is not in the info store yet; writing a zero bookmark creates its entry so
            // later saves have something to update.
            if (mMovie_ID < 0)
                setBookmark(0, 0);
        }
        return null;
    }

    /**
     * Saves the bookmark and duration together with the current caption sync and title under the
     * same key that getBookmark reads.
     */
    private void setBookmark(int bookmark, int duration) {
        String path = DATA;
        if (path == null) {
            path = mUri.toString();
        }
          Util.updateVideoInfo(this , path , bookmark , duration , mCaptionSync , TITLE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    int time = data.getIntExtra("playtime", -1);

                    // Only a positive play time replaces the resume position; the -1 default means
                    // the result carried none.
                    if (time > 0) {
                        mPositionWhenPaused = time;
                    }
                }
                break;
            case 5:
                // A cancelled caption picker may return no intent, so nothing is changed then.
                if (data != null) {
                        Bundle extra = data.getExtras();
                         String movie_file = extra.getString("CAPTION_FILE");
                        setCaptionFile(movie_file);
                    }
                break;
        }
    }

}
