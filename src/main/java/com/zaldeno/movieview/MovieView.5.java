package com.zaldeno.movieview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.bolero.ui.Analytics;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG = MovieView.class.getSimpleName();
	
	private CheckBox mAutoListSync;
	private View mBatteryPanel;
	private View mControlPannel;
	private ImageButton mDummyButton;
	private long mDuration;
	private TextView mInfo;
	private ImageButton mLockButton;
	private ImageButton mMenuButton;
	private View mProgressView;
	private boolean mShowing;
	private ImageButton mSpeedButton;
	private TextView mTime;
	private TextView mTitle;
	private VideoViewEx mVideoView;
	private ImageButton mVolumeButton;
	private Uri mUri;
	private int mPositionWhenPaused = -1;
	private boolean mWasPlayingWhenPaused = false;
	private boolean mWasPlayingUsed = true;
	private boolean mStartPlay = false;
	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;
	private boolean mWasError = false;
	private int mLastCaptionPosition = -1;
	private boolean mPlayingWhenLocked = false;
	private boolean mbForRightHands = false;
	private boolean mbReverseVolume = false;
	private boolean mbUseLongClick = false;
	private int mSpeed = 10;
	private boolean mTouchLockStatus = false;
	private boolean mbShowRemain = false;
	private boolean mShowCaptoin = true;
	private float mCaptionSize = 14.0F;
	private int mCaptionPos = 0;
	private int mCaptionAbove = -1;
	private int mLastCaptionIndex = -1;
	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3;
	private boolean mUseRuby = false;
	private CaptionManager mSmi;
	private boolean mSmiExist;
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	private int mTouchSlopVDrag;
	private int mTouchSlopVLDrag;
	private int mTouchSlopHDrag;
	private boolean mbShowList = false;
	private boolean mbAutoSync = false;
	private boolean mbUseRotate = false;
	private boolean mbUseRortrait = false;
	private boolean mbHideNavigation = false;
	private int mRepeatMode = 0;
	private int mABRepeatMode = 0;
	private boolean mbAutoPause = false;
	private int mbAspectMode = 0;
	private boolean mbSeekOnDragging = false;
	private boolean mSentPlayMessage;
	private boolean mActivityPausing = true;
	private BroadcastReceiver mReceiver = null;
	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(8);
		}
	};
	private BroadcastReceiver mHeadsetPlugReceiver = null;
	private boolean mIsYouTube = false;
	private Uri mYouTobeUrl;

	public boolean mUseLastYouTube;
	public int mLastYouTubeResolution;
	public boolean mUseLastYouTube3D;

	/* pause operation */
	private void stop(boolean stopVideo) {
		// Duration is only fetched once and never after an error, since a player in an error state
		// cannot report a reliable duration.
		if (!mWasError && mDuration == 0) {
			mDuration = (long) mVideoView.getDuration();
		}
		if (mDuration > 0) {
			// After an error the player position cannot be trusted, so the last position reached
			// by the caption timer is used instead.
			if (mWasError && mLastCaptionPosition > 0) {
				mPositionWhenPaused = mLastCaptionPosition;
			} else {
				mPositionWhenPaused = (int) mVideoView.getCurrentPosition();
				// A reported position of 0 while captions had advanced means the player lost its
				// position, so the caption position is preferred.
				if (mPositionWhenPaused == 0 && mLastCaptionPosition > 0) {
					mPositionWhenPaused = mLastCaptionPosition;
				}
			}
			// A negative position without an error is taken as playback having reached the end, so
			// the bookmark is set to the full duration.
			if (!mWasError && mPositionWhenPaused < 0) {
				mPositionWhenPaused = (int) mDuration;
			}
			// The playing state is captured only once per pause cycle; playLastByMessage sets
			// mWasPlayingUsed back to true after restoring, so a second stop before resuming does
			// not overwrite the saved state with "not playing".
			if (mWasPlayingUsed) {
				// A pre-pause has already paused the view, so isPlaying() would read false here;
				// the state saved at pre-pause time is used instead.
				if (mdoPrePaused)
					mWasPlayingWhenPaused = mWasPlayingWhenPrePaused;
				else
					mWasPlayingWhenPaused = mVideoView.isPlaying();
				mWasPlayingUsed = false;
			}
			mdoPrePaused = false;
			if (mStartPlay)
				setBookmark(mPositionWhenPaused, (int) mDuration);
		} else {
			// With no known duration, resuming defaults to playing.
			if (mWasPlayingUsed) {
				mWasPlayingWhenPaused = true;
				mWasPlayingUsed = false;
			}
		}
		// Pending play (5), progress (2) and caption (3) updates are dropped so they do not run
		// against a paused or stopped player.
		mHandler.removeMessages(5);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		if (stopVideo) {
			mHandler.removeMessages(7);
			// Stopping the video clears every pending message and callback, including the A-B
			// repeat message 7, before the player is released.
			mHandler.removeCallbacksAndMessages(null);
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			/* play video */
			if (mStartPlay && !mActivityPausing) {
				// The short delay lets the window settle; mSentPlayMessage prevents queuing a
				// second play message while one is pending.
				if (!mSentPlayMessage && mPositionWhenPaused >= 0 &&
						(mPlayingWhenLocked
							|| !mVideoView.isPlaying())) {
					mHandler.sendEmptyMessageDelayed(5, 100);
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		ShowListPannel(mbShowList);
	}

	/**
	 * Restores the saved URI and position and resumes playing only if it was playing before
	 * stopping; the URI is set again because stop(true) released the player.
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
					// Seeking happens after setVideoURI so the saved position applies to the newly
					// opened source.
					seek(mPositionWhenPaused);
					if (mWasPlayingWhenPaused) {
						mVideoView.start();
						// Playback speed is available only from Android M; 10 stands for normal
						// speed (mSpeed / 10, so 15 gives 1.5x).
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& mSpeed != 10)
						setSpeed((float)mSpeed / 10f);
						mStartPlay = true;
						mWasPlayingWhenPaused = false;
					}
					mWasPlayingUsed = true;
					// Resetting the caption index forces the caption lookup to restart from the
					// new position.
					mLastCaptionIndex = -1;
				}
			}
			if (mABRepeatMode == 2) {
				mHandler.sendEmptyMessage(7);
			}
			if (mSmiExist && mShowCaptoin)
				mHandler.sendEmptyMessage(3);
		} else {
			// retry until the window has focus
			mSentPlayMessage = true;
			Message msg = mHandler.obtainMessage(5);
			mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * The view is paused around seekTo and restarted only if it was playing, then the shown
	 * caption is cleared since it belongs to the old position.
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
	}

	@Override
	public void onPause() {
		// Set first so focus changes during pausing do not schedule playback.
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
		// With play-on-lock enabled the player is kept alive and only its state is saved, so
		// playback can continue while the screen is locked.
		stop(!mPlayingWhenLocked);
		super.onPause();
	}

	@Override
	public void onResume() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Unlike most settings below, this parse has no fallback, so a non-numeric stored value
		// throws.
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
		// The caption panel is repositioned only when the stored position differs from the current
		// one.
		if (npos != mCaptionPos) {
			mCaptionPos = npos;
			setCaptionPanelPos(mCaptionAbove, mCaptionPos);
		}
		boolean rh = pref.getBoolean("right_handler", false);
		// Buttons are swapped only on a change of handedness, since swapping again would undo the
		// previous swap.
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
		int nl = -1;
		if (mSmi != null) {
			String lang = pref.getString("caption_lang", "ALL");
			mSmi.setClass(lang);
			nl = mSmi.getClassIndex();
		}
		updateCaptionButton(mShowCaptoin, nl);

		updateInfo(0);

		// These parses have no NumberFormatException fallback.
		mLongClickMethod = Integer.parseInt(pref.getString("longclick_key", "0"));
		mVDragMethod = Integer.parseInt(pref.getString("vdrag_method", "0"));
		mVLeftDragMethod = Integer.parseInt(pref.getString("vleftdrag_method", "0"));
		mHDragMethod = Integer.parseInt(pref.getString("hdrag_method", "0"));

		try {
			mbAspectMode = Integer.parseInt(pref.getString(
					"aspect_mode2", "0"));
		} catch (NumberFormatException num) {
			mbAspectMode = 0;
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
		// A sensitivity of 0, whether stored or from a parse failure, means the system touch slop
		// is used.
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

		setScreenOrientation();

		setShowSystemBar(mShowing);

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

		iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// The headset receiver is created only when none exists; onPause sets it back to null
		// after unregistering.
		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						// A missing "state" extra defaults to 1 (plugged), so only an explicit 0
						// pauses playback.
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

		// Playback restarts directly here only when play-on-lock is on or the window already has
		// focus; otherwise onWindowFocusChanged starts it.
		if (mStartPlay)
			if (mPlayingWhenLocked || hasWindowFocus()) {
				if (mPositionWhenPaused >= 0
						&& !mVideoView.isPlaying()) {
					// Marked before sending so onWindowFocusChanged does not queue a second play
					// message.
					mSentPlayMessage = true;
					mHandler.sendEmptyMessage(5);
				}
			}

		if (mProgressView.isShown())
			mHandler.postDelayed(mPlayingChecker, 300);

		setButtonBacklight(false);

		// Cleared last so play messages scheduled from focus changes are accepted only after the
		// receivers and settings are in place.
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
	
	private void registeTimeReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter);
	}

	private void unregisteTimeReceiver() {
		mHandler.removeMessages(8);
		try {
			unregisterReceiver(mTimeReceiver);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "IllegalArgumentException" + ex.toString());
		}
	}

	public void show() {
		// mShowTime is in seconds; the default 3 gives a 3000 ms auto-hide timeout.
		show(mShowTime * 1000);
	}

	public void show(int timeout) {
		// Controls stay hidden while the progress view is showing.
		if (mProgressView.isShown())
			return;
		
		mLockButton.setVisibility(View.VISIBLE);
		mVolumeButton.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			mSpeedButton.setVisibility(View.VISIBLE);
		mTime.setVisibility(View.VISIBLE);
		refreshTimeAndDateDisplay();
		mBatteryPanel.setVisibility(View.VISIBLE);

		// While touch lock is on only the lock, volume, time and battery items are shown; seek and
		// menu controls stay hidden.
		if (!mTouchLockStatus) {
			setProgress();
			if (mTitle != null) {
				mTitle.setVisibility(View.VISIBLE);
			}
			mMenuButton.setVisibility(View.VISIBLE);
			mControlPannel.setVisibility(View.VISIBLE);
			
			setCaptionPanelPos(R.id.controlpanel,mCaptionPos);

			updatePausePlay();
			updateInfo(timeout);
			mHandler.sendEmptyMessage(2);
		}
		mShowing = true;
		// Any earlier hide message is replaced; a timeout of 0 keeps the controls up until hidden
		// explicitly.
		mHandler.removeMessages(1);
		Message msg = mHandler.obtainMessage(1);
		if (timeout != 0) {
			mHandler.sendMessageDelayed(msg, timeout);
		}
		setShowSystemBar(mShowing);
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hide() {
		mLockButton.setVisibility(View.INVISIBLE);
		mVolumeButton.setVisibility(View.INVISIBLE);
		mBatteryPanel.setVisibility(View.GONE);
		mSpeedButton.setVisibility(View.INVISIBLE);
		mTime.setVisibility(View.INVISIBLE);
		if (mShowing) {
			try {
				mHandler.removeMessages(2);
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
		// The system bars stay visible while the list panel is open.
		if (!mbShowList)
			setShowSystemBar(mShowing);
		closeQuickActionBar();
	}

	private void updateButtonsAtTop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int statusBarHeight = Utils.getStatusBarHeight(getWindow());
			// 40 px is used when the status bar height cannot be measured.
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
	 * Picks system UI flags by platform level: low profile only before ICS, hide navigation on
	 * ICS, and a stable layout hiding the navigation bar after ICS MR1. Showing the bars after ICS
	 * MR1 leaves the stable layout flag set.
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
}
