package com.zaldeno.movieview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionManager;
import java.text.DateFormat;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG = MovieView.class.getSimpleName();

	private static final int FADE_OUT = 1;
	private static final int FADE_OUT_BRIGHT = 9;
	private static final int FADE_OUT_VOLUME = 10;
	private static final int QICKACTIONBAR_CLOSE = 11;
	private static final int FADE_OUT_SPEED = 13;
	private static final int MSG_TIME_UPDATE = 8;
	private static final int FADE_OUT_INFO = 4;
	private static final int SHOW_PROGRESS = 2;
	private static final int SHOW_CAPTION = 3;
	private static final int PLAY = 5;
	private static final int CAPTION_PARSE_END = 6;
	private static final int YOUTUBE_PARSE_END = 12;

	private static final int WORDS_ID = 2;
	private static final int SETTING_ID = 3;
	private static final int MENU_BOOKMARK_ID = 4;
	public static final int MENU_CAPTION_ID = 5;
	public static final int DRAGMODE_NONE = 0;
	public static final int DRAGMODE_RIGHT_VIRTICAL = 1;
	public static final int DRAGMODE_LEFT_VIRTICAL = 2;
	public static final int DRAGMODE_HORIZONTAL = 3;

	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9;

	private static final int sDefaultTimeout = 3000;
	private static final int sDefaultBrightTimeout = 4 * 1000;
	private static final int sPlayCheckDelay = 300;
	private static final int sSyncDelta = 500;
	private static String TOKENSTRING = " \r\n\t.,-()[]:;?!\"";

	public static final int ABREPEAT_NONE = 0;
	public static final int ABREPEAT_A = 1;
	public static final int ABREPEAT_AB = 2;
	private static final int ABREPEAT_CHECK = 7;

	// Public intents

	public static final String PLAYBACK_COMPLETE = "com.zaldeno.movieview.playnext";
	public static final String PARAM_POS = "startpos";

	// Private intent
	private static final String SERVICECMD = "com.android.music.musicservicecommand";
	private static final String CMDNAME = "command";
	private static final String CMDPAUSE = "pause";

	private VideoViewEx mVideoView;

	private TextView mCaption, mCaption2;
	private TextView mCaptionOut, mCaption2Out;

	private long mDuration;
	private TextView mInfo;
	private Uri mUri;
	private Uri mYouTobeUrl;
	public int mLastYouTubeResolution;
	public boolean mUseLastYouTube;
	public boolean mUseLastYouTube3D;

	private boolean mUseRuby;
	private MediaPlayer mMediaPlayer = null;
	private int mLastSystemUiVis = 0;

	/**
	 * -1 means no position has been saved from a pause.
	 */
	private int mPositionWhenPaused = -1;
	private boolean mWasPlayingWhenPaused = false;
	private boolean mWasPlayingUsed = true;
	private boolean mStartPlay = false;
	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;
	private boolean mShowingBright;

	private boolean mWasError = false;
	private boolean mbRestartPlay = true;

	private int mLastCaptionPosition = -1;
	private boolean mPlayingWhenLocked = false;

	private boolean mbForRightHands = false;
	private boolean mbReverseVolume = false;
	private boolean mbUseLongClick = false;
	private boolean mbAutoBrightness = false;

	/**
	 * Playback speed is kept in tenths, so 10 is normal speed and 20 is the maximum.
	 */
	private int mSpeed = 10;
	private int mSpeedMax = 20;
	private boolean mShowingSpeed = false;

	private boolean mTouchLockStatus = false;
	private boolean mbShowRemain = false;

	private ImageButton mPauseButton, mPauseButton2;
	private ImageButton mRewButton, mRewButton2;
	private ImageButton mFfwdButton, mFfwdButton2;
	private ImageButton mLockButton;
	private ImageButton mMenuButton;
	private ImageButton mCaptionOnOff;
	private ImageButton mPlusButton;
	private ImageButton mMinusButton;
	private ImageButton mAspectButton;
	private ImageButton mABRepeatButton, mABRepeatButtonforList;
	private ImageButton mCaptionListButton, mCaptionListButton2;
	private ImageButton mVolumeButton;
	private ImageButton mBrightButton, mBrightButton2;
	private ImageButton mNextCaptionButton;
	private ImageButton mPrevCaptionButton;
	private ImageButton mDummyButton;
	private ImageButton mSpeedButton;

	private boolean mShowCaptoin = true;
	private float mCaptionSize = 14;
	private long mCaptionColor = 0xffffffff;
	private boolean mIsCaptoinRuby = false;
	private int mCheckLoacal = 0;
	private int mCaptionSync = 0;
	private int mCaptionPos = 0;
	private int mCaptionAbove = -1;
	private String mDefaultCaptionColor = "FFFFFFFF";

	private TextView mTime;
	private DateFormat mTimeFormat;

	private TextView mTitle;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private boolean mbShowList = false;
	private View mControlPannel;
	private View mControlPannelforlist;
	private ListView mlv;
	private View mListPannel;
	private RelativeLayout mCaptionPannel;
	private TextView mCaptionOnOffTitle;
	private CaptionListAdapter mListAdapter;
	private CheckBox mAutoListSync;
	private View mCaptionpanelRight;
	private SeekBar mProgressforList;

	private int mLastCaptionIndex = -1;
	private boolean mbSyncCapList = false;
	private boolean mbAutoSync = false;

	private boolean mbUseRotate = false;
	private boolean mbUseRortrait = false;
	private boolean mbHideNavigation = false;

	private CaptionManager mSmi;
	private Thread mSmiThread;
	private boolean mSmiExist;

	private boolean mSmiDecodeEnd;

	private boolean mShowing;
	private boolean mDragging;

	private SeekBar mProgress;
	private View mInnerCaptionPannel, mCaptionOnOffLayer;
	private boolean mFinishOnCompletion;

	private View mSeekBarInfoPannel;
	private TextView mSeekBarText, mSeekBarTextSmall;
	private String mLastPlayFile = null;
	private boolean mIsStreaming;

	private View mVideoArea;
	private View mProgressView;
	private int mRepeatMode = 0;
	private int mABRepeatMode = ABREPEAT_NONE;
	/**
	 * The A-B points are in milliseconds and stay -1 until set; ABREPEAT_A has only the start,
	 * ABREPEAT_AB has both.
	 */
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;

	private boolean mbAutoPause = false;
	private int mbAspectMode = 0;
	private boolean mbSeekOnDragging = false;

	private CheckForLongPress mPendingCheckForLongPress;

	private boolean mHasPerformedLongPress;
	private boolean mWasPlayDragging;
	private QuickAction mQuickAction;
	private boolean mActivityPausing = true;
	private boolean mSentPlayMessage;

	private int mTouchSlopVDrag;
	private int mTouchSlopVLDrag;
	private int mTouchSlopHDrag;
	private int mIsVerticalDrag;
	private int mTouchSlop;
	private int mDragStartValue;
	private int mInternalDB;
	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3;
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	private View mBatteryPanel;
	private TextView mBatteryValue;
	private AnimatedImageView mBatteryView;

	private BroadcastReceiver mReceiver = null;
	/**
	 * Runs on the broadcast thread and only posts to mHandler, so the clock display is refreshed
	 * on the UI thread.
	 */
	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_TIME_UPDATE);
		}
	};
	private BroadcastReceiver mHeadsetPlugReceiver = null;
	private CheckBox brightnessAuto;
	private SeekBar brightnessControl;
	private View brightnessPanel;
	private View volumePanel;
	private SeekBar volumeControl, speedControl;
	private View speedPanel;
	private TextView mVolumeTitle;
	private TextView mSpeedTitle;
	private QuickActionVertical mQuickActionMenu;

	private long mSeekStartPos = -1;
	private long mSeekPos = -1;

	private int mMovie_ID = -1;
	private String DATA = null;
	String TITLE = null;
	private long mStartPos = 0;
	private int mScreenwidth;
	private int mScreenheight = 0;
	private boolean mIsYouTube = false;

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
				case FADE_OUT:
					hide();
					break;

				case SHOW_PROGRESS:
					pos = setProgress();
					if (mDragging == false && (mShowing || mbShowList) && mVideoView.isPlaying()) {
						msg = obtainMessage(SHOW_PROGRESS);
						// Reschedules on the next whole-second boundary so the time readout ticks
						// in step with playback; e.g. at pos 12345 ms the delay is 1000 - 345 =
						// 655 ms. The loop stops once dragging starts, both the control bar and
						// the list are hidden, or playback pauses, so whatever shows the bar again
						// has to send SHOW_PROGRESS to restart it.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;

				case SHOW_CAPTION:
					// The 200 ms caption loop only keeps itself alive while a caption exists; once
					// mSmiExist is false the chain ends and has to be restarted by sending
					// SHOW_CAPTION again.
					if (mSmiExist) {
						updateCaption(false);
						msg = obtainMessage(SHOW_CAPTION);
						sendMessageDelayed(msg, 200);
					}
					break;

				case FADE_OUT_INFO:
					updateInfo(0);
					break;

				case PLAY:
					playLastByMessage();
					break;
				case CAPTION_PARSE_END:
					captionParseEnd();
					break;
				case ABREPEAT_CHECK:
					checkABRepeat();
					break;
				case MSG_TIME_UPDATE:
					refreshTimeAndDateDisplay();
					break;
				case FADE_OUT_BRIGHT:
					hideBrightnessPanel();
					break;
				case FADE_OUT_VOLUME:
					hideVolumePanel();
					break;
				case FADE_OUT_SPEED:
					hideSpeedPanel();
					break;
				case QICKACTIONBAR_CLOSE:
					closeQuickActionBar();
					break;
				case YOUTUBE_PARSE_END:
					startPlayYouTube();
					break;
			}
		}
	};

	// Polls until playback starts (or an error occurs), then hides the progress view
	Runnable mPlayingChecker = new Runnable() {
		// The counter lives in the shared Runnable and is never reset, so the 50-try limit counts
		// across every time this checker is posted.
		int nCount = 0;

		public void run() {
			if (mWasError || mVideoView.isPlaying()) {
				mProgressView.setVisibility(View.GONE);
			} else {
				// For local files that have captions, polling gives up after more than 50 tries
				// (about 50 x 300 ms = 15 s) and hides the progress view anyway; streams, or files
				// without captions, keep polling until playback or an error.
				if (mIsStreaming == false && mSmiExist) {
					nCount++;
					if (nCount > 50) {
						mProgressView.setVisibility(View.GONE);
						return;
					}
				}
				mHandler.postDelayed(mPlayingChecker, sPlayCheckDelay);
			}
		}
	};

	private View.OnClickListener mDurationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changeDurationDisplay();
		}
	};

	private float mLastMotionX = 0;
	private float mLastMotionY = 0;

	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent arg1) {
			boolean retVal = true;
			switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = arg1.getX();
					mLastMotionY = arg1.getY();
					mHasPerformedLongPress = false;

					// When the screen is locked, the long press needs the full system timeout;
					// otherwise the check is posted with no delay.
					if (mTouchLockStatus) {
						postCheckForLongClick(ViewConfiguration.getLongPressTimeout());
					} else {
						postCheckForLongClick(0);
					}
					mIsVerticalDrag = DRAGMODE_NONE;
					break;

				case MotionEvent.ACTION_MOVE:
					// A null pending check means this gesture's long press already ran or was
					// cancelled, so further move events are ignored.
					if (mPendingCheckForLongPress == null) {
						break;
					}

					final float x = arg1.getX();
					final float y = arg1.getY();
					// Deltas are last position minus current, so dragging up or left gives
					// positive values.
					final int deltaX = (int) (mLastMotionX - x);
					final int deltaY = (int) (mLastMotionY - y);
					final int distanceX = Math.abs(deltaX);
					final int distanceY = Math.abs(deltaY);

					// Movement under mTouchSlop is treated as jitter: it neither cancels the long
					// press nor starts a drag.
					if (distanceX >= mTouchSlop || distanceY >= mTouchSlop) {
						if (mHasPerformedLongPress == false) {
							removeLongPressCallback();
						}

						{
							if (mTouchLockStatus == false) {

								// The drag direction is fixed by the first move past the slop and
								// kept until the gesture ends; a mostly vertical start is split
								// into left or right by the half of the screen where the touch
								// began.
								if (mIsVerticalDrag == DRAGMODE_NONE) {
									if (distanceY > distanceX) {
										if (mLastMotionX < mScreenwidth / 2) {
											vDragStart(DRAGMODE_LEFT_VIRTICAL);
										} else {
											vDragStart(DRAGMODE_RIGHT_VIRTICAL);
										}
									} else {
										vDragStart(DRAGMODE_HORIZONTAL);
									}
								} else {
									vDragging(deltaX, deltaY, distanceX, distanceY);
								}

							}
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					if (mHasPerformedLongPress == false) {
						removeLongPressCallback();
					}
					if (mTouchLockStatus == false) {
						vDragEnd(false, 0, 0);
					}
					break;

				case MotionEvent.ACTION_UP:
					boolean bUsed = false;
					if (mTouchLockStatus == false) {
						int lastx = (int) arg1.getX();
						int lasty = (int) arg1.getY();
						// If the drag end used the gesture, the tap below does not toggle the
						// control bar.
						bUsed = vDragEnd(true, lastx, lasty);
					}
					// After a long press has run, the release neither toggles the control bar nor
					// removes the callback.
					if (mHasPerformedLongPress == false) {
						removeLongPressCallback();
						if (bUsed == false) {
							onoffControlBar();
						}
					}
					break;
			}
			return retVal;
		}
	};

	class CheckForLongPress implements Runnable {
		@Override
		public void run() {
			if (performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
	}

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			if (!mbShowList) {
				show(mShowTime * 1000);
			}
		}
	};

	private View.OnClickListener mRewListener = new View.OnClickListener() {
		public void onClick(View v) {
			doRew();
			show(mShowTime * 1000);
		}
	};

	private View.OnClickListener mFfwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			doFwd();
			show(mShowTime * 1000);
		}
	};

	// Prev button
	private View.OnLongClickListener mRewLongListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (mbUseLongClick) {
				// A long press on previous restarts the file when more than mSkipTime seconds have
				// played (20 s by default, so 20000 ms); otherwise it stops, closes this screen
				// and broadcasts completion with the flag set to true for the previous item.
				if (mVideoView.getCurrentPosition() > mSkipTime * 1000) {
					seek(0);
					setProgress();
					show(mShowTime * 1000);
				} else {
					stop(true);
					finish();
					notifyChange(PLAYBACK_COMPLETE, mRepeatMode, true);

				}
				// Returns false when handled and true when long clicks are turned off, so with the
				// setting off the press is consumed without running the plain click.
				return false;
			} else {
				return true;
			}
		}
	};

	// Next button
	private View.OnLongClickListener mFfwdLongListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (mbUseLongClick) {
				// Stops before finish() and broadcasts afterwards, so playback is stopped before
				// the next item is requested.
				stop(true);
				finish();
				notifyChange(PLAYBACK_COMPLETE, mRepeatMode, false);
				return false;
			} else {
				return true;
			}
		}
	};

	private View.OnClickListener mCaptoinOnOffListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			changeCaptionButton(true);
			updateCaption(true);

			show(mShowTime * 1000);
		}
	};

	private View.OnClickListener mPlusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doUpdateCaptionSync(true);
		}
	};

	private View.OnClickListener mMinusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doUpdateCaptionSync(false);
		}
	};

	private View.OnClickListener mAspectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mbAspectMode++;
			// Cycles the aspect mode through 0 to 4 and then wraps back to 0.
			if (mbAspectMode > 4) {
				mbAspectMode = 0;
			}
			updateAspect();
			show(mShowTime * 1000);
		}
	};

	private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resumes a paused video before the caption list is toggled, so the list always opens
			// or closes with playback running.
			if (mVideoView.isPlaying() == false) {
				doPauseResume();
			}
			ShowListPannel(!mbShowList);
		}
	};

	private View.OnClickListener mABRepeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The next A-B state is passed as mode + 1; updateABRepeat is expected to handle what
			// comes after ABREPEAT_AB.
			updateABRepeat(mABRepeatMode + 1);
			if (mbShowList == false) {
				show(mShowTime * 1000);
			}
		}
	};

	private View.OnClickListener mLockListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doLockUnlock(false);
		}
	};

	private View.OnClickListener mMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			popupMenu(v);
		}
	};

	private View.OnClickListener mPrevCaptionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			movePositionByCaption(false);
		}
	};

	private View.OnClickListener mNextCaptionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			movePositionByCaption(true);
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			doSeekStart(true);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}
			// The duration is read again on every change, since it can still be unknown or
			// changing while the seek bar is being dragged.
			mDuration = mVideoView.getDuration();
			// The seek bar range is taken as 0 to 1000, so progress is in thousandths of the
			// duration; e.g. progress 250 of a 120000 ms video seeks to 30000 ms.
			long newposition = (mDuration * progress) / 1000;
			doSeekChanged(newposition);
		}

		public void onStopTrackingTouch(SeekBar bar) {
			doSeekEnd(true);
		}
	};

	AdapterView.OnItemClickListener mListClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onSeekByCaption(position);
		}
	};

	private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			showQucikActionBar(v, position);
			return false;
		}
	};

	private int mbrightness = 100;

	private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Hides the control bar before showing the brightness panel so the two are never on
			// screen together.
			hide();
			showBrightnessPanel();
		}
	};
}
