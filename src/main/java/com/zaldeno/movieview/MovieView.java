/*
 * Plays one video full screen and draws subtitles, gesture controls and pop-up panels over it.
 * initLayout turns the intent's Uri into a file path and title, starts a background caption parse,
 * applies preferences and starts or resumes playback; initControllerView must run first, because
 * initLayout uses the views it finds. Every timed task runs as a message or runnable on the one
 * handler mHandler: control fade-out, progress ticks, 200 ms caption polling, A-B repeat checks
 * and the deferred restart after focus returns. stop and onError therefore clear that queue.
 * onPause saves the position through stop, and onResume or a regained window focus restarts
 * playback through message PLAY.
 */
package com.zaldeno.movieview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.bolero.movieviewtv.R;
import com.bolero.ui.ActionItem;
import com.bolero.ui.Analytics;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import org.apache.http.client.ClientProtocolException;

/**
 * The activity is its own MediaPlayer listener: initControllerView hands itself to VideoViewEx for
 * error, prepared and completion callbacks, so onError, onPrepared and onCompletion below run for
 * the one video this activity shows.
 */
public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

	private static final String TAG = MovieView.class.getSimpleName();

	/**
	 * Message codes for mHandler. Each value must differ from every other code sent to the same
	 * handler, because removeMessages works by code and two tasks sharing a code would cancel each
	 * other. ABREPEAT_CHECK, declared further down as 7, is part of this same set.
	 */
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

	/**
	 * MENU_BOOKMARK_ID and MENU_CAPTION_ID serve as startActivityForResult request codes, and
	 * onActivityResult tells the bookmark list result from the caption file picker result by them.
	 */
	private static final int WORDS_ID = 2;
	private static final int SETTING_ID = 3;
	private static final int MENU_BOOKMARK_ID = 4;
	public static final int MENU_CAPTION_ID = 5;
	/**
	 * Drag modes chosen once per gesture by the touch listener: a mostly vertical move on the left
	 * or right half of the screen, or a mostly horizontal move. DRAGMODE_NONE means no drag has
	 * been chosen yet for the current touch.
	 */
	public static final int DRAGMODE_NONE = 0;
	public static final int DRAGMODE_RIGHT_VIRTICAL = 1;
	public static final int DRAGMODE_LEFT_VIRTICAL = 2;
	public static final int DRAGMODE_HORIZONTAL = 3;

	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9;

	/**
	 * Timing constants in milliseconds: the volume panel hides after sDefaultTimeout and the
	 * brightness panel after sDefaultBrightTimeout. mPlayingChecker polls every sPlayCheckDelay,
	 * and each caption sync press moves the offset by sSyncDelta.
	 */
	private static final int sDefaultTimeout = 3000;
	private static final int sDefaultBrightTimeout = 4 * 1000;
	private static final int sPlayCheckDelay = 300;
	private static final int sSyncDelta = 500;
	/**
	 * Delimiters for the StringTokenizer in showWordDialog. Every character in the string is a
	 * separate delimiter, so spaces, line breaks, tabs and the listed punctuation all split words.
	 */
	private static String TOKENSTRING = " \r\n\t.,-()[]:;?!\"";

	/**
	 * A-B repeat states. The repeat button advances the mode by one, so NONE goes to A and A goes
	 * to AB. From AB, the value 3 falls into the else branch of updateABRepeatByPosition and
	 * resets to NONE.
	 */
	public static final int ABREPEAT_NONE = 0;
	public static final int ABREPEAT_A = 1;
	public static final int ABREPEAT_AB = 2;
	private static final int ABREPEAT_CHECK = 7;

	// Public intents

	public static final String PLAYBACK_COMPLETE = "com.zaldeno.movieview.playnext";
	/**
	 * Intent extra holding a start position in milliseconds. initLayout reads it into mStartPos,
	 * and a value above 0 takes precedence over the stored bookmark.
	 */
	public static final String PARAM_POS = "startpos";

	// Private intent
	private static final String SERVICECMD = "com.android.music.musicservicecommand";
	/**
	 * Before playback starts, a broadcast with action SERVICECMD and extra CMDNAME=CMDPAUSE is
	 * sent, asking a music player that listens for that action to pause.
	 */
	private static final String CMDNAME = "command";
	private static final String CMDPAUSE = "pause";

	/**
	 * The one video surface. Its position, duration and playing state are read directly wherever
	 * needed, and it is never cached into other fields except mDuration.
	 */
	private VideoViewEx mVideoView;

	/**
	 * Each caption line is drawn by a pair of views, the text and an outline copy. The second
	 * pair, mCaption2/mCaption2Out, sits in mCaptionpanelRight, which is only visible in the 32:9
	 * aspect mode.
	 */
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
	/**
	 * Set in onPrepared. getSpeed and setSpeed use it, and both do nothing while it is still null.
	 */
	private MediaPlayer mMediaPlayer = null;
	private int mLastSystemUiVis = 0;

	/**
	 * Position in milliseconds to resume from. -1 means nothing is saved, and the PLAY paths all
	 * require a value of 0 or more before they reload and seek.
	 */
	private int mPositionWhenPaused = -1;
	/**
	 * mWasPlayingWhenPaused records whether playback should restart on resume. It is only written
	 * while mWasPlayingUsed is true, and playLastByMessage sets mWasPlayingUsed back to true. This
	 * way a second stop before the restart cannot overwrite the first, true reading with the
	 * paused state.
	 */
	private boolean mWasPlayingWhenPaused = false;
	private boolean mWasPlayingUsed = true;
	private boolean mStartPlay = false;
	/**
	 * Set when this activity pauses playback itself before opening a dialog, list or other
	 * activity. stop then records mWasPlayingWhenPrePaused, the state before that pause, instead
	 * of the already paused state, so playback still restarts after returning.
	 */
	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;
	private boolean mShowingBright;

	private boolean mWasError = false;
	/**
	 * Decides whether dismissing the caption quick-action popup restarts playback. The dictionary
	 * and share items clear it, so the video stays paused while those open.
	 */
	private boolean mbRestartPlay = true;

	/**
	 * Last position in milliseconds passed to updateCaption, also saved by doPause. stop falls
	 * back to it when the player reports 0 or an error has happened. updateCaption compares new
	 * positions against it to detect backward jumps.
	 */
	private int mLastCaptionPosition = -1;
	private boolean mPlayingWhenLocked = false;

	private boolean mbForRightHands = false;
	private boolean mbReverseVolume = false;
	private boolean mbUseLongClick = false;
	private boolean mbAutoBrightness = false;

	/**
	 * Playback speed in tenths: 10 is 1.0x and mSpeedMax 20 is 2.0x. The speed seek bar works in
	 * these units, and setSpeed(int) divides by 10.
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
	/**
	 * Caption color as ARGB bits, parsed from the hex string mDefaultCaptionColor and cast to int
	 * when applied. It is held as a long so an 8-digit value such as "FFFFFFFF" parses without
	 * overflowing.
	 */
	private long mCaptionColor = 0xffffffff;
	private boolean mIsCaptoinRuby = false;
	/**
	 * mCheckLoacal is passed to mSmi.parse. mCaptionSync is a millisecond offset added to the
	 * playback position before each caption lookup. mCaptionPos is the caption panel's bottom
	 * padding. mCaptionAbove is the view id the caption panel is placed above, or -1 to anchor it
	 * to the parent's bottom.
	 */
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

	/**
	 * Index of the caption last shown. -1 forces the next lookup to count as a change, and seek
	 * resets it. mbSyncCapList is a one-shot flag set after a seek in list mode.
	 */
	private int mLastCaptionIndex = -1;
	private boolean mbSyncCapList = false;
	private boolean mbAutoSync = false;

	private boolean mbUseRotate = false;
	private boolean mbUseRortrait = false;
	private boolean mbHideNavigation = false;

	/**
	 * mSmi is created on the UI thread and filled by the parse worker. mSmiExist is written by the
	 * worker and read on the UI thread to decide whether captions are polled, shown and listed.
	 */
	private CaptionManager mSmi;
	private Thread mSmiThread;
	private boolean mSmiExist;

	/**
	 * Set by captionParseEnd. shareCaption refuses with a toast until it is true, because the
	 * caption text is incomplete while parsing runs.
	 */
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
	/**
	 * From preference "repeatmode": 1 loops the video in onCompletion, while values above 1 send
	 * PLAYBACK_COMPLETE before finishing. The A-B bounds are in milliseconds and are -1 when
	 * unset.
	 */
	private int mRepeatMode = 0;
	private int mABRepeatMode = ABREPEAT_NONE;
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;

	private boolean mbAutoPause = false;
	/**
	 * Index of a VideoViewEx zoom mode. It is persisted as "aspect_mode2" on every updateAspect,
	 * and the aspect button cycles it up to ZOOM_32R9.
	 */
	private int mAspectMode = VideoViewEx.ZOOM_FULL_SCREEN_VIDEO_RATIO;
	private boolean mbSeekOnDragging = false;

	/**
	 * Runnable that fires performLongClick. It is created on the first touch down and reused, and
	 * removeLongPressCallback cancels it when the finger moves past the slop or lifts early.
	 */
	private CheckForLongPress mPendingCheckForLongPress;

	private boolean mHasPerformedLongPress;
	private boolean mWasPlayDragging;
	private QuickAction mQuickAction;
	/**
	 * mActivityPausing stays true from construction until the end of the first onResume, and again
	 * from each onPause, so onWindowFocusChanged does not schedule playback while the activity is
	 * not resumed. mSentPlayMessage keeps the focus, resume and retry paths from stacking several
	 * PLAY messages.
	 */
	private boolean mActivityPausing = true;
	private boolean mSentPlayMessage;

	/**
	 * Drag sensitivities in pixels per step for the right vertical, left vertical and horizontal
	 * zones. A stored 0 or an unparsable value means the system touch slop. mTouchSlop is only the
	 * threshold for starting a drag.
	 */
	private int mTouchSlopVDrag;
	private int mTouchSlopVLDrag;
	private int mTouchSlopHDrag;
	private int mDragMode;
	private int mTouchSlop;
	private int mDragStartValue;
	/**
	 * mInternalDB is set to 1 by getBookmark and passed to BookMark. mSkipTime is in seconds.
	 * mSkipMethod 1 makes skipping move by caption when captions exist. mShowTime is the auto-hide
	 * delay of the controls in seconds.
	 */
	private int mInternalDB;
	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3;
	/**
	 * Gesture actions from preferences. Long click: 1 dictionary or control bar, 2 pause/resume, 3
	 * lock. Drag: 1 volume, 2 brightness, 3 forward/rewind on release, 4 caption sync on release,
	 * 5 seek while dragging, 6 pause/resume, 7 dictionary or control bar.
	 */
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	private View mBatteryPanel;
	private TextView mBatteryValue;
	private AnimatedImageView mBatteryView;

	private BroadcastReceiver mReceiver = null;
	/**
	 * Clock updates from the time tick, time and timezone broadcasts are sent to the handler as
	 * MSG_TIME_UPDATE. unregisteTimeReceiver removes any that are still pending together with the
	 * registration.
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

	/**
	 * mSeekStartPos is the position when a seek drag began, and mSeekPos the latest target. -1 in
	 * mSeekPos means the drag never chose a target, and doSeekEnd then does not seek.
	 */
	private long mSeekStartPos = -1;
	private long mSeekPos = -1;

	/**
	 * Filled from the video info store in getBookmark and used as the key for bookmarks and the
	 * word book. -1 means no entry is known yet.
	 */
	private int mMovie_ID = -1;
	/**
	 * DATA is the local file path, or null for a stream that the media store could not resolve.
	 * getBookmark and setBookmark fall back to the Uri string when it is null.
	 */
	private String DATA = null;
	String TITLE = null;
	private long mStartPos = 0;
	private int mScreenwidth;
	private int mScreenheight = 0;
	private boolean mIsYouTube = false;

	/**
	 * Runs on the main thread, so every message handler below may touch views. Several cases
	 * re-post themselves, SHOW_PROGRESS and SHOW_CAPTION here and ABREPEAT_CHECK in checkABRepeat,
	 * and stay alive until removed by code.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
				case FADE_OUT:
					hide();
					break;

				// Re-posts at the next whole second of playback: at position 12,340 the delay is
				// 1000 - 340 = 660 ms, so the next tick lands near 13,000. It stops re-posting
				// while the seek thumb is dragged, when neither the controls nor the list are
				// visible, or when playback is paused.
				case SHOW_PROGRESS:
					pos = setProgress();
					if (mDragging == false && (mShowing || mbShowList) && mVideoView.isPlaying()) {
						msg = obtainMessage(SHOW_PROGRESS);
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;

				// Polls every 200 ms for as long as captions exist. updateCaption itself returns
				// early when paused or hidden, but the loop keeps running until SHOW_CAPTION is
				// removed.
				case SHOW_CAPTION:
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
		// nCount belongs to the single runnable instance and is not reset. The 50-try limit, about
		// 15 s at 300 ms each, therefore counts every poll made while playback is local, captions
		// exist and playback has not started.
		int nCount = 0;

		public void run() {
			if (mWasError || mVideoView.isPlaying()) {
				mProgressView.setVisibility(View.GONE);
			} else {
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

	/**
	 * Tells taps, long presses and drags apart on the video surface and the dummy button. The down
	 * point is kept in mLastMotionX/Y for the whole gesture, so every later delta is measured from
	 * the finger-down point, not from the previous move.
	 */
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent arg1) {
			boolean retVal = true;
			switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = arg1.getX();
					mLastMotionY = arg1.getY();
					mHasPerformedLongPress = false;

					// postCheckForLongClick adds this offset to the long-press timeout, so under
					// touch lock a long press takes twice the normal timeout before
					// performLongClick runs.
					if (mTouchLockStatus) {
						postCheckForLongClick(ViewConfiguration.getLongPressTimeout());
					} else {
						postCheckForLongClick(0);
					}
					mDragMode = DRAGMODE_NONE;
					break;

				case MotionEvent.ACTION_MOVE:
					// The long-press runnable is created by the first ACTION_DOWN and then kept,
					// so this only skips moves that arrive before any touch down.
					if (mPendingCheckForLongPress == null) {
						break;
					}

					final float x = arg1.getX();
					final float y = arg1.getY();
					// Deltas are down point minus current point, so upward and leftward moves are
					// positive. With a finger-down at y=500 and the finger now at y=440, deltaY is
					// 60.
					final int deltaX = (int) (mLastMotionX - x);
					final int deltaY = (int) (mLastMotionY - y);
					final int distanceX = Math.abs(deltaX);
					final int distanceY = Math.abs(deltaY);

					// The first move past mTouchSlop fixes the drag mode for the rest of the
					// gesture. Moves that are more vertical than horizontal choose by which half
					// the down point lies in: with a width of 1920, a down at x=700 gives the left
					// zone. Later moves are then passed to vDragging.
					if (distanceX >= mTouchSlop || distanceY >= mTouchSlop) {
						if (mHasPerformedLongPress == false) {
							removeLongPressCallback();
						}

						{
							if (mTouchLockStatus == false) {

								if (mDragMode == DRAGMODE_NONE) {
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

				// A cancelled gesture still ends the drag so panels close and a seek drag
				// completes. It passes no move, so vDragEnd does not act on release directions.
				case MotionEvent.ACTION_CANCEL:
					if (mHasPerformedLongPress == false) {
						removeLongPressCallback();
					}
					if (mTouchLockStatus == false) {
						vDragEnd(false, 0, 0);
					}
					break;

				// vDragEnd reports whether the drag consumed the gesture. Only when no long press
				// fired and no drag action was taken does the lift count as a tap that toggles the
				// controls.
				case MotionEvent.ACTION_UP:
					boolean bUsed = false;
					if (mTouchLockStatus == false) {
						int lastx = (int) arg1.getX();
						int lasty = (int) arg1.getY();
						bUsed = vDragEnd(true, lastx, lasty);
					}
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

	/**
	 * Marks the long press as done only when performLongClick handled it, so the following
	 * ACTION_UP neither cancels it nor toggles the controls.
	 */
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
			// In list mode the controls are left as they are, because showing the normal control
			// panel would cover the list layout.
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
		// With long skip enabled: past mSkipTime seconds the video restarts at 0, otherwise this
		// activity closes and the previous item is requested through PLAYBACK_COMPLETE with
		// playing=true. Returning true when the option is off reports the long press as consumed.
		public boolean onLongClick(View v) {
			if (mbUseLongClick) {
				if (mVideoView.getCurrentPosition() > mSkipTime * 1000) {
					seek(0);
					setProgress();
					show(mShowTime * 1000);
				} else {
					stop(true);
					finish();
					notifyChange(PLAYBACK_COMPLETE, mRepeatMode, true);

				}
				return false;
			} else {
				return true;
			}
		}
	};

	// Next button
	private View.OnLongClickListener mFfwdLongListener = new View.OnLongClickListener() {
		// With long skip enabled, stops, closes and requests the next item with playing=false.
		// When the option is off, true reports the long press as consumed.
		public boolean onLongClick(View v) {
			if (mbUseLongClick) {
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
			// changeCaptionButton(true) advances the caption language or on/off state, and
			// updateCaption(true) redraws the caption at the current position even while paused.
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
			mAspectMode++;
			// Cycles the aspect mode through the ZOOM_ modes and then wraps back to the first.
			if (mAspectMode > VideoViewEx.ZOOM_32R9) {
				mAspectMode = VideoViewEx.ZOOM_FULL_SCREEN_VIDEO_RATIO;
			}
			updateAspect();
			show(mShowTime * 1000);
		}
	};

	private View.OnClickListener mCaptionListBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opening or closing the caption list also starts playback when it is paused, because
			// doPauseResume is only called in the not-playing case.
			if (mVideoView.isPlaying() == false) {
				doPauseResume();
			}
			ShowListPannel(!mbShowList);
		}
	};

	private View.OnClickListener mABRepeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Advances NONE to A, A to AB, and AB to the value 3, which updateABRepeatByPosition
			// treats as a reset to NONE. Each press records the current position for the new
			// point.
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
			// The menu button passes itself as the anchor for the vertical popup menu.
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

	/**
	 * The seek bars run from 0 to 1000. At progress 250 with a duration of 600,000 ms, the target
	 * is 600,000 × 250 / 1000 = 150,000 ms. doSeekStart and doSeekEnd bracket the drag.
	 */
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
			mDuration = mVideoView.getDuration();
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
			// Tapping a caption row seeks to that caption's start time.
			onSeekByCaption(position);
		}
	};

	private AdapterView.OnItemLongClickListener mListLongClicklistener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			// Returns false, so the long click is not reported as consumed to the list view.
			showQucikActionBar(v, position);
			return false;
		}
	};

	/**
	 * Window brightness in percent, limited to 10–100 by setBrightness and persisted as
	 * "brightness" when the panel hides.
	 */
	private int mbrightness = 100;

	private View.OnClickListener mBrightButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hide();
			showBrightnessPanel();
		}
	};

	/**
	 * Parses the caption file off the UI thread and reports back only through handler messages, so
	 * captionParseEnd and updateCaption run on the main thread.
	 */
	class SmiParseThread implements Runnable {
		private String mCaptionFile;

		public SmiParseThread(String captionFile) {
			mCaptionFile = captionFile;
		}

		@Override
		public void run() {
			if (mSmi != null) {
				mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile) > 0);
				if (mSmiExist) {
					mHandler.sendEmptyMessage(SHOW_CAPTION);
					// A parse result of zero or less clears mSmiExist even though message
					// SHOW_CAPTION has already been sent.
					if (mSmi.parse(mCheckLoacal) <= 0)
						mSmiExist = false;
				}
			}
			// Message CAPTION_PARSE_END is sent on every path, including when no caption manager or
			// file exists, so the UI is always told that parsing ended.
			mHandler.sendEmptyMessage(CAPTION_PARSE_END);
		}
	}

	/**
	 * Starts at most one parse worker: while mSmiThread is set, calls are ignored. The worker gets
	 * one priority step above the calling thread, capped at Thread.MAX_PRIORITY.
	 */
	private void startWorker(String captionFile) {
		if (mSmiThread == null) {
			SmiParseThread worker = new SmiParseThread(captionFile);
			mSmiThread = new Thread(worker);
			int prio = mSmiThread.getPriority() + 1;
			if (prio > Thread.MAX_PRIORITY)
				prio = Thread.MAX_PRIORITY;
			mSmiThread.setPriority(prio);
			mSmiThread.start();
		}
	}

	/**
	 * Does not interrupt the worker: the calling thread waits for the running parse to finish with
	 * join, then clears mSmiThread so startWorker can start a new one.
	 */
	private void abortWorker() {
		if (mSmiThread != null) {
			try {
				mSmiThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "join interrupted");
			}
			mSmiThread = null;
		}
	}

	/**
	 * Order matters: the list is detached and the old worker waited for before the caption manager
	 * is cleared, so neither the list nor the worker reads captions while they are being cleared.
	 * A null file name does nothing.
	 */
	private void setCaptionFile(String captionFile) {
		if (captionFile != null) {
			// Drops any pending message SHOW_CAPTION from the previous file so it does not act on
			// captions that are about to be cleared.
			mHandler.removeMessages(SHOW_CAPTION);

			if (mlv != null) {
				mlv.setEnabled(false);
				mlv.setAdapter(null);
			}

			abortWorker();

			clearCaption();
			if (mSmi != null)
				mSmi.clear();
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
			startWorker(captionFile);
		}
	}

	protected void setUseLastYouTube(boolean use) {
		// Stores the "don't ask again" choice, so later resolution lists pick a quality
		// automatically in onPostExecute.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		mUseLastYouTube = use;
		editor.putBoolean("key_youtube_use_last", mUseLastYouTube);
		editor.commit();
	}

	/**
	 * With save set, the chosen resolution and 3D flag are stored as the reference for later
	 * automatic picks. Playback itself starts when the handler runs YOUTUBE_PARSE_END.
	 */
	protected void playYouTube(String title, DownloadUrlParser.YouTubePlayUrl url, boolean save) {
		if (title != null) {
			TITLE = title;
			setMovieTitle(TITLE);
		}
		// The url is stored and handed to message YOUTUBE_PARSE_END rather than loaded here.
		mYouTobeUrl = Uri.parse(url.url);
		mHandler.sendEmptyMessage(YOUTUBE_PARSE_END);
		if (save) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("key_youtube_last_resolution", url.widthXheight);
			editor.putBoolean("key_youtube_last_3d", url.b3D);
			editor.commit();
		}
	}

	private void startYoutubeWorker(String url) {
		// Resolves the playable stream off the UI thread, and onPostExecute continues on the main
		// thread.
		new YouTubeChangeUrlThread(this).execute(url);
	}

	/**
	 * Stops caption polling before the stream URL is resolved again. A null url does nothing.
	 */
	private void changeYouTubeUrl(String url) {
		if (url != null) {
			mHandler.removeMessages(SHOW_CAPTION);
			abortYoutubeWorker();
			startYoutubeWorker(url);
		}
	}

	/**
	 * Runs on message YOUTUBE_PARSE_END. It plays the resolved stream, or mUri when none was set,
	 * and uses a pending start position once before clearing it.
	 */
	private void startPlayYouTube() {
		// Pause Music
		{
			Intent mi = new Intent(SERVICECMD);
			mi.putExtra(CMDNAME, CMDPAUSE);
			sendBroadcast(mi);
		}

		if (mYouTobeUrl != null)
			mVideoView.setVideoURI(mYouTobeUrl);
		else
			mVideoView.setVideoURI(mUri);

		mVideoView.requestFocus();
		if ((mStartPos > 0)) {
			seek((int) mStartPos);
			mVideoView.start();
			mStartPos = 0;
		} else {
			mVideoView.start();
		}

		mStartPlay = true;
	}

	/**
	 * Shadow radius 2 up to size 20, above that size / 10 × 1.2: size 30 gives 3.6. All four
	 * caption views copy their offset and color from mCaption, so they share one shadow style.
	 */
	private void updateCaptionShadow(float size) {
		float radius = 2.0f;

		if (size > 20)
			radius = (size / 10.0f) * 1.2f;

		mCaption.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
		mCaptionOut.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
		mCaption2.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
		mCaption2Out.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
	}

	/**
	 * Re-read whenever preferences may have changed. A color string that cannot be parsed as hex
	 * falls back to opaque white, and the size is applied to both caption pairs before the shadow
	 * radius is recalculated.
	 */
	private void updateCaptionSizeAndColor() {
		if (mCaption != null) {
			mCaption.setTextSize(mCaptionSize);
			mCaptionOut.setTextSize(mCaptionSize);
			mCaption2.setTextSize(mCaptionSize);
			mCaption2Out.setTextSize(mCaptionSize);
			try {
				mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
			} catch (NumberFormatException e) {
				mCaptionColor = 0xffffffff;
			}
			mCaption.setTextColor((int) mCaptionColor);
			mCaptionOut.setTextColor((int) mCaptionColor);
			mCaption2.setTextColor((int) mCaptionColor);
			mCaption2Out.setTextColor((int) mCaptionColor);

			updateCaptionShadow(mCaptionSize);
		}
	}

	/**
	 * Touching the bar calls setBrightnessMode(true), the mode in which mbrightness is applied to
	 * the window, so dragging takes effect even after the system brightness was chosen.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekbarBrightListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			setBrightness(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			MovieView.this.setBrightnessMode(true);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			hideBrightnessPanel();
		}
	};

	/**
	 * Checked applies mbrightness to the window; unchecked sets the window brightness to -1, which
	 * hands control back to the system setting.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setBrightnessMode(isChecked);
		}
	};

	private int mVolume = 10;
	private int mVolumeMax = 10;
	private boolean mShowingVolume = false;
	private AudioManager mAudioManager = null;

	private View.OnClickListener mVolumeListener = new View.OnClickListener() {
		public void onClick(View v) {
			hide();
			showVolumePanel();
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekbarVolumeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				setVolume(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			hideVolumePanel();
		}
	};

	private View.OnClickListener mSpeedListener = new View.OnClickListener() {
		public void onClick(View v) {
			hide();
			showSpeedPanel();
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekbarSpeedListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves change the speed, so showSpeedPanel's setProgress does not call
			// setSpeed.
			if (fromUser) {
				setSpeed(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			hideSpeedPanel();
		}
	};

	private CompoundButton.OnCheckedChangeListener mAutoSyncListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setAutoSync(isChecked);
		}
	};

	/**
	 * Battery percent is level × 100 / scale: level 37 on a scale of 50 gives 74. The icon is
	 * picked by charging status, and the percent becomes the image level and the shown number.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!Intent.ACTION_BATTERY_CHANGED.equals(action))
				return;

			if (mBatteryView != null) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int iconLevel = level * 100 / scale;
				int status = intent.getIntExtra("status", 1);

				mBatteryView.setImageResource(getIcon(status, iconLevel));

				mBatteryView.setImageLevel(iconLevel);
				mBatteryValue.setText(Integer.toString(iconLevel));
			}
		}
	};
    
    
    /**
     * The no-title feature must be requested before setContentView. initControllerView runs before
     * the permission check so the views exist either way, while initLayout, which reads the video,
     * waits for READ_EXTERNAL_STORAGE on API 23 and later.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setFullscreen(true);
        
        setContentView(R.layout.movie_view);

		initControllerView();
		
        if(Build.VERSION.SDK_INT>=23)
        {
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                // 권한 없음
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
            else
                // 권한 있음
                initLayout();
        }
        else
            // 마쉬멜로우 이하버전.
            initLayout();
    }

    /**
     * A grant for this request continues with initLayout. Any other outcome shows a toast naming
     * the first permission, when one is given, and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            initLayout();
        }
        else
        {
            if(permissions.length>0)
                Toast.makeText(this, String.format(getString(R.string.permission_requre),permissions[0]),Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Sets up one playback session from the intent: resolves the path, title and stream type,
     * starts the caption parse, applies and stores preference defaults, and either starts playback
     * or asks to resume from a bookmark. A missing intent or data Uri closes the activity at once.
     */
    private void initLayout()
    {
		try
		{
			Intent intent = getIntent();
			if (intent == null) 
			{
				finish();
				return;
			}
			// The default true means that finishing the video closes the activity unless the
			// caller asked otherwise.
			mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
			mUri = intent.getData();
			if (mUri == null) 
			{
				finish();
				return;
			}
			
			mStartPos = intent.getLongExtra(PARAM_POS, 0);

			DATA = null;
			TITLE = intent.getStringExtra(Intent.EXTRA_TITLE);

	        String scheme = mUri.getScheme();

	        // For file Uris the path and last segment become DATA and TITLE, and the media store
	        // is searched for the same file so mUri can be replaced by a content Uri. A path not
	        // under /mnt is also tried with that prefix, so /sdcard/a.mp4 matches
	        // /mnt/sdcard/a.mp4 as well.
	        if (scheme != null && scheme.compareToIgnoreCase("file")==0)
	        {
	        	DATA = mUri.getPath();
				TITLE = mUri.getLastPathSegment();

				Uri uri2 = Uri.parse("content://media/external/video/media");
	        	
	        	String[] Columns = new String[] { "_id" };
	        	String [] params2;
	        	String Selection;
	        	if(DATA.startsWith("/mnt"))
	        	{
		            params2 = new String[] { DATA };
		        	Selection = "_data = ?";
	        	}
	        	else
	        	{
		            params2 = new String[] { DATA, "/mnt"+DATA};
		        	Selection = "_data = ? " + " OR " + "_data = ?"; 
	        	}
	        	
	            Cursor c = null;
	            try 
	            {
	            	// A failed or empty query leaves mUri as the original file Uri, and playback
	            	// goes on with it.
	            	c = getContentResolver().query(uri2, Columns, Selection, params2, null);
	            	if (c != null && c.moveToFirst()) 
	            	{
	            		int idx = c.getColumnIndexOrThrow("_id");
	            		int id = c.getInt(idx);
	            		mUri = Uri.parse("content://media/external/video/media/" + id);
	            	}
	            }
				catch(SQLiteException e)
				{
					Log.e(TAG, "SQLite Exception" + e.toString());
				}
				catch(IllegalStateException e)
				{
					Log.e(TAG, "IllegalStateException" + e.toString());
				}				
				catch(IllegalArgumentException e)
				{
					Log.e(TAG, "IllegalArgumentException" + e.toString());
				}				
				finally 
	            {
	            	if (null != c) {
	            		c.close();
	            	}
	            }
	        }
	        else
	        {
	        	// For other Uris the path and title are read from the content provider. If several
	        	// rows come back, the loop leaves the last row's values. Schemes the provider does
	        	// not support end in the UnsupportedOperationException catch, and DATA stays null.
	        	String[] mcols = new String[] { "_data", "title" };

	        	Cursor c = null;

	            try 
	            {
					c = getContentResolver().query(mUri, mcols, null, null, null);
	            	if (c != null && c.moveToFirst()) 
	            	{
	            		do 
	        		   	{
	            			int idx = c.getColumnIndexOrThrow("_data");
	                        DATA = c.getString(idx);
	                        idx = c.getColumnIndexOrThrow("title");
	                        TITLE = c.getString(idx);
	        		   	}
	      			   	while (c.moveToNext());
	            	}
				} 
				catch(SQLiteException e)
				{
					Log.e(TAG, "SQLite Exception" + e.toString());
				}
				catch(IllegalStateException e)
				{
					Log.e(TAG, "IllegalStateException" + e.toString());
				}				
				catch(IllegalArgumentException e)
				{
					Log.e(TAG, "IllegalArgumentException" + e.toString());
				}				
				catch(UnsupportedOperationException e)
				{
					Log.e(TAG, "UnsupportedOperationException" + e.toString());
				}
				finally 
	            {
	            	if (null != c) {
	            		c.close();
	            	}
	            }
	        }

            // Http and rtsp Uris are checked for a YouTube address, and vnd.youtube Uris are
            // always treated as YouTube. The flag sends playback through the URL resolver instead
            // of straight to the video view.
            if ("http".equalsIgnoreCase(scheme)|| "rtsp".equalsIgnoreCase(scheme)) {
                mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
            } else if ("vnd.youtube".equalsIgnoreCase(scheme)) {
                mIsYouTube = true;
            }

	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	        SharedPreferences.Editor ed = prefs.edit();
	        // Caption decoding option passed to the parser. A missing or unparsable value gives 1.
	        if(prefs.contains("caption_encode"))
	        {
	        	try
	        	{
	        		mCheckLoacal = Integer.parseInt(prefs.getString("caption_encode", "0"));
	        	}
	        	catch(NumberFormatException e)
	        	{
	        		mCheckLoacal = 1;
	        	}
	        }
	        else
	        {
	        	// default value
	        	mCheckLoacal = 1;
	        	ed.putString("caption_encode","0");
	        }

	        // Streams without a title from the intent or provider fall back to the last path
	        // segment of the URL.
	        if(TITLE==null)
	        {
	        	if ("http".equalsIgnoreCase(scheme)|| "rtsp".equalsIgnoreCase(scheme)) 
	        	{
	        		TITLE = mUri.getLastPathSegment();
	        	}
	        }
	        
	        {
	        	// Local videos look for captions next to DATA, and vnd.youtube or http videos pass
	        	// their URL string instead. Rtsp streams without DATA start no caption parse.
	        	mSmi = new CaptionManager();
	        	if(mSmi!=null)
	        	{
		        	if(DATA!=null)
		        	{
		        		setCaptionFile(DATA);
		        	}
		        	else if("vnd.youtube".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
		        	{
		        		setCaptionFile(mUri.toString());
		        	}
	        	}
	        }

	        // Streaming changes onError's message and stops mPlayingChecker from giving up early.
	        mIsStreaming = false;
	        
	        if ("vnd.youtube".equalsIgnoreCase(scheme)|| "http".equalsIgnoreCase(scheme)) 
	        {
	        	mIsStreaming = true;
	        } 
	        else if ("rtsp".equalsIgnoreCase(scheme)) {
				mIsStreaming = true;
			}

			// Starts polling so the progress spinner hides once playback runs or fails.
			mHandler.postDelayed(mPlayingChecker, 300);
			
			// The previous "lastfile" is kept in mLastPlayFile before DATA replaces it. resumePlay
			// restores saved A-B points only when both are the same file.
			mLastPlayFile = prefs.getString("lastfile",null);
	        ed.putString("lastfile", DATA);

	        // Resume policy from "ask_resume": 0 plays from the start, 1 asks in a dialog, 2
	        // resumes silently. A missing or unparsable value gives 2.
	        int resumePlaying = 2;  // 0: No  1: Ask 2: Yes

	        if(prefs.contains("ask_resume"))
	        {
	        	try
	        	{
	        		resumePlaying = Integer.parseInt(prefs.getString("ask_resume", "2"));
	        	}
	        	catch(NumberFormatException e)
	        	{
	        		resumePlaying = 2;
	        	}
	        }
	        else
	        {
	        	ed.putString("ask_resume", "2");
	        	resumePlaying = 2; 
	        }

	        if(!prefs.contains("caption_show"))
	        	ed.putBoolean("caption_show", true);	// default

	        if(!prefs.contains("caption_ruby"))
	        	ed.putBoolean("caption_ruby",true);	// default
	        
	        
	        // "aspect_mode2" is stored as a string, and an unparsable value falls back to the
	        // full-screen video ratio.
	        try
	        {
	        	mAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mAspectMode = VideoViewEx.ZOOM_FULL_SCREEN_VIDEO_RATIO;
	        }
        	        
	        if(prefs.contains("auto_pause"))
	        	mbAutoPause = prefs.getBoolean("auto_pause",false);
	        else	// 기본값 
	        	mbAutoPause = false;

	        if(prefs.contains("seek_move"))
	        	mbSeekOnDragging = prefs.getBoolean("seek_move",false);
	        else	// 기본값 
	        	mbSeekOnDragging = false;
	        
	        // Touch lock survives restarts, and updateLockButton shows the stored state.
	        mTouchLockStatus = prefs.getBoolean("touch_lock",false);
	        
	        updateLockButton();
	        
	        if(!prefs.contains("caption_size"))
	        	ed.putString("caption_size", "20");

	        if(!prefs.contains("caption_pos"))
	        {
	        	ed.putString("caption_pos", "0");
	        	mCaptionPos = 0;
	        }
	        else
	        {
				try
				{
					mCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
				}
				catch(NumberFormatException e)
				{
					mCaptionPos = 0;
				}
	        }

	        if(!prefs.contains("skip_time"))
	        	ed.putString("skip_time", "20");

	        if(!prefs.contains("skip_method"))
	        	ed.putString("skip_method", "0");	        
	        
	        if(!prefs.contains("show_time"))
	        	ed.putString("show_time", "3");
	       
	        mDefaultCaptionColor = prefs.getString("captioncolor","FFFFFFFF");

	        // Anchors the caption panel to the parent bottom at first (mCaptionAbove starts at -1)
	        // with the stored bottom padding.
	        setCaptionPanelPos(mCaptionAbove,mCaptionPos);	        
	        
	        if(prefs.contains("right_handler"))
	        	mbForRightHands = prefs.getBoolean("right_handler", false);
	        else
	        {
	        	mbForRightHands = false;
	        	ed.putBoolean("right_handler", mbForRightHands);
	        }

			// Right-hand mode moves the top buttons and switches between the two button sets.
			swapButton(mbForRightHands);
			
	        if(prefs.contains("reverse_volume"))
	        	mbReverseVolume = prefs.getBoolean("reverse_volume", false);
	        else
	        {
	        	mbReverseVolume = false;
	        	ed.putBoolean("reverse_volume", mbReverseVolume);
	        }

	        if(prefs.contains("play_on_lock"))
	        	mPlayingWhenLocked = prefs.getBoolean("play_on_lock", false);
	        else
	        {
	        	mPlayingWhenLocked = false;
	        	ed.putBoolean("play_on_lock", false);
	        }

	        if(prefs.contains("use_long_skip"))
	        	mbUseLongClick = prefs.getBoolean("use_long_skip", false);
	        else
	        {
	        	mbUseLongClick = false;
	        	ed.putBoolean("use_long_skip", mbUseLongClick);
	        }
	        
	        // Applies and persists the aspect mode read above before playback begins.
	        updateAspect();
	        
	        // Each drag sensitivity treats 0 or an unparsable value as "use the system touch slop"
	        // and stores that slop, so the settings screen shows a real number afterwards.
	        try
	        {
	        	mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity","0"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mTouchSlopVDrag = 0;
	        }
	        if(mTouchSlopVDrag==0)
	        {
	        	mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop();
	        	ed.putString("vdrag_sensitivity", Integer.toString(mTouchSlopVDrag));
	        }

	        try
	        {
	        	mTouchSlopVLDrag = Integer.parseInt(prefs.getString("vleftdrag_sensitivity","0"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mTouchSlopVLDrag = 0;
	        }
	        if(mTouchSlopVLDrag==0)
	        {
	        	mTouchSlopVLDrag = ViewConfiguration.get(this).getScaledTouchSlop();
	        	ed.putString("vleftdrag_sensitivity", Integer.toString(mTouchSlopVLDrag));
	        }

	        
	        try
	        {
	        	mTouchSlopHDrag = Integer.parseInt(prefs.getString("hdrag_sensitivity","0"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mTouchSlopHDrag = 0;
	        }

	        if(mTouchSlopHDrag==0)
	        {
	        	mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop();
	        	ed.putString("hdrag_sensitivity", Integer.toString(mTouchSlopHDrag));
	        }

	        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
	        
	        // Writes every default gathered in ed above in one commit.
	        ed.commit();
	        
	        try
	        {
	        	mCaptionSize = Float.parseFloat(prefs.getString("caption_size","20"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mCaptionSize = 14.0f;
	        }

	       	updateCaptionSizeAndColor();
	       	
	        // Null means no resume point: the video is unknown, or the bookmark is near either
	        // end. For YouTube every path resolves the stream with changeYouTubeUrl, and resuming
	        // only sets mStartPos first.
	        final Integer bookmark = getBookmark();
	        if (mIsYouTube) 
	        {
	            if (bookmark != null) 
	            {
	                if (resumePlaying == 1) {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                    builder.setTitle(R.string.resume_playing_title);
	                    builder.setMessage(
	                            String.format(
	                            		getString(R.string.resume_playing_message),
	                                    Utils.stringForTime(bookmark)));
	                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                                public void onCancel(DialogInterface dialog) {
	                                    finish();
	                                }
	                            });
	                    builder.setPositiveButton(R.string.resume_playing_resume,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    mStartPos = bookmark;
	                                    changeYouTubeUrl(mUri.toString());
	                                }
	                            });
	                    builder.setNegativeButton(R.string.resume_playing_restart,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    changeYouTubeUrl(mUri.toString());
	                                }
	                            });
	                    builder.show();
	                } else if (resumePlaying == 2) 
	                {
	                    mStartPos = bookmark;
	                    changeYouTubeUrl(mUri.toString());
	                } else {
	                	changeYouTubeUrl(mUri.toString());
	                }
	            } else 
	            {
	            	changeYouTubeUrl(mUri.toString());
	            }
	        } 
	        else 
	        {
	            // Local and non-YouTube streams play directly. A start position from the intent
	            // wins over any bookmark, and mStartPlay marks that playback has begun, which stop
	            // requires before saving a bookmark.
	            Intent i = new Intent(SERVICECMD);
	            i.putExtra(CMDNAME, CMDPAUSE);
	            sendBroadcast(i);

	        	mVideoView.setVideoURI(mUri);
	        	mVideoView.requestFocus();

	            if (mStartPos > 0) 
	            {
	                seek((int)mStartPos);
	            	mVideoView.start();
	                mStartPos = 0;
	            	mStartPlay = true;
	            } 
	            else if (bookmark != null) 
	            {
	                if (resumePlaying == 1) 
	                {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                    builder.setTitle(R.string.resume_playing_title);
	                    builder.setMessage(
	                            String.format(
	                            		getString(R.string.resume_playing_message),
	                                    Utils.stringForTime(bookmark)));
	                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                                public void onCancel(DialogInterface dialog) {
	                                    finish();
	                                }
	                            });
	                    builder.setPositiveButton(R.string.resume_playing_resume,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // Start playing a little before the
	                                    // bookmark, so it's easier to get back in
	                                    // to the movie.
	                                    int bmk = bookmark.intValue();
	                                    // Resumes 2 s before the bookmark: a bookmark of 65,000 ms
	                                    // starts at 63,000. Bookmarks under 10 s never get here,
	                                    // because getBookmark returns null for them.
	                                    if(bmk>2000)
	                                    	bmk -= 2000;
	                                	resumePlay(bmk);
	                                }
	                            });
	                    builder.setNegativeButton(R.string.resume_playing_restart,
	                            new DialogInterface.OnClickListener() {
	                                // Restart plays from the beginning on the already set Uri.
	                                public void onClick(DialogInterface dialog, int which) {
                                        mVideoView.start();
                                        mStartPlay = true;
	                                }
	                            });
	                    builder.show();
	                } else if (resumePlaying == 2) 
	                {
	                    // Start playing a little before the
	                    // bookmark, so it's easier to get back in
	                    // to the movie.
	                	int bmk = bookmark;
                        if(bmk>2000)
                        	bmk -= 2000;
                        
                        resumePlay(bmk);
	                } else {
	                    mVideoView.start();
	                	mStartPlay = true;
	                }
	            } 
	            else 
	            {
                    mVideoView.start();
	            	mStartPlay = true;
	            }	            
	        }

	        // Screen size splits the left and right drag zones and sets the list auto-scroll
	        // offset in updateCaption.
	        WindowManager manage = getWindowManager();
	        Display display = manage.getDefaultDisplay();
	        
	        mScreenwidth = display.getWidth();
	        mScreenheight = display.getHeight();
	        
	        setMovieTitle(TITLE);
    	} 
		catch(Throwable e)
		{
			// Any throwable, checked ones included, is rethrown unchanged in type through
			// rethrow.
			throw rethrow(e);
		}
    }
    
    /**
     * mTitle may be absent from the layout, so the title is only set when the view exists.
     */
    private void setMovieTitle(String title) 
    {
		if(mTitle!=null)
			mTitle.setText(title);
	}
    
	/**
	 * Without rotation enabled, or below API 9, the screen stays in landscape. With rotation, any
	 * sensor orientation is allowed when portrait is enabled, and only sensor landscape otherwise.
	 */
	private void setScreenOrientation()
    {
    	if(!mbUseRotate || Build.VERSION.SDK_INT<9)
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	else
    	{
    		if(mbUseRortrait)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    		else
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	}
    }
    private ImageButton mPauseButtonforList;

    /**
     * Finds every view and wires every listener once per activity. Many views found here, such as
     * brightnessControl, volumeControl, mLockButton and mTime, are used later without null checks,
     * so the layout must provide them. Brightness, volume and speed state are read into their
     * panels at the end.
     */
    private void initControllerView() {
        mVideoArea = findViewById(R.id.videoviewarea);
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
                            // XOR gives the flags that changed. When HIDE_NAVIGATION was set
                            // before and is clear now, the navigation bar came back, usually after
                            // a touch, and the controls are shown unless the list is open.
                            int diff = mLastSystemUiVis ^ visiblity;
                            mLastSystemUiVis = visiblity;
                            // navigation bar came back: show the controller again
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                                    && (visiblity & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ) {
                                if (!mbShowList)
                                    show(mShowTime*1000);
                            }
                        }
                    });
        }


        // The dummy button shares the video's touch listener and carries the system UI visibility
        // flags set by setShowSystemBar.
        mDummyButton = (ImageButton)findViewById(R.id.dummybtn);
        mDummyButton.setOnTouchListener(mViewTouchListener);

        mProgressView = findViewById(R.id.progress_indicator);

        mControlPannel = findViewById(R.id.controlpanel);
        mControlPannelforlist = findViewById(R.id.controlpanelforlist);
        mPauseButton = (ImageButton)findViewById(R.id.pause);
        if (mPauseButton != null) {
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
        mCaptionOnOffLayer = findViewById(R.id.captiononoff_layout);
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

        mBatteryPanel = findViewById(R.id.batterypanel);
        mBatteryView = (AnimatedImageView)findViewById(R.id.batteryicon);
        mBatteryValue = (TextView)findViewById(R.id.batteryvalue);

        mLockButton = (ImageButton)findViewById(R.id.lock);
        if (mLockButton != null) {
            mLockButton.setOnClickListener(mLockListener);
            mLockButton.setVisibility(View.INVISIBLE);
        }

        mCaptionPannel = (RelativeLayout) findViewById(R.id.captionpanel);
        mInnerCaptionPannel = findViewById(R.id.innercaptionpanel);
        mCaption = (TextView)findViewById(R.id.caption);
        mCaptionOut = (TextView)findViewById(R.id.captionout);

        mCaption2 = (TextView)findViewById(R.id.caption2);
        mCaption2Out = (TextView)findViewById(R.id.caption2out);

        mCaptionpanelRight = findViewById(R.id.captionpanelright);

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
            // Both seek bars use a 0–1000 scale, which setProgress and mSeekListener convert to
            // and from milliseconds.
            mProgress.setMax(1000);
        }
        mProgressforList = (SeekBar) findViewById(R.id.mediacontroller_progress_forlist);
        if (mProgressforList != null) {
            mProgressforList.setOnSeekBarChangeListener(mSeekListener);
            mProgressforList.setMax(1000);
        }

        mEndTime = (TextView) findViewById(R.id.time);
        // Tapping the duration text toggles between total and remaining time.
        mEndTime.setOnClickListener(mDurationClickListener);

        mCurrentTime = (TextView) findViewById(R.id.time_current);

        mCaptionListButton = (ImageButton)findViewById(R.id.caplist);
        mCaptionListButton2 = (ImageButton)findViewById(R.id.caplist2);
        // At this point no captions have been parsed, so the caption buttons start hidden, and
        // captionParseEnd calls this again once parsing ends.
        setCaptionButtonHandler();

        mListPannel = findViewById(R.id.listpanel);
        mListAdapter = new CaptionListAdapter(this);
        mlv = (ListView)findViewById(R.id.grid);
        mAutoListSync = (CheckBox)findViewById(R.id.autolistsync);
        mAutoListSync.setOnCheckedChangeListener(mAutoSyncListener);

        mSeekBarInfoPannel = findViewById(R.id.seekbar_panel);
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

        brightnessPanel = findViewById(R.id.panelbright);
        brightnessControl = (SeekBar)findViewById(R.id.seekbright);
        brightnessControl.setOnSeekBarChangeListener(mSeekbarBrightListener);
        brightnessAuto = (CheckBox)findViewById(R.id.brightauto);
        brightnessAuto.setOnCheckedChangeListener(mCheckedListener);
        // Reads the stored brightness and mode before the panel is first shown.
        readLastBrightness();

        mVolumeButton = (ImageButton)findViewById(R.id.volumebutton);
        if (mVolumeButton != null) {
            mVolumeButton.setOnClickListener(mVolumeListener);
            mVolumeButton.setVisibility(View.INVISIBLE);
        }
        mVolumeTitle = (TextView) findViewById(R.id.volumetitle);
        volumePanel = findViewById(R.id.panelvolume);
        volumeControl = (SeekBar)findViewById(R.id.seekvolume);
        volumeControl.setOnSeekBarChangeListener(mSeekbarVolumeListener);
        // Reads the current music stream volume and its maximum so the volume bar matches the
        // system.
        readLastVolume();

        mSpeedButton = (ImageButton)findViewById(R.id.speedbutton);
        if (mSpeedButton != null) {
            mSpeedButton.setOnClickListener(mSpeedListener);
            mSpeedButton.setVisibility(View.INVISIBLE);
        }
        mSpeedTitle = (TextView) findViewById(R.id.speedtitle);
        speedPanel = findViewById(R.id.panelspeed);
        speedControl = (SeekBar)findViewById(R.id.seekspeed);
        speedControl.setOnSeekBarChangeListener(mSeekbarSpeedListener);
       // mMediaPlayer is not set before onPrepared, so this reads 1.0x and shows speed 10.
       readLastSpeed();

        updateButtonsAtTop();

            // Starts with the system bars hidden, matching the hidden controls.
            setShowSystemBar(false);
    }

    /**
     * Caption-only buttons are shown and wired only when a caption file exists. Each caption list
     * button is shown only for its hand layout, so only one of the two appears.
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
     * Looks up the video by path, or by Uri string for streams, and also loads the stored caption
     * sync offset. With a known duration, a bookmark under 10 s, a video under 20 s, or a bookmark
     * within the last 10 s gives null: at 600,000 ms duration, 595,000 exceeds 590,000 and is
     * ignored. An unknown video gets an empty entry so it has an id.
     */
    private Integer getBookmark() {
        mInternalDB = 1;
        String path = DATA;
        if (path == null) {
            path = mUri.toString();
        }
        Util.VideoInfo info = new Util.VideoInfo();

        if( Util.getVideoInfo(this , path , info) ) {
            mMovie_ID = info.id;
            mCaptionSync = info.sync;
            if (info.duration > 0) {
                if (info.bookmark < 10000 || info.duration < 20000 || info.bookmark > (info.duration - 10000)) {
                    return null;
                }
            }
            else {
                if (info.bookmark < 10000) {
                    return null;
                }
            }
            return info.bookmark;
        } else {
            // The empty entry is written at position 0, and the lookup is repeated to learn its
            // id.
            if (mMovie_ID < 0) {
                setBookmark(0, 0);
                // The new entry's id, for bookmarks and words stored during this play.
                if (Util.getVideoInfo(this, path, info))
                    mMovie_ID = info.id;
            }
        }
        return null;
    }

    /**
     * Stores the position, duration, current sync offset and title under the same path key
     * getBookmark reads.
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
            case MENU_BOOKMARK_ID:
                if (resultCode == RESULT_OK) {
                    // A chosen bookmark time becomes the resume position, so the PLAY message sent
                    // after returning seeks there.
                    int time = data.getIntExtra("playtime", -1);

                    if (time > 0) {
                        mPositionWhenPaused = time;
                    }
                }
                break;
            case MENU_CAPTION_ID:
                // The picked caption file restarts the parse through setCaptionFile. A missing
                // result Intent changes nothing.
                if (data != null) {
                        Bundle extra = data.getExtras();
                         String movie_file = extra.getString("CAPTION_FILE");
                        setCaptionFile(movie_file);
                    }
                break;
        }
    }

	/* pause operation */
	private void stop(boolean stopVideo) {
		// Saves where playback stands and whether it was running, writes the bookmark, and cancels
		// the timed handler tasks. With stopVideo false, under play-on-lock, the player keeps
		// running and only the queued work stops.
		if (!mWasError && mDuration == 0) {
			mDuration = (long) mVideoView.getDuration();
		}
		if (mDuration > 0) {
			// After an error the player position may be unusable, so the last caption position,
			// when above 0, is saved instead. A reported 0 also falls back to it, for example
			// 42,000 ms.
			if (mWasError && mLastCaptionPosition > 0) {
				mPositionWhenPaused = mLastCaptionPosition;
			} else {
				mPositionWhenPaused = mVideoView.getCurrentPosition();
				if (mPositionWhenPaused == 0 && mLastCaptionPosition > 0) {
					mPositionWhenPaused = mLastCaptionPosition;
				}
			}
			// A negative position without an error is saved as the full duration.
			if (!mWasError && mPositionWhenPaused < 0) {
				mPositionWhenPaused = (int) mDuration;
			}
			if (mWasPlayingUsed) {
				if (mdoPrePaused)
					mWasPlayingWhenPaused = mWasPlayingWhenPrePaused;
				else
					mWasPlayingWhenPaused = mVideoView.isPlaying();
				mWasPlayingUsed = false;
			}
			mdoPrePaused = false;
			// The bookmark is only written once playback has actually started in this session.
			if (mStartPlay)
				setBookmark(mPositionWhenPaused, (int) mDuration);
		} else {
			// With no duration known, nothing is saved, and the restart is set to resume playing.
			if (mWasPlayingUsed) {
				mWasPlayingWhenPaused = true;
				mWasPlayingUsed = false;
			}
		}
		mHandler.removeMessages(PLAY);
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.removeMessages(SHOW_CAPTION);
		if (stopVideo) {
			mHandler.removeMessages(ABREPEAT_CHECK);
			// Stopping the video clears every pending message and callback, including the A-B
			// repeat message ABREPEAT_CHECK, before the player is released.
			mHandler.removeCallbacksAndMessages(null);
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			/* play video */
			if (mStartPlay && !mActivityPausing) {
				// On regaining focus after a dialog or activity, restart is scheduled 100 ms
				// later. This happens only when a position is saved, no PLAY is pending, and the
				// video is paused or play-on-lock is on.
				if (!mSentPlayMessage && mPositionWhenPaused >= 0 &&
						(mPlayingWhenLocked
							|| !mVideoView.isPlaying())) {
					mSentPlayMessage = true;
					mHandler.sendEmptyMessageDelayed(PLAY, 100);
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Re-applies the list layout so it switches between the bottom panel in portrait and the
		// side panel in landscape.
		ShowListPannel(mbShowList);
	}

	/**
	 * Handles PLAY: reloads the Uri, since stop may have released the player, seeks to the saved
	 * position and restarts only if playback was running before. Without window focus it retries
	 * every 500 ms.
	 */
	private void playLastByMessage() {
		mSentPlayMessage = false;
		if (hasWindowFocus()) {
			if (mPositionWhenPaused >= 0) {
				if (!mVideoView.isPlaying()) {
					updateAspect();
					if (mIsYouTube) {
						mVideoView.setVideoURI(mYouTobeUrl);
					} else {
						mVideoView.setVideoURI(mUri);
					}
					seek(mPositionWhenPaused);
					if (mWasPlayingWhenPaused) {
						mVideoView.start();
						// A non-default speed is applied again after start on API 23 and later.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& mSpeed != 10)
						setSpeed((float)mSpeed / 10f);
						mStartPlay = true;
						mWasPlayingWhenPaused = false;
					}
					mWasPlayingUsed = true;
					mLastCaptionIndex = -1;
				}
			}
			// The reload clears the handler queue's repeating tasks, so A-B checking and caption
			// polling are restarted here.
			if (mABRepeatMode == ABREPEAT_AB) {
				mHandler.sendEmptyMessage(ABREPEAT_CHECK);
			}
			if (mSmiExist && mShowCaptoin)
				mHandler.sendEmptyMessage(SHOW_CAPTION);
		} else {
			// retry until the window has focus
			mSentPlayMessage = true;
			Message msg = mHandler.obtainMessage(PLAY);
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * A playing video is paused around seekTo and restarted. Captions are cleared, and the caption
	 * index and reader are reset so the next lookup shows the caption at the new position.
	 */
	private void seek(int p) {
		boolean playing = mVideoView.isPlaying();
		if (playing) {
			mVideoView.pause();
		}
		mVideoView.seekTo(p);
		if (playing) {
			mVideoView.start();
			mStartPlay = true;
		}
		clearCaption();
		// The caption lookup and the caption reader restart, so the caption at the new position
		// is shown again.
		mLastCaptionIndex = -1;
		if (mSmi != null)
			mSmi.resetCaption();
	}

	/**
	 * Unregisters every receiver registered in onResume, ignoring ones that were never registered,
	 * and closes all panels. It then saves through stop, which stops the player unless
	 * play-on-lock is set.
	 */
	@Override
	public void onPause() {
		mActivityPausing = true;
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "IllegalArgumentException" + ex.toString());
			} catch (Exception ex) {
			}
			mReceiver = null;
		}

		if (mHeadsetPlugReceiver != null) {
			try {
				unregisterReceiver(mHeadsetPlugReceiver);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "IllegalArgumentException" + ex.toString());
			} catch (Exception ex) {
			}
			mHeadsetPlugReceiver = null;
		}
		unregisteTimeReceiver();
		try {
			unregisterReceiver(mBatteryInfoReceiver);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "IllegalArgumentException" + ex.toString());
		} catch (Exception ex) {
		}
		
		hideBrightnessPanel();
		hideVolumePanel();
		hideSpeedPanel();
		hide();
		stop(!mPlayingWhenLocked);
		super.onPause();
	}

	/**
	 * Re-reads every setting, since the settings screen may have changed them while this activity
	 * was paused. It then registers the eject, headset, battery and clock receivers and queues
	 * PLAY if playback had started and is now paused.
	 */
	@Override
	public void onResume() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		mRepeatMode = Integer.parseInt(pref.getString("repeatmode", "0"));

		try {
			mCaptionSize = Float.parseFloat(pref
					.getString("caption_size", "20"));
		} catch (NumberFormatException num) {
			mCaptionSize = (float) 14.0;
		}
		updateCaptionSizeAndColor();

		int npos = 0;
		try {
			npos = Integer.parseInt(pref.getString("caption_pos", "0"));
		} catch (NumberFormatException num) {
			npos = 0;
		}
		// The caption panel is moved only when the stored bottom padding changed.
		if (npos != mCaptionPos) {
			mCaptionPos = npos;
			setCaptionPanelPos(mCaptionAbove, mCaptionPos);
		}
		boolean rh = pref.getBoolean("right_handler", false);
		if (rh != mbForRightHands) {
			swapButton(rh);
		}
		mbReverseVolume = pref.getBoolean("reverse_volume", false);
		mbUseLongClick = pref.getBoolean("use_long_skip", false);
		mPlayingWhenLocked = pref.getBoolean("play_on_lock", false);
		try {
			mSkipTime = Integer
					.parseInt(pref.getString("skip_time", "20"));
		} catch (NumberFormatException num) {
			mSkipTime = 20;
		}
		try {
			mSkipMethod = Integer.parseInt(pref
					.getString("skip_method", "0"));
		} catch (NumberFormatException num) {
			mSkipMethod = 0;
		}
		try {
			mShowTime = Integer.parseInt(pref.getString("show_time", "3"));
		} catch (NumberFormatException num) {
			mShowTime = 3;
		}

		mUseRuby = pref.getBoolean("caption_ruby", true);
		mShowCaptoin = pref.getBoolean("caption_show", true);
		// The stored caption language selects a class in the caption manager, and its index labels
		// the caption button: -1 shows "ALL".
		int nl = -1;
		if (mSmi != null) {
			String lang = pref.getString("caption_lang", "ALL");
			mSmi.setClass(lang);
			nl = mSmi.getClassIndex();
		}
		updateCaptionButton(mShowCaptoin, nl);

		updateInfo(0);

		// Gesture action codes as listed at mLongClickMethod. They are parsed without a fallback.
		mLongClickMethod = Integer.parseInt(pref.getString("longclick_key", "0"));
		mVDragMethod = Integer.parseInt(pref.getString("vdrag_method", "0"));
		mVLeftDragMethod = Integer.parseInt(pref.getString("vleftdrag_method", "0"));
		mHDragMethod = Integer.parseInt(pref.getString("hdrag_method", "0"));

		try {
			mAspectMode = Integer.parseInt(pref.getString(
					"aspect_mode2", "0"));
		} catch (NumberFormatException num) {
			mAspectMode = VideoViewEx.ZOOM_FULL_SCREEN_VIDEO_RATIO;
		}
		mbSeekOnDragging = pref.getBoolean("seek_move", false);
		mbAutoPause = pref.getBoolean("auto_pause", false);
		
		mbAutoSync = pref.getBoolean("auto_sync", false);
		mAutoListSync.setChecked(mbAutoSync);
		mbShowRemain= pref.getBoolean("show_remain", false);
		mbUseRotate = pref.getBoolean("rotate_on", false);
		mbUseRortrait = pref.getBoolean("use_portrait", false);
		mbHideNavigation = pref.getBoolean("hide_navi", true);
		try {
			mTouchSlopVDrag = Integer.parseInt(pref.getString("vdrag_sensitivity", "0"));
		} catch (NumberFormatException num) {
			mTouchSlopVDrag = 0;
		}
		if (mTouchSlopVDrag == 0) {
			mTouchSlopVDrag = ViewConfiguration.get(this).getScaledTouchSlop(); 
		}
		try {
			mTouchSlopVLDrag = Integer.parseInt(pref.getString("vleftdrag_sensitivity", "0"));
		} catch (NumberFormatException num) {
			mTouchSlopVLDrag = 0;
		}
		if (mTouchSlopVLDrag == 0) {
			mTouchSlopVLDrag = ViewConfiguration.get(this).getScaledTouchSlop(); 
		}
		try {
			mTouchSlopHDrag = Integer.parseInt(pref.getString("hdrag_sensitivity", "0"));
		} catch (NumberFormatException num) {
			mTouchSlopHDrag = 0;
		}
		if (mTouchSlopHDrag == 0) {
			mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop(); 
		}

		mUseLastYouTube = pref.getBoolean("key_youtube_use_last", false);
		mLastYouTubeResolution = pref.getInt("key_youtube_last_resolution", 0);
		mUseLastYouTube3D = pref.getBoolean("key_youtube_last_3d", false);

		// Orientation and system bar state follow the preferences just read.
		setScreenOrientation();

		setShowSystemBar(mShowing);

		// Ejecting external storage stops playback and closes the activity, since the file may no
		// longer be readable.
		IntentFilter iFilter = new IntentFilter(
				Intent.ACTION_MEDIA_EJECT);
		iFilter.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
					stop(true);
					finish();
				}
			}
		};
		this.registerReceiver(mReceiver, iFilter);

		// Headset state 0, unplugged, pauses a playing video. A missing extra counts as 1 and is
		// ignored.
		iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						int state = intent.getIntExtra("state",
								1);
						// pause when the headset is removed
						if (state == 0) {
							if (mVideoView.isPlaying()) {
								doPauseResume();
							}
						}
					}
				}
			};
			this.registerReceiver(mHeadsetPlugReceiver, iFilter);
		}

		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registeTimeReceiver();

		// Resumes at once when the window already has focus or play-on-lock is set. Otherwise
		// onWindowFocusChanged sends PLAY once focus arrives.
		if (mStartPlay)
			if (mPlayingWhenLocked || hasWindowFocus()) {
				if (mPositionWhenPaused >= 0
						&& !mVideoView.isPlaying()) {
					mSentPlayMessage = true;
					mHandler.sendEmptyMessage(PLAY);
				}
			}

		// Restarts spinner polling, which stop or onError may have removed.
		if (mProgressView.isShown())
			mHandler.postDelayed(mPlayingChecker, 300);

		setButtonBacklight(false);

		// From here onWindowFocusChanged may schedule playback, and earlier errors no longer
		// affect stop's position choice.
		mActivityPausing = false;
		mWasError = false;

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getInstance(this).sendScreenView(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Tick, time and timezone changes all refresh the clock through mTimeReceiver.
	 */
	private void registeTimeReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter);
	}

	private void unregisteTimeReceiver() {
		mHandler.removeMessages(MSG_TIME_UPDATE);
		try {
			unregisterReceiver(mTimeReceiver);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "IllegalArgumentException" + ex.toString());
		}
	}

	/**
	 * Shows the controls for the configured mShowTime seconds.
	 */
	public void show() {
		show(mShowTime * 1000);
	}

	/**
	 * Does nothing while the loading spinner is visible. Under touch lock only the lock, volume,
	 * speed, clock and battery items appear, so the lock button stays reachable.
	 */
	public void show(int timeout) {
		if (mProgressView.isShown())
			return;
		
		mLockButton.setVisibility(View.VISIBLE);
		mVolumeButton.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			mSpeedButton.setVisibility(View.VISIBLE);
		mTime.setVisibility(View.VISIBLE);
		refreshTimeAndDateDisplay();
		mBatteryPanel.setVisibility(View.VISIBLE);

		// A timeout of 0 skips the FADE_OUT message, so the controls stay until hidden.
		// doSeekStart passes 3,600,000 ms to keep them for an hour during a drag.
		if (!mTouchLockStatus) {
			setProgress();
			if (mTitle != null) {
				mTitle.setVisibility(View.VISIBLE);
			}
			mMenuButton.setVisibility(View.VISIBLE);
			mControlPannel.setVisibility(View.VISIBLE);
			
			// While the control panel is shown, captions move above it.
			setCaptionPanelPos(R.id.controlpanel,mCaptionPos);

			updatePausePlay();
			updateInfo(timeout);
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
		// Each call cancels the previous FADE_OUT, so repeated taps extend the time shown instead
		// of stacking hides.
		mShowing = true;
		mHandler.removeMessages(FADE_OUT);
		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeout != 0) {
			mHandler.sendMessageDelayed(msg, timeout);
		}
		setShowSystemBar(mShowing);
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * The always-visible items are hidden on every call. Panel, title and caption changes only run
	 * when the controls were shown. In list mode the system bars stay as the list set them.
	 */
	public void hide() {
		mLockButton.setVisibility(View.INVISIBLE);
		mVolumeButton.setVisibility(View.INVISIBLE);
		mBatteryPanel.setVisibility(View.GONE);
		mSpeedButton.setVisibility(View.INVISIBLE);
		mTime.setVisibility(View.INVISIBLE);
		if (mShowing) {
			try {
				mHandler.removeMessages(SHOW_PROGRESS);
				if (mTitle != null) {
					mTitle.setVisibility(View.INVISIBLE);
				}
				mMenuButton.setVisibility(View.INVISIBLE);
				mControlPannel.setVisibility(View.INVISIBLE);
				setCaptionPanelPos(-1,mCaptionPos);
				updateInfo(0);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "already removed");
			}
			mShowing = false;
		}
		if (!mbShowList)
			setShowSystemBar(mShowing);
		closeQuickActionBar();
	}

	/**
	 * Pushes the top-row items below the status bar. A height of 0 or less falls back to 40 px.
	 */
	private void updateButtonsAtTop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int statusBarHeight = Utils.getStatusBarHeight(getWindow());
			if (statusBarHeight <= 0)
				statusBarHeight = 40;

			if (mVolumeButton != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVolumeButton.getLayoutParams();
				lp.topMargin = statusBarHeight;
				mVolumeButton.setLayoutParams(lp);
			}

			if (mTime != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTime.getLayoutParams();
				lp.topMargin = statusBarHeight;
				mTime.setLayoutParams(lp);
			}

			if (mLockButton != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLockButton.getLayoutParams();
				lp.topMargin = statusBarHeight;
				mLockButton.setLayoutParams(lp);
			}

			if (mInfo != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mInfo.getLayoutParams();
				lp.topMargin = statusBarHeight;
				mInfo.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Sets system UI flags on the dummy button. With navigation hiding: on API 11–13 low profile
	 * or none; on 14–15 hide navigation plus low profile, or none; on 16 and later the
	 * layout-stable hide flags, with only LAYOUT_STABLE while shown. Without it: 0 up to 15,
	 * LAYOUT_STABLE from 16.
	 */
	private void setShowSystemBar(boolean showBars) {
		if (mDummyButton != null
			&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int x = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (mbHideNavigation) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (!showBars)
						x = View.SYSTEM_UI_FLAG_LOW_PROFILE;
					else
						x = 0;
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					if (!showBars)
						x = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
				} else if (!showBars) {
					x = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
				} else {
					x = 0;
				}
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				x = 0;
			}
			mDummyButton.setSystemUiVisibility(x);
		}
	}

    /**
     * Adds or clears FLAG_FULLSCREEN on the window. onCreate calls it before setContentView.
     */
    private void setFullscreen(boolean fullscreen) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (fullscreen)
            winParams.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            winParams.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        win.setAttributes(winParams);
    }

    /**
     * Keeps the player for speed control and fills the duration if it is still unknown.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mVideoView != null) {
            mMediaPlayer = mp;
            if (mDuration == 0) {
                mDuration = mVideoView.getDuration();
            }
        }
    }

    /**
     * Marks the error so stop saves the last caption position, shows a message unless finishing,
     * and stops all queued work, including the spinner poll and a pending long press. Returning
     * true reports the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError(" + what  + ", " + extra + ")");
       
        mWasError = true;
      
        int messageId = 0;
        // Streams and non-progressive files get the progressive-playback message, and everything
        // else the generic one.
        if (mIsStreaming || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            messageId = R.string.VideoView_error_text_invalid_progressive_playback;
        } else {
            messageId = R.string.VideoView_error_text_unknown;
        }
        if (!isFinishing()) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
        mHandler.removeMessages(PLAY);
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(SHOW_CAPTION);
        mHandler.removeCallbacksAndMessages(null);
        
		mProgressView.setVisibility(View.GONE);

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	
    	if (mDuration == 0 && mVideoView != null) {
    		mDuration = mVideoView.getDuration();
    	}
   	
		// Repeat mode 1 reloads and plays from 0, or closes after an error. Otherwise, with
		// finish-on-completion, modes above 1 request the next item with PLAYBACK_COMPLETE and the
		// activity closes.
		if (mRepeatMode == 1) {
	        if (mWasError) 
				finish();
        	else {
	        	if (mIsYouTube) {
	       			mVideoView.setVideoURI(mYouTobeUrl);
        		} else {
					mVideoView.setVideoURI(mUri);
				}
	        	seek(0);
            	mVideoView.start();
            	mStartPlay = true;
            }
        } else {            // finish
			if (mFinishOnCompletion) { 
				if (mRepeatMode > 1) {
					notifyChange(PLAYBACK_COMPLETE, mRepeatMode, false);
				}
				finish();
			}
		}
    }


    /**
     * Play/pause, stop, skip and directional keys are consumed on key down and acted on in
     * onKeyUp, so each press acts once. Volume keys act on key down, so a held key steps the
     * volume on each repeat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	int keyCode2 = keyCode;
    	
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

            // The menu key opens the same popup as the on-screen menu button.
            case KeyEvent.KEYCODE_MENU:
            	popupMenu();
                return true;

            default:
    			break;
        }

		// Under touch lock every remaining key is swallowed and only shows the controls.
		if (mTouchLockStatus) {
            show(mShowTime * 1000);
			return true;
		}
	
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Performs the key actions whose key-down events onKeyDown consumed.
     */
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

            // Directional keys and media next/previous skip by mSkipTime or by caption, as doFwd
            // and doRew decide.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
    			doFwd();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                doRew();
                return true;
                
    		// Stop saves the position and closes the activity.
    		case KeyEvent.KEYCODE_MEDIA_STOP:
    			stop(true);
                finish();
                return true;

            default:
                if (mTouchLockStatus)
                    return true;
                break;
        }

        return super.onKeyUp(keyCode2, event);
    }

    /**
     * A positive value shows the caption sync offset for that many milliseconds; message
     * FADE_OUT_INFO is queued to hide it again. Zero or a negative value hides it at once.
     */
    private void updateInfo(int sDisplayTime) {
    	if (mInfo != null) {
	    	if (sDisplayTime > 0) {
				mInfo.setVisibility(View.VISIBLE);
				mInfo.setText(mCaptionSync+" ms");
				mInfo.invalidate();

	            Message msg = mHandler.obtainMessage(FADE_OUT_INFO);
	            mHandler.sendMessageDelayed(msg, sDisplayTime);
	        } else {
	            mInfo.setVisibility(View.INVISIBLE);

	            mInfo.setText("");
	            mInfo.invalidate();
	        }
        }
    }
    
    /**
     * Right-hand mode places the volume button on the left and the lock button on the right,
     * reanchors the clock and info text beside them, and shows the second set of transport
     * buttons. The caption list button of the active set only appears when captions exist.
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
	 * Opens or closes the caption list. Opening hides all panels and the normal controls and
	 * places the list as a 290 dp bottom panel in portrait, or a 290 dp right panel in landscape,
	 * with video and captions beside it. Closing restores the full-screen layout.
	 */
	private void ShowListPannel(boolean bSh) {
		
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
				params.height = (int) com.zaldeno.movielist.Utils.convertDipToPixel(this, 290);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				params.width = (int) com.zaldeno.movielist.Utils.convertDipToPixel(this, 290);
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
			// In landscape the captions stay beside the list, as the video area does.
			if (orientation != Configuration.ORIENTATION_PORTRAIT)
				params.addRule(RelativeLayout.LEFT_OF, mListPannel.getId());
			mCaptionPannel.setLayoutParams(params);
			

			// With no current caption known, the list scrolls to the caption at the current
			// position plus the sync offset.
			if (mLastCaptionIndex < 0 && mSmi != null) {
				int ct = mVideoView.getCurrentPosition() + mCaptionSync;
				mLastCaptionIndex = mSmi.getCaptionIndex(ct);
			}
			if (mLastCaptionIndex >= 0)
				mlv.setSelectionFromTop(mLastCaptionIndex, 20);

            // The list mode drives its own progress and caption updates while the controls are
            // hidden.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_CAPTION);
            
            setShowSystemBar(true);
		} else {
			// Closing stops the progress ticks, and also caption polling when captions are
			// switched off.
			mHandler.removeMessages(SHOW_PROGRESS);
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
            	mHandler.removeMessages(SHOW_CAPTION);
		}
	}
    
	/**
	 * bottom is applied as the panel's bottom padding in pixels. An aboveid of 0 or more places
	 * the panel above that view, and -1 anchors it to the parent bottom: show passes
	 * R.id.controlpanel, hide passes -1.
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

	/**
	 * Looks up the caption for the player's current position.
	 */
	private void updateCaption(boolean reshow) {
		
		int ct = mVideoView.getCurrentPosition();
	
		updateCaption(reshow, ct);
	}

	/**
	 * Shows the caption at a position and updates the list highlight. It does nothing without
	 * captions, while paused unless reshow is set, or when captions are off and the list is
	 * closed. The lookup time is position plus sync: with sync 500 at 10,000 ms, it looks up
	 * 10,500.
	 */
	private void updateCaption(boolean reshow, int position) {
		
		if (mSmi == null || !mSmiExist)
			return;
		
		if (!reshow && !mVideoView.isPlaying())
			return;

		if (!mShowCaptoin && !mbShowList)
			return;

		// A backward jump resets the caption reader, since lookups may rely on moving forward from
		// the last place.
		if (position < mLastCaptionPosition)
			mSmi.resetCaption();
		mLastCaptionPosition = position;

		int ct = mLastCaptionPosition + mCaptionSync;
		
        int idx = mSmi.getCaptionIndex(ct);
		// The view only changes when the index changed, or when a redraw is forced, for example
		// after a seek or sync change.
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
				
				// Auto-sync scrolls the current row to 40% of the screen height: 432 px on a 1080
				// px screen. Without a screen height it uses 20 dp right after a seek, else 100
				// dp.
				if (mbAutoSync) {
					int off;
					if (mScreenheight > 0)
						off = (int) (mScreenheight*0.4);
					else {
						if (mbSyncCapList) {
							mbSyncCapList = false;
							off = (int) com.zaldeno.movielist.Utils.convertDipToPixel(this, 20);
						} else {
							off = (int) com.zaldeno.movielist.Utils.convertDipToPixel(this, 100);
						}
					}
					mlv.setSelectionFromTop(mLastCaptionIndex, off);
					mListAdapter.notifyDataSetInvalidated();
				} else {
					// Without auto-sync the list only redraws, so the yellow highlight moves
					// without scrolling.
					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds one ruby unit: an optional reading on top at half the caption size, then the base
	 * text. leftside picks the shadow direction, up-left for the back copy and down-right for the
	 * front, and the two copies are stacked.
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
		// Text with a '<' is rendered as HTML, and plain text as given.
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

	// Ruby captions are drawn as two stacked layouts: the text and its shadow.
	private void displayCaption(String caption) {
		// Views added by an earlier ruby caption are removed first. The panel's first child is the
		// fixed caption layout, so children from index 1 on are the ruby boxes.
		if (mIsCaptoinRuby) {
			int count= mCaptionPannel.getChildCount() - 1;
			if (count > 0)
				mCaptionPannel.removeViews(1, count);
			mInnerCaptionPannel.setVisibility(View.VISIBLE);
			mCaption.setVisibility(View.VISIBLE);
			mCaptionOut.setVisibility(View.VISIBLE);
			mCaption2.setVisibility(View.VISIBLE);
			mCaption2Out.setVisibility(View.VISIBLE);
		}
		// Ruby layout applies only when ruby is enabled, the aspect mode is not ZOOM_32R9 and the
		// text holds an <RT> tag; otherwise the fixed caption views are reused.
		if ( (mUseRuby) && (mAspectMode != VideoViewEx.ZOOM_32R9) && caption.contains("<RT>")) {
			mInnerCaptionPannel.setVisibility(View.GONE);
			mCaption.setVisibility(View.GONE);
			mCaptionOut.setVisibility(View.GONE);
			mCaption2.setVisibility(View.GONE);
			mCaption2Out.setVisibility(View.GONE);
			// Ruby captions are built line by line from <BR>. Lines without <RT> become plain
			// centered text views, and lines with it are split into <RUBY> segments laid out side
			// by side. Both a front and a back box are filled and added, matching the fixed views'
			// text and outline pair.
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

				// Carries formatting across pieces: each piece is prefixed with the tags still
				// open from earlier pieces, then added so its own open and close tags update that
				// state.
				TagProcess tagProcess = new TagProcess();
				for (int i = 0; i < captions.length; i++) {
					String line = captions[i];
					if (line.contains("<RT>")) {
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
						
						// For "a<RUBY>base<RT>read</RT></RUBY>tail" the segments are "a" and
						// "base<RT>read</RT></RUBY>tail". The second splits at </RUBY> into
						// "base<RT>read</RT>" and "tail". Then "base" is the caption, "read" the
						// reading, and "tail" a following plain piece.
						String[] segments = line.split("<RUBY>");
						for (int j = 0; j < segments.length; j++) {
							String segment = segments[j];
							if (segment.length() < 1) 
								continue;
							if (segment.contains("<RT>")) {
								StringBuffer strCaption = new StringBuffer();
								StringBuffer strRuby = new StringBuffer();
								String text[] = segment.split("</RUBY>");
								if (text.length > 0) {
									String pieces[] = text[0].split("<RT>");

									if (pieces.length > 0) {
										strCaption.append(pieces[0]);
									}
									
									// A segment may hold several <RT> parts. Readings are
									// concatenated, and any base text after a </RT> is appended to
									// the caption.
									for (int k = 1; k < pieces.length; k++) {
										String readingAndBase[] = pieces[k].split("</RT>");
										if (readingAndBase.length > 0) {
											strRuby.append(readingAndBase[0]);
										}
										if (readingAndBase.length > 1) {
											strCaption.append(readingAndBase[1]);
										}
									}
									
									String captionText = tagProcess.gerFrontTag() + strCaption.toString();
									String rubyText = tagProcess.gerFrontTag() + strRuby.toString();

									captionLayout.addView(makePartialCaptionView(captionText, rubyText, false));
									captionLayoutBack.addView(makePartialCaptionView(captionText, rubyText, true));
									tagProcess.addCaption(strCaption.toString());
								}
								if (text.length > 1) {
									String tail = text[1].replace("\r\n", "");
									String tailText = tagProcess.gerFrontTag() + tail;
									captionLayout.addView(makePartialCaptionView(tailText, null, false));
									captionLayoutBack.addView(makePartialCaptionView(tailText, null, true));
									tagProcess.addCaption(tail);
								}
							} else {
								String tagged = tagProcess.gerFrontTag() + segment;
								tagProcess.addCaption(segment);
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
						String taggedLine = tagProcess.gerFrontTag() + line;
						tagProcess.addCaption(line);
						Spanned captionOut = Html.fromHtml(taggedLine);
						TextView textView = new TextView(this);
						textView.setText(captionOut);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
								LayoutParams.WRAP_CONTENT);
						textView.setLayoutParams(params);
						textView.setTextSize(mCaptionSize);
						textView.setTextColor((int) mCaptionColor);
						textView.setGravity(Gravity.CENTER_HORIZONTAL);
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

				mCaptionPannel.addView(captionBox);
				mCaptionPannel.addView(captionBoxBack);
			}
			mIsCaptoinRuby = true;
		} else {
			// The normal path reuses the fixed views, which updateCaptionShadow has already
			// styled.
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

	/**
	 * Cycles the caption language. Each button press advances the class index, and once it reaches
	 * getClassCount captions are switched off. A press while off shows all classes again ("ALL",
	 * index -1). The choice and on/off state are stored for the next session and onResume.
	 */
	private void changeCaptionButton(boolean bFromList) {
		if (mCaptionOnOff == null)
			return;
		
        final int count = mSmi.getClassCount();
        int classIndex = mSmi.getClassIndex();
        if (bFromList) {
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

	/**
	 * Shows the class index number, or "ALL" for -1, and starts or stops caption polling with the
	 * on/off state.
	 */
	private void updateCaptionButton(boolean ShowCaptoin, int classIndex) {
    	if (ShowCaptoin) {
    		if (classIndex >= 0) {
            	mCaptionOnOffTitle.setText(Integer.toString(classIndex));
    		} else {
            	mCaptionOnOffTitle.setText("ALL");
    		}
        	mCaptionOnOff.setImageResource(R.drawable.ic_caption_on);
        	mCaptionOnOffTitle.setTextColor(0xFFFFF20A);
            // Message SHOW_CAPTION drives caption updates; it is removed when captions are hidden
            // so no stale text is redrawn.
            mHandler.sendEmptyMessage(SHOW_CAPTION); // caption update
    	} else {
        	mCaptionOnOff.setImageResource(R.drawable.ic_caption_off);
        	mCaptionOnOffTitle.setText("");
        	clearCaption();
            mHandler.removeMessages(SHOW_CAPTION);
    	}
    	mCaptionOnOff.invalidate();
	}
	
	/**
	 * Empties both caption pairs. If a ruby caption was shown, its added views are removed and the
	 * fixed views are made visible again.
	 */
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
				// The ruby views follow the one base child, as displayCaption adds them.
				int count= mCaptionPannel.getChildCount() - 1;
				if (count > 0)
					mCaptionPannel.removeViews(1, count);
			}
			
			if (mInnerCaptionPannel != null)
				mInnerCaptionPannel.setVisibility(View.VISIBLE);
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
	 * Runs on the UI thread after the parse worker ends, whether or not captions were found. It
	 * applies the stored language, reveals and wires the caption buttons, marks decoding as done,
	 * and re-attaches the list that setCaptionFile detached.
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

	/**
	 * The right-hand caption panel is only used for the 32:9 mode, as updateAspect decides.
	 */
	private void SecondCaptionOnOff(boolean bOnOff) {
		if (bOnOff) {
			mCaptionpanelRight.setVisibility(View.VISIBLE);
		} else {
			mCaptionpanelRight.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the play/pause icon on all three pause buttons in step with the player.
	 */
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
		// message PLAY starts playback later.
		if (mStartPlay) {
            seek(playtime);
            mVideoView.start();
		} else {
            mPositionWhenPaused = playtime;
            mSentPlayMessage = true;
            mWasPlayingWhenPaused = true;
	        mHandler.sendEmptyMessage(PLAY); // start playback
		}

        // Restores A-B repeat saved for this file: both points must be valid, and mLastPlayFile
        // must match DATA, so points from a different video are discarded. Setting mABRepeatMode
        // first lets the AB call keep the restored A point.
        SharedPreferences  settings = PreferenceManager.getDefaultSharedPreferences(this);

        int abRepeatMode = settings.getInt("abrepeatmode", 0);
        if (abRepeatMode == ABREPEAT_AB) {
        	if ( (mLastPlayFile != null) && (mLastPlayFile.equals(DATA))) {
	            mABRepeatStart = settings.getInt("abrepeatmode_a", -1);
	            mABRepeatEnd = settings.getInt("abrepeatmode_b", -1);
	            if ( (mABRepeatStart >= 0) && (mABRepeatEnd > 0)) {
	            	mABRepeatMode = abRepeatMode;
	            	updateABRepeatByPosition(ABREPEAT_AB, mABRepeatEnd);
	            }
        	} else {
        		updateABRepeatByPosition(ABREPEAT_NONE, 0);
        	}
        }
	}

    /**
     * Saves the position for captions and stop, and stops caption polling while paused.
     */
    private void doPause() {
		mLastCaptionPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
		mHandler.removeMessages(SHOW_CAPTION);
		updatePausePlay();
	}

    /**
     * Restarts caption polling together with playback.
     */
    private void doPlay() {
        mVideoView.start();
        mStartPlay = true;
        mHandler.sendEmptyMessage(SHOW_CAPTION);
        updatePausePlay();
    }
	
		
    private void doPauseResume() {
    	if (mVideoView.isPlaying()) {
    		doPause();
    	} else {
   			doPlay();
    	}
    }
    
    /**
     * Applies the zoom mode to the video view and persists it on each call, then sets the matching
     * icon and turns the second caption panel on only for 32:9.
     */
    private void updateAspect() {
    	mVideoView.setKeepAspectRatio(mAspectMode);
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        settings.putString("aspect_mode2", String.valueOf(mAspectMode));
        settings.commit();
    	
    	if (mAspectButton == null)
    		return;
    	
		if (mAspectMode == VideoViewEx.ZOOM_FULL_SCREEN_SCREEN_RATIO) 
    		mAspectButton.setImageResource(R.drawable.screen_full);
		else if (mAspectMode == VideoViewEx.ZOOM_32R9)
    		mAspectButton.setImageResource(R.drawable.screen_329);
		else if (mAspectMode == VideoViewEx.ZOOM_16R9)
    		mAspectButton.setImageResource(R.drawable.screen_169);
		else if (mAspectMode == VideoViewEx.ZOOM_4R3)
    		mAspectButton.setImageResource(R.drawable.screen_43);
		else 
    		mAspectButton.setImageResource(R.drawable.screen_org);
		
		mAspectButton.invalidate();
		
		if (mAspectMode == VideoViewEx.ZOOM_32R9) {
			SecondCaptionOnOff(true);
		} else {
			SecondCaptionOnOff(false);
		}
    }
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
     * From NONE it sets A at the caption's start. From A it sets B at the start of the next
     * caption with a different time: captions at 10,000, 10,000 and 12,500 starting at index 0
     * give B = 12,500. The last caption uses start + 10 s, capped at the duration. From AB, mode 3
     * resets.
     */
    protected void onABRepeatByCaption(int position) 
    {
    	if (mSmi != null) {
    		CaptionItem item = mSmi.getCaptionByIndex(position);
    		int startPos = (int) item.mSync;
    		int endPos = -1;
    		if (mABRepeatMode == ABREPEAT_A) {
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
    			startPos = endPos;
    		}
    		
            updateABRepeatByPosition(mABRepeatMode + 1, startPos);
    	}
		
	}
    

    /**
     * Repeats one caption: seeks to its start and sets A there and B at the next different caption
     * time, or start + 10 s capped at the duration. An invalid index does nothing.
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
			
            seek(startPos);
            updateABRepeatByPosition(ABREPEAT_A, startPos);
            updateABRepeatByPosition(ABREPEAT_AB, endPos);
    	}
		
	}
    
	private void onLaunchBookmark() {
		// Pauses before opening the bookmark list and records the playing state, so stop and the
		// later PLAY restore it.
		mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if (mWasPlayingWhenPrePaused) {
        	doPauseResume();
        }
		Intent intent = new Intent(this, BookMark.class);
		intent.putExtra("isinternaldb", mInternalDB);
		intent.putExtra("movie_id", mMovie_ID);
		intent.putExtra("playtime", mVideoView.getCurrentPosition());
		// The description is the caption at the recorded index, sent only when that index is above
		// 0.
		if (mSmi != null) {
			if (mLastCaptionIndex > 0) {
				String text = mSmi.getCaption(mLastCaptionIndex);
				if (text != null)
					intent.putExtra("desc", text);
			}
		}
		startActivityForResult(intent, MENU_BOOKMARK_ID);
	}

	/**
	 * Adds a bookmark at the caption's start with its text as the description. An invalid index
	 * does nothing.
	 */
	protected void onBookmarkByCaption(int index) {
		if (mSmi != null) {
			CaptionItem ci = mSmi.getCaptionByIndex(index);
			if (ci == null) {
				return;
			}
			BookMark.addBookmark(getContentResolver(), mInternalDB, mMovie_ID,
					(int) ci.mSync, ci.mCaption);
		}
	}
	
	private boolean onDictionaryByLastCaption() {
		// Any shown caption, the first at index 0 included, opens the word dialog from here.
		if (mSmi != null && mLastCaptionIndex >= 0) {
			String text = mSmi.getCaption(mLastCaptionIndex);
			if (text != null) {
				mdoPrePaused = true;
				mWasPlayingWhenPrePaused = mVideoView.isPlaying();
				if (mWasPlayingWhenPrePaused) {
					doPauseResume();
				}
				showWordDialog(text, (long) mLastCaptionPosition);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens the word list for a listed caption, using its start time as the position stored with a
	 * saved word.
	 */
	protected void onDictionaryByCaption(int index) {
		if (mSmi != null) {
			CaptionItem ci = mSmi.getCaptionByIndex(index);
			if (ci == null) {
				return;
			}
			if (ci.mCaption != null) {
				showWordDialog(ci.mCaption, ci.mSync);
			}
		}
	}

	/**
	 * Shares the caption as plain text, with HTML markup removed through Html.fromHtml.
	 */
	protected void onShareByCaption(int index) {
		if (mSmi != null) {
			CaptionItem ci = mSmi.getCaptionByIndex(index);
			if (ci == null) {
				return;
			}
			if (ci.mCaption != null) {
				String tag = getString(R.string.caption_share);
				Utils.launchSendFile(this, tag, TITLE,
						Html.fromHtml(ci.mCaption).toString(), null);
			}
		}

	}

	/**
	 * Lists the distinct words of a caption for dictionary lookup. Tags become spaces, then
	 * TOKENSTRING splits the text, and duplicates are dropped case-sensitively in first-seen
	 * order: "<i>Hi,</i> hi there" gives Hi, hi, there. Every exit, including an empty list or a
	 * null string, resumes playback that this activity paused.
	 */
	private void showWordDialog(final String orgStr, final long pos) {
		if (orgStr != null) {
			final ArrayList<String> arrayString = new ArrayList<String>();
			String str = orgStr.replaceAll(
					"<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", " ");

			StringTokenizer st = new StringTokenizer(str, TOKENSTRING);

			while (st.hasMoreTokens()) {
				String s = st.nextToken();

				if (!arrayString.contains(s)) {
					arrayString.add(s);
				}
			}
			if (arrayString.size() > 0) {
				CharSequence[] item = new CharSequence[arrayString.size()];
				arrayString.toArray(item);
				new AlertDialog.Builder(this)
						.setTitle(R.string.dic_title)
						.setItems(item,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										if (mWasPlayingWhenPrePaused) {
											doPlay();
											mWasPlayingWhenPrePaused = false;
											mdoPrePaused = false;
										}
										CharSequence txt = arrayString
												.get(item);
										if (txt == null || txt.length() <= 0) {
											return;
										}
										if (txt != null && txt.length() > 0) {
											// A word is only stored when the dictionary opened.
											// getBookmark is called first so the word is tied to a
											// known video id.
											if (Utils.showDictionary(
													MovieView.this,
													txt.toString())) {
												if(mMovie_ID<0) getBookmark();
												Utils.AddWordToWordbook(MovieView.this,
														mMovie_ID,txt.toString(),
														orgStr,pos);
											}
										}
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (mWasPlayingWhenPrePaused) {
											doPlay();
											mWasPlayingWhenPrePaused = false;
											mdoPrePaused = false;
										}
									}
								}).show();
			} else {
				if (mWasPlayingWhenPrePaused) {
					doPlay();
					mWasPlayingWhenPrePaused = false;
					mdoPrePaused = false;
				}
			}
		} else {
			if (mWasPlayingWhenPrePaused) {
				doPlay();
				mWasPlayingWhenPrePaused = false;
				mdoPrePaused = false;
			}
		}
	}

	/**
	 * True only when every character is a Java identifier part. An empty string gives true, since
	 * both counts are 0.
	 */
	private boolean StringCheck(String str) {
		int i, ok;
		ok = 0;
		int l = str.length();
		for (i = 0; i < l; i++) {
			if (Character.isJavaIdentifierPart(str.charAt(i))) {
				ok++;
			} else {
				break;
			}
		}

		if (ok == l) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the next A-B point at the current playback position.
	 */
	private void updateABRepeat(int mode) {
		updateABRepeatByPosition(mode, mVideoView.getCurrentPosition());
	}

	/**
	 * Applies an A-B state and persists the mode and both points, which resumePlay reads back.
	 * Setting B before A swaps them: A at 50,000 and then B at 20,000 gives 20,000–50,000.
	 * Entering AB starts ABREPEAT_CHECK, and the reset branch stops it.
	 */
	private void updateABRepeatByPosition(int mode, int position) {
		SharedPreferences settings2 = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed2 = settings2.edit();
		ed2.putInt("abrepeatmode", mode);
		if (mode == ABREPEAT_A) {
			mABRepeatMode = ABREPEAT_A;
			mABRepeatStart = position;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_a);
			mABRepeatButtonforList
					.setImageResource(R.drawable.ic_media_repeat_a);
		} else if (mode == ABREPEAT_AB) {
			mABRepeatMode = ABREPEAT_AB;
			mABRepeatEnd = position;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_ab);
			mABRepeatButtonforList
					.setImageResource(R.drawable.ic_media_repeat_ab);
			if (mABRepeatEnd < mABRepeatStart) {
				int temp = mABRepeatEnd;
				mABRepeatEnd = mABRepeatStart;
				mABRepeatStart = temp;
			}
			mHandler.sendEmptyMessage(ABREPEAT_CHECK);
			// Redraws the list so the A-B range indicator matches the new range.
			mListAdapter.notifyDataSetInvalidated();
		} else {
			mHandler.removeMessages(ABREPEAT_CHECK);
			mListAdapter.notifyDataSetInvalidated();
			mABRepeatMode = ABREPEAT_NONE;
			mABRepeatStart = mABRepeatEnd = -1;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_none);
			mABRepeatButtonforList
					.setImageResource(R.drawable.ic_media_repeat_none);
		}
		ed2.putInt("abrepeatmode_a", mABRepeatStart);
		ed2.putInt("abrepeatmode_b", mABRepeatEnd);

		// The caption on/off state is stored with every A-B change.
		ed2.putBoolean("caption_show", mShowCaptoin);
		ed2.commit();
	}

	/**
	 * Re-posts itself: every 500 ms while playing, every 2 s while paused. Once the position
	 * reaches B it seeks back to A, so playback may run up to about half a second past B.
	 */
	private void checkABRepeat() {
		Message msg = mHandler.obtainMessage(ABREPEAT_CHECK);

		if (mVideoView.isPlaying()) {
			if (mVideoView.getCurrentPosition() >= mABRepeatEnd) {
				seek(mABRepeatStart);
			}
			mHandler.sendMessageDelayed(msg, 500);
		} else {
			mHandler.sendMessageDelayed(msg, 2000);
		}
	}

	/**
	 * Toggles between total and remaining time and persists the choice.
	 */
	protected void changeDurationDisplay() {
		mbShowRemain = !mbShowRemain;
		setProgress();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("show_remain", mbShowRemain).commit();
	}

	/**
	 * Updates both seek bars, the buffer indicator and the time labels, and returns the position
	 * in milliseconds for SHOW_PROGRESS scheduling. It returns 0 without updating while the thumb
	 * is dragged. At 90,000 ms of 3,600,000 the bar shows 25 of 1000.
	 */
	private int setProgress() {
		if (mVideoView == null || mDragging) {
			return 0;
		}
		int position = mVideoView.getCurrentPosition();
		mDuration = mVideoView.getDuration();
		if (mProgress != null) {
			if (mDuration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / mDuration;
				mProgress.setProgress((int) pos);
				mProgressforList.setProgress((int) pos);
			}
			// Buffer percent 0–100 is scaled ×10 to the 0–1000 bar range.
			int percent = mVideoView.getBufferPercentage();
			mProgress.setSecondaryProgress(percent * 10);
			mProgressforList.setSecondaryProgress(percent * 10);
		}

		if (mEndTime != null) {
			// Remaining mode shows a minus sign before duration minus position in light blue, or
			// the duration when it is unknown.
			if (mbShowRemain) {
				mEndTime.setTextColor(getResources().getColor(
						R.color.text_lightblue));
				if (mDuration > 0) {
					String lefttime = "-"
							+ Utils.stringForTime(mDuration - position);
					mEndTime.setText(lefttime);
				} else {
					mEndTime.setText(Utils.stringForTime(mDuration));
				}
			} else {
				mEndTime.setTextColor(getResources().getColor(
						R.color.text_whitegray));

				mEndTime.setText(Utils.stringForTime(mDuration));
			}
		}
		if (mCurrentTime != null)
			mCurrentTime.setText(Utils.stringForTime(position));

		return position;
	}

	/**
	 * The time format follows the device's 12- or 24-hour setting, read again on each refresh.
	 */
	private void refreshTimeAndDateDisplay() {
		if (mTime != null) {
			Date now = new Date();
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(getBaseContext());
			mTime.setText(mTimeFormat.format(now));
		}
	}

	/**
	 * The long press fires after the system long-press timeout plus delayOffset.
	 */
	private void postCheckForLongClick(int delayOffset) {
		mHasPerformedLongPress = false;

		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		mHandler.postDelayed(mPendingCheckForLongPress,
				ViewConfiguration.getLongPressTimeout() + delayOffset);
	}

	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	/**
	 * Runs the configured long-press action. Mode 1 opens the word list for the last caption, or
	 * toggles the controls when there is none. Returns false for unknown modes, so the lift still
	 * counts as a tap.
	 */
	public boolean performLongClick() {

		if (mLongClickMethod == 1) {
			if (!onDictionaryByLastCaption()) {
				onoffControlBar();
			}
			return true;
		} else if (mLongClickMethod == 2) {
			doPauseResume();
			return true;
		} else if (mLongClickMethod == 3) {
			doLockUnlock(true);
			return true;
		}
		return false;
	}

	/**
	 * Records the starting value for volume or brightness drags so each move sets an absolute
	 * value from the start. A seek drag starts without showing the controls.
	 */
	private void dragStart(int method) {
		if (method == 1) { // volume
			mDragStartValue = mVolume;
			showVolumePanel();
		} else if (method == 2) { // brightness
			mDragStartValue = mbrightness;
			showBrightnessPanel();
		} else if (method == 5) { // skip
			doSeekStart(false);
		}
	}

	private void vDragStart(int which) {
		mDragMode = which;
		if (mDragMode == DRAGMODE_RIGHT_VIRTICAL) {
			dragStart(mVDragMethod);
		} else if (mDragMode == DRAGMODE_LEFT_VIRTICAL) {
			dragStart(mVLeftDragMethod);
		} else if (mDragMode == DRAGMODE_HORIZONTAL) {
			dragStart(mHDragMethod);
		}
	}

	/**
	 * updown is the step count and dir the direction sign. Volume moves 1 step per step, and
	 * brightness 5% per step within 0–100: with a slop of 24, an upward move of 100 px gives 4
	 * steps, or +20%.
	 */
	private void dragging(int method, int updown, int dir) {
		if (method == 1) {
			int nv;
			if (dir > 0) {
				nv = mDragStartValue + updown;
			} else {
				nv = mDragStartValue - updown;
			}
			nv = nv < 0 ? 0 : nv;
			nv = nv > mVolumeMax ? mVolumeMax : nv;
			if (nv != mVolume) {
				setVolume(nv);
				volumeControl.setProgress(nv);
			}
		} else if (method == 2) {
			int nv;
			if (dir > 0) {
				nv = mDragStartValue + (updown * 5);
			} else {
				nv = mDragStartValue - (updown * 5);
			}
			nv = nv < 0 ? 0 : nv;
			nv = nv > 100 ? 100 : nv;
			if (nv != mbrightness) {
				setBrightness(nv);
				brightnessControl.setProgress(nv);
			}
		} else if (method == 5) { // skip
			// For seeking, the position is read on each move. When the video does not seek during
			// the drag it stays at the start, so the target is start + steps × mSkipTime: 60,000
			// ms with 3 steps of 20 s gives 120,000, limited to 0…duration.
			mDuration = mVideoView.getDuration();
			long current = mVideoView.getCurrentPosition();
			long newPos;
			if (dir > 0) {
				newPos = current + updown * mSkipTime * 1000;
			} else {
				newPos = current - updown * mSkipTime * 1000;
			}
			newPos = newPos < 0 ? 0 : newPos;
			newPos = newPos > mDuration ? mDuration : newPos;
			doSeekChanged(newPos);
		}
	}

	/**
	 * Receives the signed deltas first, then the absolute distances. The vertical zones use deltaY
	 * as the direction, so dragging up increases. The horizontal zone negates deltaX, so dragging
	 * right moves forward.
	 */
	private void vDragging(int mode, int updown, int x, int y) {
		if (mDragMode == DRAGMODE_RIGHT_VIRTICAL) {
			int distx = y / mTouchSlopVDrag;
			dragging(mVDragMethod, distx, updown);
		} else if (mDragMode == DRAGMODE_LEFT_VIRTICAL) {
			int distx = y / mTouchSlopVLDrag;
			dragging(mVLeftDragMethod, distx, updown);
		} else if (mDragMode == DRAGMODE_HORIZONTAL) {
			int distx = x / mTouchSlopHDrag;
			dragging(mHDragMethod, distx, mode * (-1));
		}
	}

	/**
	 * Finishes the actions that happen on release. Returns false for modes that act only on
	 * release direction (3, 4) or have no action, so vDragEnd checks the release point itself.
	 */
	private boolean dragEnd(int method) {
		boolean handled = true;
		if (method == 1) {
			hideVolumePanel();
		} else if (method == 2) {
			hideBrightnessPanel();
		} else if (method == 6) {
			doPauseResume();
		} else if (method == 5) { // skip
			doSeekEnd(false);
		} else if (method == 7) { // dictionary or control bar
			if (!onDictionaryByLastCaption()) {
				onoffControlBar();
			}
		}else {
			handled = false;
		}
		return handled;
	}

	/**
	 * For release-direction modes the lift point is compared with the down point. It must move at
	 * least that zone's sensitivity and mostly along its axis. Vertical: up skips forward or adds
	 * sync. Horizontal: left rewinds or lowers sync. The drag mode is always reset for the next
	 * touch.
	 */
	private boolean vDragEnd(boolean hasmove, int x, int y) {
		boolean handled = false;
		if (mDragMode == DRAGMODE_RIGHT_VIRTICAL) {
			handled = dragEnd(mVDragMethod);

			if (!handled) {
				if (mVDragMethod == 3) { // forward / rewind
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						if (absy >= mTouchSlopVDrag && absy > absx) {
							if (distanceY > 0) {
								doFwd();
							} else {
								doRew();
							}
							handled = true;
						}
					}
				} else if (mVDragMethod == 4) {
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						if (absy >= mTouchSlopVDrag && absy > absx) {
							if (distanceY > 0) {
								doUpdateCaptionSync(true);
							} else {
								doUpdateCaptionSync(false);
							}
							handled = true;
						}
					}
				}
			}
		} else if (mDragMode == DRAGMODE_LEFT_VIRTICAL) {
			handled = dragEnd(mVLeftDragMethod);
			if (!handled) {
				if (mVLeftDragMethod == 3) { // forward / rewind
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						if (absy >= mTouchSlopVLDrag && absy > absx) {
							if (distanceY > 0) {
								doFwd();
							} else {
								doRew();
							}
							handled = true;
						}
					}
				} else if (mVLeftDragMethod == 4) {
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						if (absy >= mTouchSlopVLDrag && absy > absx) {
							if (distanceY > 0) {
								doUpdateCaptionSync(true);
							} else {
								doUpdateCaptionSync(false);
							}
							handled = true;
						}
					}
				}
			}
		} else if (mDragMode == DRAGMODE_HORIZONTAL) {
			handled = dragEnd(mHDragMethod);
			if (!handled) {
				if (mHDragMethod == 3) { // forward / rewind
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						if (absx >= mTouchSlopHDrag && absx > absy) {
							if (distanceX > 0) {
								doRew();
							} else {
								doFwd();
							}
							handled = true;
						}
					}
				} else if (mHDragMethod == 4) {
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						if (absx >= mTouchSlopHDrag && absx > absy) {
							if (distanceX > 0) {
								doUpdateCaptionSync(false);
							} else {
								doUpdateCaptionSync(true);
							}
							handled = true;
						}
					}
				}
			}
		}
		mDragMode = DRAGMODE_NONE;
		return handled;
	}

	/**
	 * A tap closes the list if it is open, otherwise toggles the controls. With auto-pause,
	 * showing them pauses playback unless touch lock is on.
	 */
	private void onoffControlBar() {
		if (mbShowList) {
			ShowListPannel(false);
		} else {
			if (mShowing) {
				hide();
			} else {
				if (mbAutoPause && !mTouchLockStatus) {
					if (mVideoView.isPlaying())
						mVideoView.pause();
				}
				show(mShowTime * 1000);
			}
		}
	}

	/**
	 * Rewinds by one caption when caption skipping is chosen and captions exist, otherwise by
	 * mSkipTime seconds. It then forces a caption redraw for the new position.
	 */
	private void doRew() {
		if (mSmiExist && mSkipMethod == 1)
			movePositionByCaption(false);
		else {
			seek(mVideoView.getCurrentPosition() - mSkipTime * 1000);
			setProgress();
		}

		updateCaption(true);
	}

	private void doFwd() {
		if (mSmiExist && mSkipMethod == 1)
			movePositionByCaption(true);
		else {
			seek(mVideoView.getCurrentPosition() + mSkipTime * 1000);
			setProgress();
		}

		updateCaption(true);
	}

	/**
	 * The sync offset is added to the position before lookup, so +500 shows captions half a second
	 * earlier and −500 later. Lowering it moves lookups backward, so the reader is reset first.
	 */
	private void doUpdateCaptionSync(boolean bPlus) {
		if (bPlus)
			mCaptionSync += sSyncDelta;
		else {
			if (mSmi != null)
				mSmi.resetCaption();
			mCaptionSync -= sSyncDelta;
		}

		updateCaption(true);

		show(mShowTime * 1000);
	}

	/**
	 * Passes the completion notice for the list to move to another item.
	 */
	protected void notifyChange(String what, int index, boolean playing) {
		Util.notifyChange(this, what, index, playing);
	}

	/**
	 * Toggles the lock and persists it. Locking starts playback if paused. lock is true when the
	 * long-press action locks, so the controls are shown, and false from the button, so they are
	 * hidden.
	 */
	private void doLockUnlock(boolean lock) {
		mTouchLockStatus = !mTouchLockStatus;
		updateLockButton();
		if (mTouchLockStatus) {
			if (!mVideoView.isPlaying()) {
				doPauseResume();
			}
			if (lock)
				show(mShowTime * 1000);
			else
				hide();
		} else
			show(mShowTime * 1000);

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("touch_lock", mTouchLockStatus).commit();
	}

	/**
	 * Begins a seek drag. Outside list mode the controls are kept for an hour and the seek info
	 * panel is shown. Progress and caption polling stop during the drag, and unless seek-on-drag
	 * is enabled playback is paused and restarted in doSeekEnd.
	 */
	private void doSeekStart(boolean bShow) {
		if (!mbShowList) {
			if (bShow)
				show(3600000);

			mSeekBarInfoPannel.setVisibility(View.VISIBLE);
		}

		mDragging = true;

		// By removing these pending progress messages we make sure
		// that a) we won't update the progress while the user adjusts
		// the seekbar and b) once the user is done dragging the thumb
		// we will post one of these messages to the queue again and
		// this ensures that there will be exactly one message queued up.
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.removeMessages(SHOW_CAPTION);

		if (!mbSeekOnDragging) {
			mWasPlayDragging = mVideoView.isPlaying();
			if (mWasPlayDragging)
				mVideoView.pause();
		}
		mSeekStartPos = mVideoView.getCurrentPosition();
		mSeekPos = -1;
	}

	/**
	 * Opens the menu anchored to the menu button, as the hardware menu key does.
	 */
	protected void popupMenu() {
		popupMenu(mMenuButton);
	}

	/**
	 * Builds the vertical menu: word book, bookmarks, caption file, share and settings, in that
	 * order. Locked screens get no menu. The controls' hide timer is restarted so they stay while
	 * the menu opens.
	 */
	protected void popupMenu(View view) {
		if (mTouchLockStatus)
			return;

		Resources resource = getResources();
		ActionItem wordBook = new ActionItem();
		wordBook.setTitle(resource.getString(R.string.wordbook_title));
		wordBook.setIcon(resource
				.getDrawable(android.R.drawable.ic_menu_agenda));
		wordBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				onLaunchWordbook();
			}
		});

		ActionItem bookMark = new ActionItem();
		bookMark.setTitle(resource.getString(R.string.bookmark_title));
		bookMark.setIcon(resource.getDrawable(R.drawable.bookmark));
		bookMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				onLaunchBookmark();
			}
		});

		ActionItem captionFile = new ActionItem();
		captionFile.setTitle(resource.getString(R.string.caption_file));
		captionFile
				.setIcon(resource.getDrawable(R.drawable.ic_settings_speech));
		captionFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				showCaptionFileDialog();
			}
		});

		ActionItem settings = new ActionItem();
		settings.setTitle(resource.getString(R.string.setting));
		settings.setIcon(resource
				.getDrawable(android.R.drawable.ic_menu_preferences));
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				launchSettings();
			}
		});

		ActionItem share = new ActionItem();
		share.setTitle(resource.getString(R.string.share));
		share.setIcon(resource.getDrawable(android.R.drawable.ic_menu_share));
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				share();
			}
		});

		mQuickActionMenu = new QuickActionVertical(view);
		mQuickActionMenu.addActionItem(wordBook);
		mQuickActionMenu.addActionItem(bookMark);
		mQuickActionMenu.addActionItem(captionFile);
		mQuickActionMenu.addActionItem(share);
		mQuickActionMenu.addActionItem(settings);

		mQuickActionMenu.show();

		mHandler.removeMessages(FADE_OUT);
		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (mShowTime != 0)
			mHandler.sendMessageDelayed(msg, mShowTime * 1000);
	}

	/**
	 * Opens the word book screen.
	 */
	protected void onLaunchWordbook() {
		Intent it = new Intent(MovieView.this, WordBook.class);
		startActivity(it);
	}

	private void closeRequestQuickActionBar() {
		// From Honeycomb on, the popups are closed at once. Below that, the close goes through
		// handler message QICKACTIONBAR_CLOSE after 50 ms, so the item's click handling can finish
		// before its window is dismissed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			closeQuickActionBar();
		else
			mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 50);
	}

	/**
	 * Records the target and, with seek-on-drag, seeks at once. Outside list mode it shows the
	 * target and its offset from the drag start. Captions are updated for the target either way,
	 * so they preview while paused.
	 */
	private void doSeekChanged(long newposition) {
		mSeekPos = newposition;

		if (mbSeekOnDragging)
			seek((int) newposition);

		if (mbShowList) {
			if (mbSeekOnDragging)
				mbSyncCapList = true;
		} else {
			if (mCurrentTime != null)
				mCurrentTime.setText(Utils.stringForTime((int) newposition));

			if (mSeekBarText != null)
				mSeekBarText.setText(Utils.stringForTime((int) newposition));

			if (mSeekBarTextSmall != null)
				mSeekBarTextSmall.setText("("
						+ Utils.stringForTime((int) (newposition - mSeekStartPos))
						+ ")");
		}

		updateCaption(true, (int) newposition);
	}

	/**
	 * Seeks to the last target, restarts playback paused by doSeekStart, then refreshes progress,
	 * icon and caption. Outside list mode the info panel hides and, for seek-bar drags, the
	 * controls get their normal timeout again.
	 */
	private void doSeekEnd(boolean bFadeOut) {
		if (mSeekPos >= 0) {
			seek((int) mSeekPos);

			if (mbShowList)
				mbSyncCapList = true;
		}

		if (!mbSeekOnDragging) {
			if (mWasPlayDragging) {
				mVideoView.start();
				mStartPlay = true;
			}
		}

		mWasPlayDragging = false;

		mDragging = false;
		setProgress();
		updatePausePlay();
		updateCaption(true);

		if (!mbShowList) {
			mSeekBarInfoPannel.setVisibility(View.GONE);

			if (bFadeOut)
				show(mShowTime * 1000);
		}

		// Ensure that progress is properly updated in the future,
		// the call to show() does not guarantee this because it is a
		// no-op if we are already showing.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		if (mSmiExist && (mShowCaptoin || mbShowList))
			mHandler.sendEmptyMessage(SHOW_CAPTION);
	}

	protected void movePositionByCaption(boolean forward) {
		if (forward)
			mLastCaptionIndex++;
		else {
			// Going back steps two places because the index already points past the caption being
			// shown, so one step back would land on the current caption. At index 1 it goes to the
			// first caption, and at index 0 the current caption is sought again.
			if (mLastCaptionIndex > 0)
				mLastCaptionIndex = Math.max(0, mLastCaptionIndex - 2);
		}

		onSeekByCaption(mLastCaptionIndex);

		if (mbAutoSync) {
			if (mLastCaptionIndex >= 0) {
				mlv.setSelectionFromTop(mLastCaptionIndex, 20);
			}
		}
	}

	/**
	 * Seeks to a caption's start and redraws. An A-B range that does not contain that time is
	 * cancelled, so the jump is not undone by the next repeat check.
	 */
	protected void onSeekByCaption(int position) {
		if (mSmi != null) {
			CaptionItem ci = mSmi.getCaptionByIndex(position);

			if (ci != null) {
				seek((int) ci.mSync);
				setProgress();
				// The caption jumped to is shown and its index kept at once, also while paused.
				updateCaption(true);

				if (mABRepeatMode == ABREPEAT_AB) {
					if ((int) ci.mSync < mABRepeatStart
							|| (int) ci.mSync > mABRepeatEnd)
						updateABRepeat(ABREPEAT_NONE);
				}
			}
		}
	}

	/**
	 * Reports whether the activity is between onResume and onPause.
	 */
	boolean canHandleEvent() {
		if (mActivityPausing)
			return false;
		else
			return true;
	}

	/**
	 * Opens the caption row menu. Playback is paused and its state recorded, and the position is
	 * saved as a bookmark. Items act on the tapped row, and each closes the popup 100 ms later.
	 * Dismissal restarts playback unless dictionary or share cleared mbRestartPlay.
	 */
	protected void showQucikActionBar(View view, final int position) {
		mbRestartPlay = true;
		mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if (mWasPlayingWhenPrePaused)
			doPauseResume();

		mPositionWhenPaused = mVideoView.getCurrentPosition();
		if (mDuration == 0)
			mDuration = mVideoView.getDuration();
		setBookmark(mPositionWhenPaused, (int) mDuration);

		Resources resource = getResources();
		mQuickAction = new QuickAction(view);

		ActionItem goTo = new ActionItem();
		goTo.setTitle(resource.getString(R.string.caption_context_menu_goto));
		goTo.setIcon(resource.getDrawable(R.drawable.play));
		goTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSeekByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		ActionItem repeate = new ActionItem();
		repeate.setTitle(resource
				.getString(R.string.caption_context_menu_repeat));
		repeate.setIcon(resource.getDrawable(R.drawable.refresh));
		repeate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRepeatByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		ActionItem abRepeat = new ActionItem();
		// The A-B item's title and icon show the current state, so the user sees what the next
		// press does.
		if (mABRepeatMode == ABREPEAT_A) {
			abRepeat.setTitle(resource
					.getString(R.string.caption_context_menu_abrepeat_a));
			abRepeat.setIcon(resource.getDrawable(R.drawable.ic_media_repeat_a));
		} else if (mABRepeatMode == ABREPEAT_AB) {
			abRepeat.setTitle(resource
					.getString(R.string.caption_context_menu_abrepeat_ab));
			abRepeat.setIcon(resource
					.getDrawable(R.drawable.ic_media_repeat_ab));
		} else {
			abRepeat.setTitle(resource
					.getString(R.string.caption_context_menu_abrepeat_none));
			abRepeat.setIcon(resource
					.getDrawable(R.drawable.ic_media_repeat_none));
		}
		abRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onABRepeatByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		ActionItem bookmark = new ActionItem();
		bookmark.setTitle(resource
				.getString(R.string.caption_context_menu_bookmark));
		bookmark.setIcon(resource.getDrawable(R.drawable.green_flag));
		bookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBookmarkByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		ActionItem dictionary = new ActionItem();
		dictionary.setTitle(resource
				.getString(R.string.caption_context_menu_dictionary));
		dictionary.setIcon(resource.getDrawable(R.drawable.dic));
		dictionary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbRestartPlay = false;
				onDictionaryByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		ActionItem share = new ActionItem();
		share.setTitle(resource.getString(R.string.share));
		share.setIcon(resource.getDrawable(android.R.drawable.ic_menu_share));
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbRestartPlay = false;
				onShareByCaption(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});

		mQuickAction.addActionItem(goTo);
		mQuickAction.addActionItem(repeate);
		mQuickAction.addActionItem(abRepeat);

		if (mSmiExist)
			mQuickAction.addActionItem(share);

		mQuickAction.addActionItem(bookmark);
		mQuickAction.addActionItem(dictionary);

		mQuickAction.setAnimStyle(4);
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mbRestartPlay && mWasPlayingWhenPrePaused) {
					doPlay();
					mWasPlayingWhenPrePaused = false;
					mdoPrePaused = false;
				}
			}
		});
		mQuickAction.show();
	}

	/**
	 * Dismissing a popup whose window is already gone throws IllegalArgumentException, which is
	 * ignored.
	 */
	private void closeQuickActionBar() {
		try {
			if (mQuickAction != null)
				mQuickAction.dismiss();

			if (mQuickActionMenu != null)
				mQuickActionMenu.dismiss();
		} catch (IllegalArgumentException e) {
			// ignore it
		}
	}

	/**
	 * mbAutoBrightness starts false, so a stored false changes nothing, while a stored true
	 * applies the stored brightness to the window.
	 */
	private void readLastBrightness() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean bAuto = prefs.getBoolean("auto_brightness", false);
		mbrightness = prefs.getInt("brightness", 100);
		setBrightnessMode(bAuto);
	}

	/**
	 * Closes the other panels, then slides in the brightness panel once and starts its 4 s hide
	 * timer. Calling it again while shown does nothing.
	 */
	private void showBrightnessPanel() {
		hideVolumePanel();
		hideSpeedPanel();

		if (!mShowingBright) {
			mShowingBright = true;
			Animation slideLeftIn = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left);
			brightnessControl.setProgress(mbrightness);

			brightnessPanel.setVisibility(View.VISIBLE);
			brightnessPanel.startAnimation(slideLeftIn);

			Message msg = mHandler.obtainMessage(FADE_OUT_BRIGHT);
			mHandler.removeMessages(FADE_OUT_BRIGHT);
			mHandler.sendMessageDelayed(msg, sDefaultBrightTimeout);
		}
	}

	/**
	 * Limits to 10–100% and applies it as a window fraction: 37 becomes 0.37. It also keeps the
	 * screen on and turns the button backlight off, through reflection below API 8.
	 */
	private void setBrightness(int brightness) {
		if (brightness < 10)
			brightness = 10;
		else if (brightness > 100)
			brightness = 100;

		mbrightness = brightness;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = (float) brightness / 100;
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		// turn the button backlight off
		if (Build.VERSION.SDK_INT < 8) {
			try {
				Field buttonBrightness = lp.getClass().getField(
						"buttonBrightness");
				buttonBrightness.set(lp, 0.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			lp.buttonBrightness = 0.0f;

		getWindow().setAttributes(lp);

		// Each change restarts the 4 s timer (message FADE_OUT_BRIGHT) that hides the brightness
		// panel.
		Message msg = mHandler.obtainMessage(FADE_OUT_BRIGHT);
		mHandler.removeMessages(FADE_OUT_BRIGHT);
		mHandler.sendMessageDelayed(msg, sDefaultBrightTimeout);
	}

	/**
	 * Saves the bar's value as the brightness before sliding the panel out.
	 */
	private void hideBrightnessPanel() {
		if (mShowingBright) {
			mShowingBright = false;
			mbrightness = brightnessControl.getProgress();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putInt("brightness", mbrightness).commit();

			Animation slideright_out = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right);
			brightnessPanel.startAnimation(slideright_out);
			brightnessPanel.setVisibility(View.GONE);
			mHandler.removeMessages(FADE_OUT_BRIGHT);
		}
	}

	/**
	 * Only a change of mode acts: it is persisted and the checkbox updated. Manual applies
	 * mbrightness, and off hands brightness back to the system with -1.
	 */
	private void setBrightnessMode(boolean bAuto) {
		if (mbAutoBrightness != bAuto) {
			mbAutoBrightness = bAuto;
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("auto_brightness", mbAutoBrightness).commit();

			brightnessAuto.setChecked(bAuto);

			if (bAuto)
				setBrightness(mbrightness);
			else {
				// canceling auto brightness
				WindowManager.LayoutParams localLayoutParams = getWindow()
						.getAttributes();
				localLayoutParams.screenBrightness = -1.0f;
				localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(localLayoutParams);

				Message msg = mHandler.obtainMessage(FADE_OUT_BRIGHT);
				mHandler.removeMessages(FADE_OUT_BRIGHT);
				mHandler.sendMessageDelayed(msg, sDefaultBrightTimeout);
			}
		}
	}

	/**
	 * Reads the music stream volume and maximum, so the bar's range matches the device's steps.
	 */
	private void readLastVolume() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volumeControl != null && mAudioManager != null) {
			mVolumeMax = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumeControl.setMax(mVolumeMax);
		}

		if (mVolumeTitle != null) {
			String title = getString(R.string.volume_title);
			mVolumeTitle.setText(String.format(title, mVolume));
		}
	}

	private void showVolumePanel() {
		hideBrightnessPanel();
		hideSpeedPanel();

		if (!mShowingVolume) {
			mShowingVolume = true;
			Animation slideLeftIn = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left);
			volumeControl.setProgress(mVolume);

			volumePanel.setVisibility(View.VISIBLE);
			volumePanel.startAnimation(slideLeftIn);

			Message msg = mHandler.obtainMessage(FADE_OUT_VOLUME);
			mHandler.removeMessages(FADE_OUT_VOLUME);
			mHandler.sendMessageDelayed(msg, sDefaultTimeout);
		}
	}

	/**
	 * Sets the music stream volume without the system volume UI (flags 0). A SecurityException is
	 * logged. The panel's 3 s hide timer restarts either way.
	 */
	private void setVolume(int volume) {
		try {
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volume, 0);
				mVolume = volume;

				if (mVolumeTitle != null) {
					String title = getString(R.string.volume_title);
					mVolumeTitle.setText(String.format(title, mVolume));
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage());
		}

		// Each change restarts the 3 s timer (message FADE_OUT_VOLUME) that hides the volume panel.
		Message msg = mHandler.obtainMessage(FADE_OUT_VOLUME);
		mHandler.removeMessages(FADE_OUT_VOLUME);
		mHandler.sendMessageDelayed(msg, sDefaultTimeout);
	}


    /**
     * Persists auto-sync only when it changed.
     */
    protected void setAutoSync(boolean autoSync) {

        if(mbAutoSync != autoSync) {
            mbAutoSync = autoSync;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putBoolean("auto_sync", mbAutoSync).commit();
        }
    }


    /**
     * Passes the caption classes found, possibly null, to the settings screen so it can list the
     * caption languages.
     */
    private void launchSettings() {



        Bundle b = new Bundle();
        Intent intent = new Intent(this, com.zaldeno.movieview.EditPreferences.class);

        String[]  strings = null;
        if(mSmi != null)
        {
            strings = mSmi.getClasses();
        }
        b.putStringArray("caption_lang", strings);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * With captions, offers three share options by position: 0 the video, 1 the caption file, any
     * other the caption text. Without captions it shares the video directly.
     */
    private void share() {


        if(mSmiExist) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setIcon(R.drawable.ic_dialog_menu_generic);
                    ad.setTitle(R.string.share);
                    ad.setItems(R.array.share_items,
                        new  android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int position) {
                                if(position==0) shareMovie();
                                else if(position==1)shareCaptionFile();
                                else  shareCaption();
                                dialog.dismiss();
                            }
                        }).show();

        } else {

            shareMovie();

        }


    }

    private void shareCaption()
    {

        // The caption list is only complete after parsing ends.
        if(mSmiDecodeEnd == false) {
            Toast.makeText(this, R.string.caption_decoding, Toast.LENGTH_LONG).show();
            return;
        }

        String caption = getString(R.string.caption_share);
        String title = TITLE;
        Utils.launchSendFile(this, caption, title, mSmi.getCaptionList(mSmi.getClassIndex()), null);
    }

    /**
     * Remote caption sources have no file to attach, so sharing is refused with a message. On API
     * 24 and later the file goes through the app's FileProvider, since plain file Uris cannot be
     * passed to other apps there.
     */
    private void shareCaptionFile()
    {
        if(mSmi != null) {
            String captionFile = mSmi.getCaptionFile();
            if(captionFile != null) {
                if(captionFile.toLowerCase().startsWith("vnd.youtube") || captionFile.toLowerCase().startsWith("http")) {
                    Toast.makeText(this, R.string.msg_error_cannotshare, Toast.LENGTH_LONG).show();
                    return;
                }
                 File file = new File(captionFile);
                Uri uri = null;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this, "com.bolero.movieviewtv.provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                String title = TITLE;
                String caption = getString(R.string.caption_share);
                Utils.launchSendFile(this, caption, title, null, uri);
            }
        }
    }

    /**
     * Local videos are shared as files, through FileProvider on API 24 and later. YouTube videos
     * are shared as a watch URL built from the video id, and other streams as their Uri string.
     */
    private void shareMovie()
    {
        if(DATA != null) {
            Uri uri = null;
            File file = new File(DATA);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.bolero.movieviewtv.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            Utils.launchSendFile(this, getString(R.string.share_video), TITLE, null, uri);
        }
        else {
            if(mIsYouTube) {
                String videoID = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
                if (videoID == null) return;
                String data = "http://www.youtube.com/watch?v=" + videoID.trim();
                Utils.launchSendFile(this, getString(R.string.share_video), TITLE, data, null);
                }
            else
                Utils.launchSendFile(this, getString(R.string.share_video), TITLE, mUri.toString(), null);
        }
    }


    /**
     * Playback is paused before the file picker opens, and whether it was playing is recorded so
     * it can be resumed; request code MENU_CAPTION_ID identifies the result.
     */
    private void showCaptionFileDialog() {



        mdoPrePaused = true;
        mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if(mWasPlayingWhenPrePaused) {
            doPauseResume();
        }

        Intent intent = new Intent(this, com.zaldeno.movieview.FileList.class);
        startActivityForResult(intent, MENU_CAPTION_ID);

    }
    /**
     * Reverse volume swaps the key meanings. The new volume is limited to 0…max, then shown in the
     * panel and applied.
     */
    private void controlVolume(boolean bUp) {
        if(mbReverseVolume) bUp = (bUp)?false:true;
        if(bUp == true)mVolume++;
        else mVolume--;
        if(mVolume < 0) mVolume = 0;
        else if(mVolume > mVolumeMax) mVolume = mVolumeMax;
        showVolumePanel();
        setVolume(mVolume);
        volumeControl.setProgress(mVolume);
    }

    /**
     * On/off sets the button backlight to -1, the system default, or 0, off. Below API 8 the field
     * is set through reflection.
     */
    private void setButtonBacklight(boolean on)
    {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        float brightness = on ? -1.0f : 0.0f;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // buttonBrightness is set through reflection on older platforms
            try {
                Field field = lp.getClass().getField("buttonBrightness");
                if(field != null) field.set(lp, brightness);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            lp.buttonBrightness = brightness;
        }
        window.setAttributes(lp);
    }


    /**
     * Lists every caption from the caption manager. The current caption is shown in yellow, the
     * rest in whitegray. In AB mode, rows whose start lies in [A, B) show the indicator. Row views
     * are reused through ViewHolder tags.
     */
    private class CaptionListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public CaptionListAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(mContext);
        }


        /**
         * The row count is 0 until a caption manager exists.
         */
        public int getCount() {
            if(mSmi != null)
                return mSmi.getCount();
            return 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.list_captionitem, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.indicator = (ImageView) convertView.findViewById(R.id.image_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(mSmi!= null) {
                CaptionItem itemSync = mSmi.getCaptionByIndex(position);
                if(itemSync != null) {
                    CharSequence text = Html.fromHtml(itemSync.mCaption);
                    holder.text.setText(text);
                    if(mABRepeatMode == ABREPEAT_AB) {
                        // B is exclusive: a caption starting exactly at B gets no indicator.
                        if (itemSync.mSync >= mABRepeatStart && itemSync.mSync < mABRepeatEnd) {
                            holder.indicator.setVisibility(View.VISIBLE);
                        } else {
                            holder.indicator.setVisibility(View.INVISIBLE);
                        }
                    } else holder.indicator.setVisibility(View.INVISIBLE);
                    holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
                    if(mLastCaptionIndex == position) holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
                }
            }
            return convertView;
        }
    }

    private class ViewHolder {
        TextView text;
        ImageView indicator;
    }

    /**
     * Picks the charging, normal or unknown battery icon by status alone.
     */
    private final int getIcon(int status, int plugged) {
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return R.drawable.stat_sys_battery_charge;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            case BatteryManager.BATTERY_STATUS_FULL:
                return R.drawable.stat_sys_battery;
            default:
                return R.drawable.stat_sys_battery_unknown;
        }
    }

    private void readLastSpeed()
    {
        mSpeed = (int)(getSpeed() * 10);
        if(speedControl != null) speedControl.setMax(mSpeedMax);
        if(mSpeedTitle != null) mSpeedTitle.setText(String.format(getString(R.string.speed_title), (double)mSpeed / 10));
    }

    /**
     * Shows and applies the speed in tenths: 15 means 1.5x. On failure it shows an error and hides
     * the panel at once; otherwise it restarts the 4 s hide timer.
     */
    private void setSpeed(int speed)
    {
            int duration = 4000;
            mSpeed = speed;

            if (mSpeedTitle != null)
                mSpeedTitle.setText(String.format(getString(R.string.speed_title), (double) mSpeed / 10));

            if(setSpeed((float) ((double) mSpeed / 10)) == false) {
                Toast.makeText(this, R.string.error_setspeed, Toast.LENGTH_SHORT).show();
                duration = 0;
            }
            // Removing pending message FADE_OUT_SPEED before sending restarts the auto-hide timer
            // rather than stacking it.
            Message msg = mHandler.obtainMessage(FADE_OUT_SPEED);
            mHandler.removeMessages(FADE_OUT_SPEED);
            mHandler.sendMessageDelayed(msg, duration);

    }

    private void hideSpeedPanel()
    {

            if(mShowingSpeed) {
                mShowingSpeed = false;

                Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
                speedPanel.startAnimation(anim);
                speedPanel.setVisibility(View.GONE);
                mHandler.removeMessages(FADE_OUT_SPEED);
            }
        }

    /**
     * Closes the other panels, then slides in the speed panel once and starts its 4 s hide timer.
     */
    private void showSpeedPanel()
    {
            hideVolumePanel();
            hideBrightnessPanel();
            if(mShowingSpeed) return;
            mShowingSpeed = true;
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            speedControl.setProgress(mSpeed);
            speedPanel.setVisibility(View.VISIBLE);
            speedPanel.startAnimation(anim);

            Message msg = mHandler.obtainMessage(FADE_OUT_SPEED);
            mHandler.removeMessages(FADE_OUT_SPEED);
            mHandler.sendMessageDelayed(msg, 4000L);
        }

    /**
     * Slides the volume panel out and cancels its pending hide message.
     */
    private void hideVolumePanel() {
        if(mShowingVolume) {
            mShowingVolume = false;
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            volumePanel.startAnimation(anim);
            volumePanel.setVisibility(View.GONE);
            mHandler.removeMessages(FADE_OUT_VOLUME);
        }

    }

    /**
     * Reads the player's speed through PlaybackParams. Before onPrepared, or when the call throws,
     * it returns 1.0.
     */
    public float getSpeed() {

        float speed = 1;
        try {
            if(mMediaPlayer != null)	speed = mMediaPlayer.getPlaybackParams().getSpeed();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return speed;
    }

    /**
     * True only when the player exists and accepted the new speed.
     */
    public boolean setSpeed(float speed) {
        boolean result = false;
        try {
            if(mMediaPlayer != null){
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speed));
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    private void abortYoutubeWorker() {}

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Java erases T, so the cast checks nothing and the original throwable propagates
        // unchanged. Callers write "throw rethrow(e)" so the code that follows counts as
        // unreachable.
        throw (T) thrown;
    }

    /**
     * Resolves a video page into playable stream URLs in the background. Any parse or network
     * failure returns null, and onPostExecute then falls back to the YouTube app or an error
     * dialog.
     */
    public class YouTubeChangeUrlThread extends AsyncTask<String, Void, DownloadUrlParser.YouTubePlayInfo> {

        private DecodeSignature mDs;
        private Activity mContext;

        public YouTubeChangeUrlThread(Activity context) {
            mContext = context;
            mDs = new DecodeSignature(mContext);

        }

        protected DownloadUrlParser.YouTubePlayInfo doInBackground(String... data) {
            DownloadUrlParser.YouTubePlayInfo play = null;
            try {
                play = DownloadUrlParser.ParseDownloadURL(data[0]);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return play;
        }

        /**
         * A single stream plays at once and its quality is saved. With several, the stored
         * preference picks the first entry in list order at or below the saved size, preferring a
         * 3D entry when the saved choice was 3D. Otherwise the user picks from a dialog, and
         * cancelling it closes the activity.
         */
        protected void onPostExecute(final DownloadUrlParser.YouTubePlayInfo play) {
            boolean launched = false;
            if (play != null) {
                int nSize = play.urlList.size();
                if (nSize == 1) {

                    playYouTube(play.title, play.urlList.get(0), true);
                    return;
                } else if (nSize > 1) {
                    int item_index = -1;
                    int item_index2 = -1;
                    String array[] = new String[nSize];
                    for (int i = 0; i < nSize; i++) {
                        DownloadUrlParser.YouTubePlayUrl u = play.urlList.get(i);
                        array[i] = u.resolution;
                        if (mUseLastYouTube && mLastYouTubeResolution > 0) {
                            if (item_index == -1 && u.widthXheight <= mLastYouTubeResolution && u.b3D == false) {
                                item_index = i;
                            }
                            if (item_index2 == -1 && u.widthXheight <= mLastYouTubeResolution && u.b3D == true) {
                                item_index2 = i;
                            }
                        }
                    }
                    if (mUseLastYouTube && mLastYouTubeResolution > 0) {
                        if(mUseLastYouTube3D && item_index2 != -1) item_index = item_index2;
                        if (item_index != -1) {

                            playYouTube(play.title, play.urlList.get(item_index), false);
                            return;
                        }
                    }
                    if (isFinishing() == false) {
                        LayoutInflater inflater = LayoutInflater.from(MovieView.this);
                        View v = inflater.inflate(R.layout.notshowagain, null);
                        final CheckBox dontShowAgain = (CheckBox) v.findViewById(R.id.skip);
                        new AlertDialog.Builder(MovieView.this)
                                .setTitle(play.title)
                                .setView(v)

                                .setItems(array, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {

                                        if (dontShowAgain.isChecked()) setUseLastYouTube(true);
                                        playYouTube(play.title, play.urlList.get(item), true);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                        .show();



                    }
                }
            } else {
                // Hands the video id to the YouTube app through a vnd.youtube Uri. If that app is
                // missing, an error dialog closes the activity on OK.
                String videoID = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
                if (videoID != null) {
                    try {
                        Uri youtubeUri = Uri.parse("vnd.youtube:" + videoID);
                        Intent intent = new Intent(Intent.ACTION_VIEW, youtubeUri);
                        intent.setPackage("com.google.android.youtube");
                        MovieView.this.startActivity(intent);
                        launched = true;
                        finish();
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, e.getMessage());
                    }
                }

                if (!launched && !isFinishing() ) {
                    new android.app.AlertDialog.Builder(MovieView.this)
                            .setTitle(R.string.VideoView_error_title)
                            .setMessage(R.string.VideoView_error_text_invalid_progressive_playback)
                            .setPositiveButton(android.R.string.ok,

                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {

                                            finish();
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * Tracks tags left open across ruby pieces so each later piece can be prefixed with them.
     * addCaption pushes every opening tag as written, for example "<font color=red>". A closing
     * tag removes the most recent entry whose upper-case text starts with the same name followed
     * by '>' or a space.
     */
    private class TagProcess {
         ArrayList<String> mTagList = new ArrayList<String>();

         public void init() {
             mTagList.clear();
         }

         /**
          * Null or empty text leaves the list unchanged.
          */
         public void addCaption(String source)
         {
             String TAG_START = "<";
             String TAG_END = ">";
             String TAG_CLOSE = "/";

             if(source == null) return;
             if(source.length()<1)return;

             // asChar: no other character seen yet since the last '<'
             boolean asChar = false;
             boolean inTag = false;
             boolean closeTag = false;
             StringBuilder builder = new StringBuilder();


             int len = source.length();
             for(int i = 0; i < len; i++) {
                char c = source.charAt(i);

                 // '<' starts a new tag text. asChar marks that nothing else has appeared since
                 // '<', so only a '/' right after it makes a closing tag.
                 if(c == TAG_START.charAt(0)) {
                     inTag = asChar = true;
                     builder.setLength(0);
                     builder.append(c);
                     closeTag = false;
                 }
                 else if(c == TAG_END.charAt(0)) {
                     inTag = false;
                     asChar = false;
                     // For "</font>" the builder holds "<font", since the slash is not appended.
                     // It is matched against stored tags starting "<FONT>" or "<FONT ", and only
                     // the latest match is removed.
                     if(closeTag) {
                         String tag = builder.toString().toUpperCase();
                             int size = mTagList.size();
                             for(int j = size -1 ; j >= 0; j--) {
                                 String tagIter = mTagList.get(j).toUpperCase();

                                 if(tagIter.startsWith(tag + ">") || tagIter.startsWith(tag + " ")) {
                                     mTagList.remove(j);
                                     break;
                                 }
                             }
                     }
                     else {
                         builder.append(c);
                         mTagList.add(builder.toString());
                     }

                 }
                 else if(c == TAG_CLOSE.charAt(0)) {
                     if(asChar && inTag) closeTag = true;
                     asChar = false;
                 }
                 else {
                     if(inTag) builder.append(c);
                     asChar = false;
                 }
             }
         }
         /**
          * Concatenates the open tags in the order they were opened, ready to prefix the next
          * piece.
          */
         public String gerFrontTag() {
             StringBuilder tagString = new StringBuilder();

             int size = mTagList.size();
             for(int i = 0 ; i < size; i++) {
                 tagString.append(mTagList.get(i));
             }

             return tagString.toString();
         }
         public String toString() {
            return gerFrontTag();
         }
    }
}
