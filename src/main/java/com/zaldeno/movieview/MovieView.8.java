package com.zaldeno.movieview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class MovieView extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {
	private static String TOKENSTRING = " \r\n\t.,-()[]:;?!\"";
	private VideoViewEx mVideoView;

	private boolean mWasPlayingWhenPrePaused = false;
	private boolean mdoPrePaused = false;

	private SeekBar volumeControl;
	private SeekBar brightnessControl;

	private ImageButton mABRepeatButton;
	private ImageButton mABRepeatButtonforList;

	private int mInternalDB = 0;

	private CaptionManager mSmi = null;
	private int mLastCaptionIndex = -1;
	private int mLastCaptionPosition = -1;

	private boolean mbShowList = false;

	private CaptionListAdapter mListAdapter;

	private int mABRepeatMode = 0;
	private int mABRepeatStart = -1;
	private int mABRepeatEnd = -1;

	private int mTouchSlopVDrag;
	private int mTouchSlopHDrag;
	private int mTouchSlopVLDrag;
	private int mDragStartValue;
	private int mIsVerticalDrag; // 0: nothing, 1:right dragging, 2:left
	// dragging, 3:horizontal drag
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	private boolean mHasPerformedLongPress;

	private TextView mCurrentTime;
	private TextView mEndTime;
	private TextView mTime;
	private DateFormat mTimeFormat;
	private SeekBar mProgress;
	private SeekBar mProgressforList;
	private boolean mDragging;
	private long mDuration;
	private boolean mShowing;

	private boolean mbAutoPause = false;
	private int mSkipTime = 20;
	private int mShowTime = 3;
	private int mLongClickMethod = 1;
	private int mVDragMethod = 0;
	private int mVLeftDragMethod = 0;
	private int mHDragMethod = 0;
	private int mMovie_ID = -1;
	String TITLE = null;
	private int mbrightness = 100;
	private int mVolume = 10;
	private int mVolumeMax = 10;

	private CheckForLongPress mPendingCheckForLongPress;
	class CheckForLongPress implements Runnable {
		@Override
		public void run() {
			if (performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
	}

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
		// Index 0 is excluded as well as -1, so a caption stored at index 0 never opens the word
		// dialog from here.
		if (mSmi != null && mLastCaptionIndex > 0) {
			String text = mSmi.getCaption(mLastCaptionIndex);
			if (text != null) {
				// The playing state is saved before pausing so that whichever way the word dialog
				// closes (an item picked, cancelled, or no words found) playback resumes only if
				// it was running beforehand.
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

	private void showWordDialog(final String orgStr, final long pos) {
		if (orgStr != null) {
			final ArrayList<String> arrayString = new ArrayList<String>();
			// HTML-like tags are replaced with a space instead of being removed, so words on
			// either side of a tag such as a line break stay separate tokens.
			String str = orgStr.replaceAll(
					"<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", " ");

			StringTokenizer st = new StringTokenizer(str, TOKENSTRING);

			while (st.hasMoreTokens()) {
				String s = st.nextToken();

				// Duplicate words are kept out and first-seen order is preserved, so each word
				// shows up once in the dialog.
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
										// Playback is resumed before the dictionary lookup, so it
										// resumes even when the picked word turns out to be empty
										// or the lookup fails.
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
											if (Utils.showDictionary(
													MovieView.this,
													txt.toString())) {
												// The movie id is looked up only when it is still
												// unset, and this happens before the word is stored
												// against it.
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
	 * This returns true only when every character is a Java identifier part; an empty string
	 * returns true.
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

	private void updateABRepeat(int mode) {
		updateABRepeatByPosition(mode, mVideoView.getCurrentPosition());
	}

	/**
	 * The mode and both marks are persisted on every call. Clearing the repeat writes -1 for both
	 * marks.
	 */
	private void updateABRepeatByPosition(int mode, int position) {
		SharedPreferences settings2 = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed2 = settings2.edit();
		ed2.putInt("abrepeatmode", mode);
		if (mode == 1) {
			// Mode 1 records A only; B is left as it was until mode 2 is set.
			mABRepeatMode = 1;
			mABRepeatStart = position;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_a);
			mABRepeatButtonforList
					.setImageResource(R.drawable.ic_media_repeat_a);
		} else if (mode == 2) {
			mABRepeatMode = 2;
			mABRepeatEnd = position;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_ab);
			mABRepeatButtonforList
					.setImageResource(R.drawable.ic_media_repeat_ab);
			// The two marks are swapped when B was set before A, so the repeat loop can always
			// treat mABRepeatStart as the lower bound.
			if (mABRepeatEnd < mABRepeatStart) {
				int temp = mABRepeatEnd;
				mABRepeatEnd = mABRepeatStart;
				mABRepeatStart = temp;
			}
			// message 7: check A-B repeat
			mHandler.sendEmptyMessage(7);
			mListAdapter.notifyDataSetInvalidated();
		} else {
			mHandler.removeMessages(7);
			mListAdapter.notifyDataSetInvalidated();
			mABRepeatMode = 0;
			mABRepeatStart = mABRepeatEnd = -1;
			mABRepeatButton.setImageResource(R.drawable.ic_media_repeat_none);
			mABRepeatButtonforList
					.setImageResource(R.drawable.ic_media_repeat_none);
		}
		ed2.putInt("abrepeatmode_a", mABRepeatStart);
		ed2.putInt("abrepeatmode_b", mABRepeatEnd);

		// The caption visibility flag is saved in this same commit.
		ed2.putBoolean("caption_show", mShowCaptoin);
		ed2.commit();
	}

	private void checkABRepeat() {
		// The progress bars run on a 0..1000 scale, so the buffer percentage (0..100) is
		// multiplied by 10 to match; 45% buffered becomes 450.
		Message msg = mHandler.obtainMessage(7);

		if (mVideoView.isPlaying()) {
			// Playback may overshoot B by up to one polling interval before it jumps back to A.
			if (mVideoView.getCurrentPosition() >= mABRepeatEnd) {
				seek(mABRepeatStart);
			}
			mHandler.sendMessageDelayed(msg, 500);
		} else {
			mHandler.sendMessageDelayed(msg, 2000);
		}
	}

	private boolean mTouchLockStatus = false;

	private boolean mbShowRemain = false;

	private boolean mShowCaptoin = true;

	protected void changeDurationDisplay() {
		mbShowRemain = !mbShowRemain;
		setProgress();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("show_remain", mbShowRemain).commit();
	}

	/**
	 * While the user is dragging the seek bar, nothing is refreshed and 0 is returned, so the
	 * thumb is not pulled away from the finger.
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
			int percent = mVideoView.getBufferPercentage();
			mProgress.setSecondaryProgress(percent * 10);
			mProgressforList.setSecondaryProgress(percent * 10);
		}

		if (mEndTime != null) {
			if (mbShowRemain) {
				mEndTime.setTextColor(getResources().getColor(
						R.color.text_lightblue));
				// A duration of 0 or less means it is unknown, so the remaining time cannot be
				// computed and the raw duration is shown instead.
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

	private void refreshTimeAndDateDisplay() {
		if (mTime != null) {
			Date now = new Date();
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(getBaseContext());
			mTime.setText(mTimeFormat.format(now));
		}
	}

	/**
	 * The long-press flag is cleared each time a check is posted. The single runnable is reused so
	 * that removeLongPressCallback can cancel it.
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

	public boolean performLongClick() {

		// Method 1 falls back to toggling the control bar when no caption is available. Methods 1
		// to 3 consume the press; any other value returns false so the press is not marked as
		// performed.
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
		mIsVerticalDrag = which;
		if (mIsVerticalDrag == 1) {
			dragStart(mVDragMethod);
		} else if (mIsVerticalDrag == 2) {
			dragStart(mVLeftDragMethod);
		} else if (mIsVerticalDrag == 3) {
			dragStart(mHDragMethod);
		}
	}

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
				// Brightness moves 5 steps per slop unit on a 0..100 scale, while volume moves 1
				// step per unit up to mVolumeMax.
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
			mDuration = mVideoView.getDuration();
			long current = mVideoView.getCurrentPosition();
			long newPos;
			if (dir > 0) {
				// The product is computed in int before it is widened to long; with mSkipTime 20,
				// a drag of 3 slop units moves 60000 ms. The result is clamped to 0..mDuration
				// below.
				newPos = current + updown * mSkipTime * 1000;
			} else {
				newPos = current - updown * mSkipTime * 1000;
			}
			newPos = newPos < 0 ? 0 : newPos;
			newPos = newPos > mDuration ? mDuration : newPos;
			doSeekChanged(newPos);
		}
	}

	private void vDragging(int mode, int updown, int x, int y) {
		if (mIsVerticalDrag == 1) {
			// The drag distance is counted in whole slop units by integer division, so a movement
			// shorter than one slop unit changes nothing.
			int distx = y / mTouchSlopVDrag;
			dragging(mVDragMethod, distx, updown);
		} else if (mIsVerticalDrag == 2) {
			int distx = y / mTouchSlopVLDrag;
			dragging(mVLeftDragMethod, distx, updown);
		} else if (mIsVerticalDrag == 3) {
			int distx = x / mTouchSlopHDrag;
			// For a horizontal drag the direction comes from mode, negated, rather than from
			// updown.
			dragging(mHDragMethod, distx, mode * (-1));
		}
	}

	/**
	 * Method 3 (forward/rewind) and method 4 (caption sync) are not handled here; they return
	 * false so vDragEnd can handle them as flick gestures.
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

	private boolean vDragEnd(boolean hasmove, int x, int y) {
		boolean handled = false;
		if (mIsVerticalDrag == 1) { // right vertical
			handled = dragEnd(mVDragMethod);

			if (!handled) {
				if (mVDragMethod == 3) { // forward / rewind
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						// A flick counts only when it passes the slop and is mainly vertical. An
						// upward move gives a positive distanceY and goes forward.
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
		} else if (mIsVerticalDrag == 2) { // left vertical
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
		} else if (mIsVerticalDrag == 3) { // horizontal
			handled = dragEnd(mHDragMethod);
			if (!handled) {
				if (mHDragMethod == 3) { // forward / rewind
					if (hasmove) {
						int distanceX = (int) (mLastMotionX - x);
						int distanceY = (int) (mLastMotionY - y);
						int absx = Math.abs(distanceX);
						int absy = Math.abs(distanceY);
						// Horizontally the sense is mirrored: a leftward move gives a positive
						// distanceX and rewinds.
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
		// The drag state is reset on every exit so the next touch starts with no drag.
		mIsVerticalDrag = 0;
		return handled;
	}

	private void onoffControlBar() {
		if (mbShowList) {
			ShowListPannel(false);
		} else {
			if (mShowing) {
				hide();
			} else {
				// Auto-pause is skipped while the touch lock is on, so a locked screen never
				// pauses playback just by showing the bar.
				if (mbAutoPause && !mTouchLockStatus) {
					if (mVideoView.isPlaying())
						mVideoView.pause();
				}
				show(mShowTime * 1000);
			}
		}
	}

}
