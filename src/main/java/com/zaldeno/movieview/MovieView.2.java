package com.zaldeno.movieview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = MovieView.class.getSimpleName();

	private TextView mBatteryValue;
	private AnimatedImageView mBatteryView;
	private ListView mlv;
	private CaptionListAdapter mListAdapter;
	private TextView mCaption;
	private TextView mCaption2;
	private TextView mCaptionOut;
	private TextView mCaption2Out;
	private CaptionManager mSmi;
	private Thread mSmiThread;
	private VideoViewEx mVideoView;
	private Uri mYouTobeUrl;
	private boolean mStartPlay = false;
	private float mCaptionSize = 14.0f;
	private long mCaptionColor = 0xffffffff;
	private String mDefaultCaptionColor = "FFFFFFFF";
	String TITLE = null;

	private long mStartPos = 0;

	class SmiParseThread implements Runnable {
		private String mCaptionFile;

		public SmiParseThread(String captionFile) {
			mCaptionFile = captionFile;
		}

		@Override
		public void run() {
			if (mSmi != null) {
				// mSmiExist is written from this background thread and read elsewhere.
				mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile) > 0);
				if (mSmiExist) {
					mHandler.sendEmptyMessage(3);
					// A parse result of zero or less clears mSmiExist even though message 3 has
					// already been sent.
					if (mSmi.parse(mCheckLoacal) <= 0)
						mSmiExist = false;
				}
			}
			// Message 6 is sent on every path, including when no caption manager or file exists,
			// so the UI is always told that parsing ended.
			mHandler.sendEmptyMessage(6);
		}
	}

	private void startWorker(String captionFile) {
		// Only one parse thread runs at a time. A new one starts only after abortWorker has reset
		// mSmiThread to null.
		if (mSmiThread == null) {
			SmiParseThread worker = new SmiParseThread(captionFile);
			mSmiThread = new Thread(worker);
			// Raises the priority one step above the caller's, capped at MAX_PRIORITY, so parsing
			// keeps pace with playback.
			int prio = mSmiThread.getPriority() + 1;
			if (prio > Thread.MAX_PRIORITY)
				prio = Thread.MAX_PRIORITY;
			mSmiThread.setPriority(prio);
			mSmiThread.start();
		}
	}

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

	private void setCaptionFile(String captionFile) {
		if (captionFile != null) {
			// Drops any pending message 3 from the previous file so it does not act on captions
			// that are about to be cleared.
			mHandler.removeMessages(3);

			// The list is detached before the data is cleared so it does not draw from an emptied
			// adapter.
			if (mlv != null) {
				mlv.setEnabled(false);
				mlv.setAdapter(null);
			}

			// Joins any previous parse thread before clearing shared caption state, so the old
			// worker cannot write into mSmi while it is cleared and refilled. This blocks the
			// caller until that parse ends.
			abortWorker();

			clearCaption();
			if (mSmi != null)
				mSmi.clear();
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
			startWorker(captionFile);
		}
	}

	private Uri mUri;

	public boolean mUseLastYouTube;

	protected void setUseLastYouTube(boolean use) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		mUseLastYouTube = use;
		editor.putBoolean("key_youtube_use_last", mUseLastYouTube);
		editor.commit();
	}

	protected void playYouTube(String title, DownloadUrlParser.YouTubePlayUrl url, boolean save) {
		if (title != null) {
			TITLE = title;
			setMovieTitle(TITLE);
		}
		// The url is stored and handed to message 12 rather than loaded here.
		mYouTobeUrl = Uri.parse(url.url);
		mHandler.sendEmptyMessage(12);
		if (save) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// The resolution and 3D choice are saved only when requested, for later reuse.
			editor.putInt("key_youtube_last_resolution", url.widthXheight);
			editor.putBoolean("key_youtube_last_3d", url.b3D);
			editor.commit();
		}
	}

	private void startYoutubeWorker(String url) {
		new YouTubeChangeUrlThread(this).execute(url);
	}

	private void changeYouTubeUrl(String url) {
		if (url != null) {
			mHandler.removeMessages(3);
			abortYoutubeWorker();
			startYoutubeWorker(url);
		}
	}

	private void startPlayYouTube() {
		// Pause Music
		{
			// Asks the stock music service to pause so its audio does not mix with the video.
			Intent mi = new Intent("com.android.music.musicservicecommand");
			mi.putExtra("command", "pause");
			sendBroadcast(mi);
		}

		if (mYouTobeUrl != null)
			mVideoView.setVideoURI(mYouTobeUrl);
		else
			mVideoView.setVideoURI(mUri);

		mVideoView.requestFocus();
		// A pending start position is applied before start and then reset to 0, so it resumes only
		// once.
		if ((mStartPos > 0)) {
			seek((int) mStartPos);
			mVideoView.start();
			mStartPos = 0;
		} else {
			mVideoView.start();
		}

		mStartPlay = true;
	}

	private void updateCaptionShadow(float size) {
		float radius = 2.0f;

		// Above size 20 the shadow radius grows with the text, e.g. size 30 gives 30 / 10 * 1.2 =
		// 3.6. At 20 or below it stays 2.0.
		if (size > 20)
			radius = (size / 10.0f) * 1.2f;

		// All four caption views copy their offset and color from mCaption so they render with one
		// consistent shadow.
		mCaption.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
		mCaptionOut.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
		mCaption2.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
		mCaption2Out.setShadowLayer(radius, mCaption.getShadowDx(), mCaption.getShadowDy(),
				mCaption.getShadowColor());
	}

	private void updateCaptionSizeAndColor() {
		if (mCaption != null) {
			mCaption.setTextSize(mCaptionSize);
			mCaptionOut.setTextSize(mCaptionSize);
			mCaption2.setTextSize(mCaptionSize);
			mCaption2Out.setTextSize(mCaptionSize);
			try {
				// The stored color is parsed as hex into a long, so "FFFFFFFF" fits as 4294967295
				// and the int cast below turns it back into the opaque-white ARGB value -1.
				// Parsing straight to int would overflow on any alpha above 7F.
				mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
			} catch (NumberFormatException e) {
				// Malformed color text falls back to opaque white rather than leaving the previous
				// color.
				mCaptionColor = 0xffffffff;
			}
			mCaption.setTextColor((int) mCaptionColor);
			mCaptionOut.setTextColor((int) mCaptionColor);
			mCaption2.setTextColor((int) mCaptionColor);
			mCaption2Out.setTextColor((int) mCaptionColor);

			updateCaptionShadow(mCaptionSize);
		}
	}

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
			// Only user drags change the volume, so setting the progress from code does not feed
			// back into setVolume.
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

	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!Intent.ACTION_BATTERY_CHANGED.equals(action))
				return;

			if (mBatteryView != null) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 90. A
				// reported scale of 0 would throw ArithmeticException here.
				int iconLevel = level * 100 / scale;
				int status = intent.getIntExtra("status", 1);

				mBatteryView.setImageResource(getIcon(status, iconLevel));

				mBatteryView.setImageLevel(iconLevel);
				mBatteryValue.setText(Integer.toString(iconLevel));
			}
		}
	};

}
