package com.zaldeno.movieview;

import java.lang.reflect.Field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.bolero.ui.ActionItem;
import com.bolero.ui.QuickAction;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;

public class MovieView extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG = MovieView.class.getSimpleName();

	private SeekBar brightnessControl;
	private CheckBox brightnessAuto;
	private View brightnessPanel;
	private boolean mShowingBright;
	private boolean mbAutoBrightness = false;
	private boolean mDragging;
	private boolean mWasPlayDragging;
	private View mSeekBarInfoPannel;
	private TextView mSeekBarText;
	private TextView mSeekBarTextSmall;
	private TextView mCurrentTime;
	private long mDuration;
	private VideoViewEx mVideoView;
	private CaptionManager mSmi;
	private boolean mSmiExist;
	private ListView mlv;
	private int mPositionWhenPaused = -1;
	private boolean mStartPlay = false;
	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;
	private boolean mbRestartPlay = true;
	private boolean mTouchLockStatus = false;
	private boolean mShowCaptoin = true;
	private int mCaptionSync = 0;
	private int mLastCaptionIndex = -1;
	private boolean mbSyncCapList = false;
	private boolean mbShowList = false;
	private boolean mbAutoSync = false;
	private int mABRepeatMode = 0;
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;
	private boolean mbSeekOnDragging = false;
	private boolean mActivityPausing = true;
	private int mSkipTime = 20;
	private int mSkipMethod = 0;
	private int mShowTime = 3;
	private long mSeekStartPos = -1;
	private long mSeekPos = -1;
	private int mbrightness = 100;
	private int mVolume = 10;
	private int mVolumeMax = 10;
	private SeekBar volumeControl;
	private boolean mShowingVolume = false;
	private View volumePanel;
	private AudioManager mAudioManager = null;
	private TextView mVolumeTitle;
	private QuickAction mQuickAction;

	private QuickActionVertical mQuickActionMenu;
	private ImageButton mMenuButton;

	private void doRew() {
		// Skip method 1 steps by caption when a caption file is loaded. Otherwise it skips
		// mSkipTime seconds, e.g. 20 s is 20000 ms.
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

	private void doUpdateCaptionSync(boolean bPlus) {
		if (bPlus)
			mCaptionSync += 500;
		else {
			// Moving captions earlier resets the caption state first, so a caption already passed
			// can be shown again. Each press shifts by 500 ms.
			if (mSmi != null)
				mSmi.resetCaption();
			mCaptionSync -= 500;
		}

		updateCaption(true);

		show(mShowTime * 1000);
	}

	protected void notifyChange(String what, int index, boolean playing) {
		Util.notifyChange(this, what, index, playing);
	}

	private void doLockUnlock(boolean lock) {
		// The lock state is toggled no matter what is passed. The lock argument only decides
		// whether the controls are shown or hidden after locking.
		mTouchLockStatus = !mTouchLockStatus;
		updateLockButton();
		if (mTouchLockStatus) {
			// Locking while paused starts playback, so the screen is never left locked on a paused
			// video.
			if (!mVideoView.isPlaying()) {
				doPauseResume();
			}
			if (lock)
				show(mShowTime * 1000);
			else
				hide();
		} else
			show(mShowTime * 1000);

		// The lock state is saved so that it holds across launches.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("touch_lock", mTouchLockStatus).commit();
	}

	private void doSeekStart(boolean bShow) {
		if (!mbShowList) {
			// One hour keeps the controls visible for as long as the drag lasts. doSeekEnd then
			// sets the normal timeout.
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
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);

		// When seeking does not follow the drag, playback pauses for the drag and doSeekEnd
		// resumes it. The playing state is saved only in this case.
		if (!mbSeekOnDragging) {
			mWasPlayDragging = mVideoView.isPlaying();
			if (mWasPlayDragging)
				mVideoView.pause();
		}
		// The start position is the base for the relative "(+/-time)" label shown while dragging.
		// mSeekPos = -1 means no move yet, so doSeekEnd skips the seek.
		mSeekStartPos = mVideoView.getCurrentPosition();
		mSeekPos = -1;
	}

	protected void popupMenu() {
		popupMenu(mMenuButton);
	}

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

		mHandler.removeMessages(1);
		Message msg = mHandler.obtainMessage(1);
		// A show time of 0 means the controls never auto-hide, so no hide message is queued.
		if (mShowTime != 0)
			mHandler.sendMessageDelayed(msg, mShowTime * 1000);
	}

	protected void onLaunchWordbook() {
		Intent it = new Intent(MovieView.this, WordBook.class);
		startActivity(it);
	}

	private void closeRequestQuickActionBar() {
		// From Honeycomb on, the popups are closed at once. Below that, the close goes through
		// handler message 11 after 50 ms, so the item's click handling can finish before its
		// window is dismissed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			closeQuickActionBar();
		else
			mHandler.sendEmptyMessageDelayed(11, 50);
	}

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

	private void doSeekEnd(boolean bFadeOut) {
		// A negative mSeekPos means the thumb never moved, so no seek is made on release.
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
		mHandler.sendEmptyMessage(2);
		// The caption refresh message is requeued only when captions are loaded and are drawn on
		// screen or listed.
		if (mSmiExist && (mShowCaptoin || mbShowList))
			mHandler.sendEmptyMessage(3);
	}

	protected void movePositionByCaption(boolean forward) {
		// Forward takes the index one place on. onSeekByCaption ignores an index with no caption,
		// so running past the last caption does not seek.
		if (forward)
			mLastCaptionIndex++;
		else {
			// Going back steps two places because the index already points past the caption being
			// shown, so one step back would land on the current caption. At index 0 or 1 the index
			// is left as it is and the current caption is sought again.
			if (mLastCaptionIndex > 1)
				mLastCaptionIndex -= 2;
		}

		onSeekByCaption(mLastCaptionIndex);

		if (mbAutoSync) {
			if (mLastCaptionIndex >= 0) {
				mlv.setSelectionFromTop(mLastCaptionIndex, 20);
			}
		}
	}

	protected void onSeekByCaption(int position) {
		if (mSmi != null) {
			CaptionItem ci = mSmi.getCaptionByIndex(position);

			if (ci != null) {
				seek((int) ci.mSync);
				setProgress();

				if (mABRepeatMode == 2) {
					// In A-B mode 2, jumping to a caption outside the start..end range cancels the
					// repeat. Otherwise the loop would pull playback back into the old range.
					if ((int) ci.mSync < mABRepeatStart
							|| (int) ci.mSync > mABRepeatEnd)
						updateABRepeat(0);
				}
			}
		}
	}

	/**
	 * Touch and key events are ignored while the activity is pausing.
	 */
	boolean canHandleEvent() {
		if (mActivityPausing)
			return false;
		else
			return true;
	}

	protected void showQucikActionBar(View view, final int position) {
		mbRestartPlay = true;
		// Records that this popup paused playback, so dismissing it can resume playback only when
		// the popup caused the pause.
		mdoPrePaused = true;
		mWasPlayingWhenPrePaused = mVideoView.isPlaying();
		if (mWasPlayingWhenPrePaused)
			doPauseResume();

		mPositionWhenPaused = mVideoView.getCurrentPosition();
		if (mDuration == 0)
			mDuration = mVideoView.getDuration();
		// The position and duration are saved as a bookmark before any menu item can seek. A
		// duration of 0 means it has not been read yet, so it is fetched from the view.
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
				mHandler.sendEmptyMessageDelayed(11, 100);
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
				mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

		ActionItem abRepeat = new ActionItem();
		if (mABRepeatMode == 1) {
			abRepeat.setTitle(resource
					.getString(R.string.caption_context_menu_abrepeat_a));
			abRepeat.setIcon(resource.getDrawable(R.drawable.ic_media_repeat_a));
		} else if (mABRepeatMode == 2) {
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
				mHandler.sendEmptyMessageDelayed(11, 100);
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
				mHandler.sendEmptyMessageDelayed(11, 100);
			}
		});

		ActionItem dictionary = new ActionItem();
		dictionary.setTitle(resource
				.getString(R.string.caption_context_menu_dictionary));
		dictionary.setIcon(resource.getDrawable(R.drawable.dic));
		dictionary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dictionary and share leave this activity or cover it, so dismissing the popup
				// must not restart playback behind them.
				mbRestartPlay = false;
				onDictionaryByCaption(position);
				mHandler.sendEmptyMessageDelayed(11, 100);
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
				mHandler.sendEmptyMessageDelayed(11, 100);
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
				// Playback resumes only if it was playing when the popup opened and no item that
				// leaves the screen was chosen.
				if (mbRestartPlay && mWasPlayingWhenPrePaused) {
					doPlay();
					mWasPlayingWhenPrePaused = false;
					mdoPrePaused = false;
				}
			}
		});
		mQuickAction.show();
	}

	private void closeQuickActionBar() {
		// Dismissing a popup whose window is already detached throws IllegalArgumentException, and
		// that is ignored.
		try {
			if (mQuickAction != null)
				mQuickAction.dismiss();

			if (mQuickActionMenu != null)
				mQuickActionMenu.dismiss();
		} catch (IllegalArgumentException e) {
			// ignore it
		}
	}

	private void readLastBrightness() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean bAuto = prefs.getBoolean("auto_brightness", false);
		mbrightness = prefs.getInt("brightness", 100);
		setBrightnessMode(bAuto);
	}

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

			Message msg = mHandler.obtainMessage(9);
			mHandler.removeMessages(9);
			mHandler.sendMessageDelayed(msg, 4000);
		}
	}

	private void setBrightness(int brightness) {
		if (brightness < 10)
			brightness = 10;
		else if (brightness > 100)
			brightness = 100;

		mbrightness = brightness;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Converts the clamped 10..100 percent to the 0.0..1.0 window scale, e.g. 55 becomes 0.55.
		// The lower clamp of 10 keeps the screen from going fully dark.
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

		// Each change restarts the 4 s timer (message 9) that hides the brightness panel.
		Message msg = mHandler.obtainMessage(9);
		mHandler.removeMessages(9);
		mHandler.sendMessageDelayed(msg, 4000);
	}

	private void hideBrightnessPanel() {
		if (mShowingBright) {
			mShowingBright = false;
			// The slider value is saved as the brightness for the next launch.
			mbrightness = brightnessControl.getProgress();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putInt("brightness", mbrightness).commit();

			Animation slideright_out = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right);
			brightnessPanel.startAnimation(slideright_out);
			brightnessPanel.setVisibility(View.GONE);
			mHandler.removeMessages(9);
		}
	}

	private void setBrightnessMode(boolean bAuto) {
		// Nothing is done when the mode is unchanged, so repeated calls do not write the
		// preference again.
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
				// A value of -1 hands brightness back to the system setting.
				localLayoutParams.screenBrightness = -1.0f;
				localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(localLayoutParams);

				Message msg = mHandler.obtainMessage(9);
				mHandler.removeMessages(9);
				mHandler.sendMessageDelayed(msg, 4000);
			}
		}
	}

	private void readLastVolume() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The maximum is read from the music stream so the slider range matches the device's
		// volume steps.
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

			Message msg = mHandler.obtainMessage(10);
			mHandler.removeMessages(10);
			mHandler.sendMessageDelayed(msg, 3000);
		}
	}

	private void setVolume(int volume) {
		try {
			if (mAudioManager != null) {
				// Flags of 0 change the volume with no system volume UI. A SecurityException, such
				// as one from Do Not Disturb limits, is only logged.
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

		// Each change restarts the 3 s timer (message 10) that hides the volume panel.
		Message msg = mHandler.obtainMessage(10);
		mHandler.removeMessages(10);
		mHandler.sendMessageDelayed(msg, 3000);
	}
}
