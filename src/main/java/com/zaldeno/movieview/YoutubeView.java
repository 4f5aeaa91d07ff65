/*
 * Plays a video URI in a YouTube player while showing captions parsed on a worker thread and
 * saving the playback position. onCreate binds the views, then initLayout reads the intent URI and
 * the caption and resume settings from the default shared preferences, starts caption parsing, and
 * uses the stored bookmark to pick a start position, asking first when ask_resume is 1.
 * initYouTube cues the video and posts PLAY, which retries every 500 ms until the window has focus
 * and a player exists. The player listeners record the duration, seek once to the start position,
 * and save the position on pause, stop and seek. mActivityPausing, mStartPlay and mSentPlayMessage
 * are shared by the lifecycle callbacks so that a focus change sends PLAY only when none is
 * already pending.
 */
package com.zaldeno.movieview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bolero.movieviewtv.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zaldeno.htmlparser.CaptionManager;
import com.zaldeno.movielist.Util;

public class YoutubeView extends YouTubeBaseActivity {
	private static final String TAG = YoutubeView.class.getSimpleName();

    /**
     * Message codes for mHandler. handleMessage acts on PLAY, CAPTION_PARSE_END and SHOW_CAPTION
     * and ignores FADE_OUT and FADE_OUT_INFO; no other code is ever sent, and some are only
     * removed from the queue.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int SHOW_CAPTION = 3;
    private static final int FADE_OUT_INFO = 4;
    private static final int PLAY = 5;
    private static final int CAPTION_PARSE_END = 6;
    private static final int ABREPEAT_CHECK = 7;
    private static final int MSG_TIME_UPDATE = 8;
    private static final int FADE_OUT_BRIGHT = 9;
    private static final int FADE_OUT_VOLUME = 10;
    private static final int QICKACTIONBAR_CLOSE = 11;
	private static final int YOUTUBE_PARSE_END = 12;

    private Uri mUri;
	/**
	 * Set true by captionParseEnd; until then updateCaption returns without drawing, even though
	 * the SHOW_CAPTION loop may already be running.
	 */
	private boolean mSmiDecodeEnd;

	private YouTubePlayerView mVideoView;
	private YouTubePlayer mYouTubePlayer = null;

	private boolean mIsYouTube = false;
	/**
	 * When null, getBookmark and setBookmark key the stored video info by the URI string instead.
	 */
	private String DATA = null;
    /**
     * Filled from the URI's last path segment for http and rtsp URIs when still null, and stored
     * with each bookmark.
     */
    String TITLE = null;

    private int mScreenwidth;
    private int mScreenheight = 0;

    /**
     * Last known position in ms; -1 means unknown. PLAY resumes playback only when this is 0 or
     * more, and stop treats -1 as "ran to the end" unless an error occurred.
     */
    private int mPositionWhenPaused = -1;
    private boolean mWasPlayingWhenPaused = false;
    /**
     * True once mWasPlayingWhenPaused has been acted on; stop refreshes that snapshot only while
     * this is true and then clears it, so repeated stops keep the first snapshot.
     */
    private boolean mWasPlayingUsed = true;
    /**
     * Set once playback is seen running; onResume and onWindowFocusChanged send PLAY only after
     * this.
     */
    private boolean mStartPlay = false;

    /**
     * At most one parse thread exists: startWorker does nothing while this is non-null, and
     * abortWorker clears it after the join.
     */
    private Thread mSmiThread;

    private int mStartPos = 0;

    private int mMovie_ID = -1;
    /**
     * Offset in ms added to the player position before the caption lookup; read from the stored
     * video info and written back with every bookmark.
     */
    private int mCaptionSync = 0;

    private boolean mWasPlayingWhenPrePaused = false;
    /**
     * When true, onPause keeps the player running and a focus change resends PLAY even while it is
     * playing.
     */
    private boolean mPlayingWhenLocked = false;

    /**
     * Starts true so focus changes before the first onResume do not send PLAY.
     */
    private boolean mActivityPausing = true;

    /**
     * Duration in ms from the player; 0 until onPrepared or onVideoStarted fills it, and stop only
     * trusts the position logic when it is above 0.
     */
    private long mDuration;

	private boolean mSmiExist;


	private boolean mWasError = false;
    private boolean mFinishOnCompletion = true;

	/**
	 * Value of the caption_encode setting, passed to the caption parser.
	 */
	private int mCheckLoacal = 0;

    private TextView mCaption;
	private TextView mCaptionOut;
    private TextView mCaption2;
	private TextView mCaption2Out;
	private View mCaptionpanelRight;

	private int mCaptionPos = 0;
    private RelativeLayout mCaptionPannel;
	private View mInnerCaptionPannel;
    private CaptionManager mSmi;
	private int mCaptionAbove= -1;
	private String mDefaultCaptionColor= "FFFFFFFF";
	private int mLastCaptionIndex = -1;
	/**
	 * Last player position seen by updateCaption; a smaller new position means a backwards seek.
	 * stop also uses it when the saved position is 0.
	 */
	private int mLastCaptionPosition = -1;
	private boolean mShowCaptoin = true;
	private float mCaptionSize = 14;
	/**
	 * ARGB color parsed from a hex string. It is a long because FFFFFFFF is too large for a signed
	 * int, and the int cast keeps the bits: "FFFFFFFF" gives 4294967295, which casts to -1, opaque
	 * white.
	 */
	private long mCaptionColor = 0xffffffff;
	private boolean mIsCaptoinRuby = false;
	private int mInternalDB;
	private TextView mTitle;

	/**
	 * A Handler made with no Looper argument runs on the thread that created the activity, the
	 * main thread. The parse thread therefore posts messages here instead of touching views.
	 */
	Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
            switch (msg.what) {
            case PLAY:
            	playLastByMessage();
            	break;
			case CAPTION_PARSE_END:
				captionParseEnd();
				break;
            case SHOW_CAPTION:
            	// Keeps itself going every 200 ms while a caption exists, as the player's loop does.
            	if (mSmiExist) {
            		updateCaption();
            		sendEmptyMessageDelayed(SHOW_CAPTION, 200);
            	}
            	break;
            case FADE_OUT:
            case FADE_OUT_INFO:
            	break;
            }
    	}
    };

    /**
     * Raises the parse thread one step above the current priority, capped at 10
     * (Thread.MAX_PRIORITY). For example, 5 becomes 6.
     */
    private void startWorker(String captionFile) {
        if (mSmiThread == null) {
            SmiParseThread r = new SmiParseThread(captionFile);
            mSmiThread = new Thread(r);
            int currentPriority = mSmiThread.getPriority();
            int newPriority = currentPriority + 1;
            if (newPriority > 10) {
                newPriority = 10;
            }
            mSmiThread.setPriority(newPriority);
            mSmiThread.start();
        }
    }
    /**
     * join does not interrupt the thread; it blocks the caller until run returns. Clearing the
     * field afterwards lets startWorker create a new thread.
     */
    private void abortWorker() {
        // Wait for the running parse thread to finish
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
     * The order matters: the caption loop stops, then the old parse finishes, then the manager is
     * cleared before the new parse starts. A null file is ignored.
     */
    private void setCaptionFile(String captionFile) {
        if (captionFile != null) {
            mHandler.removeMessages(SHOW_CAPTION);
            abortWorker();
            if (mSmi != null) {
                mSmi.clear();
            }
            startWorker(captionFile);
        }
    }

    /**
     * Checks for and parses a caption file off the main thread, then reports back through
     * mHandler.
     */
    class SmiParseThread implements Runnable {
        private String mCaptionFile;

        public SmiParseThread(String captionFile) {
            this.mCaptionFile = captionFile;
        }

        public void run() {
            if (mSmi != null) {
            	// SHOW_CAPTION starts the polling loop before the parse finishes. updateCaption
            	// waits on mSmiDecodeEnd, and a failed parse sets mSmiExist to false so the loop
            	// stops at its next tick.
            	mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile)>0);
                if (mSmiExist) {
                    mHandler.sendEmptyMessage(SHOW_CAPTION);
                    if (mSmi.parse(mCheckLoacal) <= 0) {
                    	mSmiExist = false;
                    }
                }
            }
            // Sent even when there is no caption manager or no file, so mSmiDecodeEnd always
            // becomes true after a parse attempt.
            mHandler.sendEmptyMessage(CAPTION_PARSE_END);
        }
    }

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.youtube_view);
        initControllerView();
        initLayout();
    }

	private void initControllerView() {
		mVideoView = (YouTubePlayerView)findViewById(R.id.surface_view);

		mTitle = (TextView)findViewById(R.id.title);

        mCaptionPannel = (RelativeLayout)findViewById(R.id.captionpanel);
		mInnerCaptionPannel = findViewById(R.id.innercaptionpanel);

        mCaption = (TextView)findViewById(R.id.caption);
		mCaptionOut = (TextView)findViewById(R.id.captionout);

        mCaption2 = (TextView)findViewById(R.id.caption2);
		mCaption2Out = (TextView)findViewById(R.id.caption2out);

		mCaptionpanelRight = findViewById(R.id.captionpanelright);
	}

	/**
	 * Closes the activity when there is no intent or no data URI, because every later step needs
	 * mUri.
	 */
	private void initLayout() {
		final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        mUri = intent.getData();
        if (mUri == null) {
            finish();
            return;
        }

        String scheme = mUri.getScheme();
        // http and rtsp URIs count as YouTube only when DownloadUrlParser recognises them,
        // vnd.youtube always counts, and any other scheme leaves the flag false.
        if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
        	mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
        } else if ("vnd.youtube".equalsIgnoreCase(scheme)) {
        	mIsYouTube = true;
        }

    	if (TITLE == null && ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme))) {
    		TITLE = mUri.getLastPathSegment();
    	}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // The setting is stored as a string. A missing setting uses 1 for this run but writes "0"
        // for later runs, and unparsable text also gives 1.
        if (prefs.contains("caption_encode")) {
	        try {
	        	mCheckLoacal = Integer.parseInt(prefs.getString("caption_encode", "0"));
	        } catch (NumberFormatException ex) {
	        	mCheckLoacal = 1;
	        }
       }
        else {
        	mCheckLoacal = 1;
        	editor.putString("caption_encode", "0");
        }
        // Defaults are written only when absent. All edits are saved together by the commit below.
        if (!prefs.contains("caption_size")) {
        	editor.putString("caption_size", "20");
        }

        if (!prefs.contains("caption_pos")) {
        	editor.putString("caption_pos", "0");
        	mCaptionPos = 0;
        }
        else {
	        try {
	        	mCaptionPos = Integer.parseInt(prefs.getString("caption_pos", "0"));
	        } catch (NumberFormatException ex) {
	        	mCaptionPos = 0;
	        }
        }

        // The setting holds eight hex digits of ARGB.
        mDefaultCaptionColor = prefs.getString("captioncolor", "FFFFFFFF");
        try {
        	mCaptionColor = Long.parseLong(mDefaultCaptionColor, 16);
        	// Parsed in the same try as the color, so a bad color string skips this line and the
        	// size stays 14. TextView.setTextSize takes sp.
        	mCaptionSize = Float.parseFloat(prefs.getString("caption_size", "20"));
        } catch (NumberFormatException ex) {
        	mCaptionColor = 0xffffffff;
        }
        mCaption.setTextSize(mCaptionSize);
        mCaptionOut.setTextSize(mCaptionSize);

        // 1 asks with a dialog, 2 resumes from the bookmark without asking, and any other value
        // starts from the beginning. 2 is the default.
        int askResume;
        if (prefs.contains("ask_resume")) {
	        try {
	        	askResume = Integer.parseInt(prefs.getString("ask_resume", "2"));
	        } catch (NumberFormatException ex) {
	        	askResume = 2;
	        }
        } else {
        	askResume = 2;
        	editor.putString("ask_resume", "2");
        }
        // commit writes synchronously before playback setup continues.
        editor.commit();

        mSmi = new CaptionManager();
        if (mSmi != null) {
            // The URI string itself is passed as the caption file to look for.
            setCaptionFile(mUri.toString());
        }

        // Determine to set mStartPos
        Integer bookmark = getBookmark();
        if (bookmark != null) {
            if (askResume == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.resume_playing_title);
                builder.setMessage(String.format(
                        getString(R.string.resume_playing_message),
                        Utils.stringForTime(bookmark)));
                // Cancelling the dialog closes the activity rather than starting playback.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                builder.setPositiveButton(
                        R.string.resume_playing_resume, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btnId) {
                        mStartPos = bookmark;
                        initYouTube();
                    }
                });
                builder.setNegativeButton(
                        R.string.resume_playing_restart, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btnId) {
                        initYouTube();
                    }
                });
                // initYouTube runs only after a button is chosen, so the player is not created
                // while the dialog is open.
                builder.show();
            } else if (askResume == 2) {
                mStartPos = bookmark;
                initYouTube();
            } else {
                initYouTube();
            }
        } else {
            initYouTube();
        }

        WindowManager manager = getWindowManager();
        Display display = manager.getDefaultDisplay();
        mScreenwidth = display.getWidth();
        mScreenheight = display.getHeight();

        setMovieTitle(TITLE);
	}

	private void setMovieTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}

    /**
     * Returns a position only when resuming makes sense. With a known duration of 60000, a
     * bookmark of 30000 is returned, but 55000 is past 50000 (within 10 s of the end) and gives
     * null. A duration under 20000 always gives null. With an unknown duration, any bookmark of
     * 10000 or more is returned.
     */
    private Integer getBookmark() {
        String data = (DATA == null) ? mUri.toString() : DATA;

        Util.VideoInfo info = new Util.VideoInfo();
        if (Util.getVideoInfo(this, data, info)) {
            mMovie_ID = info.id;
            mCaptionSync = info.sync;

            if (info.duration <= 0) {
            	// check video length
            	if (info.bookmark < 10000) {
            		return null;
            	}
            }
            else {
            	// check video length
            	if (info.bookmark < 10000 || info.duration < 20000
            		|| info.bookmark> info.duration-10000) {
            		return null;
            	}
        	}
            return info.bookmark;
    	}
        else if (mMovie_ID < 0) {
    		// mDuration is still 0 here, so that is also the duration passed along.
    		setBookmark(0);
        }
        return null;
    }

    /**
     * Saves the position together with the duration (truncated to int), the caption offset and the
     * title under the same key that getBookmark reads.
     */
    private void setBookmark(int bookmark) {
        String data = (DATA == null) ? mUri.toString() : DATA;
        Util.updateVideoInfo(this, data, bookmark, (int)mDuration, mCaptionSync, TITLE);
    }

	/**
	 * Reads the duration only while it is still 0, and drops any queued PLAY retry.
	 */
	public void onPrepared() {
    	if (mYouTubePlayer != null && mDuration==0) {
			mDuration = mYouTubePlayer.getDurationMillis();
    	}
    	mHandler.removeMessages(PLAY);
    	// No PLAY is pending any more, so a later focus change may send one.
    	mSentPlayMessage = false;
	}

	/**
	 * mWasError stops stop from treating an unknown position as the end. All queued messages are
	 * cleared, and the toast is skipped while the activity is finishing.
	 */
	public void onPlayError(YouTubePlayer.ErrorReason error) {
        Log.i(TAG, "onError(" + error + ")");
        mWasError = true;

		int messageId;
		if (error == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION)
            messageId = R.string.VideoView_error_text_invalid_progressive_playback;
        else
            messageId = R.string.VideoView_error_text_unknown;

        if (!isFinishing())
        	Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        mHandler.removeMessages(PLAY); // ensure not to trigger more play()
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(SHOW_CAPTION);
        mHandler.removeCallbacksAndMessages(null);
	}

    public void onCompletion() {
        if (mFinishOnCompletion) {
            finish();
        }
    }

    /**
     * initialize completes asynchronously, and the player is only usable inside the success
     * callback.
     */
    private void initYouTube() {
    	final String apikey = "YOUR_YOUTUBE_API_KEY";

		mVideoView.initialize(apikey, new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				String videoId = DownloadUrlParser.getVideoIDFromURL(mUri.toString());
				// Without a video ID the player is not kept, so mYouTubePlayer stays null and no
				// PLAY is sent.
				if (videoId == null) {
					return;
				}

				mYouTubePlayer = player;
				mYouTubePlayer.setPlayerStateChangeListener(mPlayerStateChangeListener);
				mYouTubePlayer.setPlaybackEventListener(mPlaybackEventListener);
				mYouTubePlayer.setFullscreen(true);

				// cueVideo loads without starting playback. Position 0 and mWasPlayingWhenPaused
				// set to true then make playLastByMessage call play.
				mYouTubePlayer.cueVideo(videoId);

				mPositionWhenPaused = 0;
				mWasPlayingWhenPaused = true;
				mHandler.sendEmptyMessage(PLAY);
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
				mYouTubePlayer = null;
				Toast.makeText(YoutubeView.this, "Youtube Failed!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        public void onLoading() {
        }

        public void onLoaded(String videoId) {
        	onPrepared();
        }

        public void onAdStarted() {
		}

        // Seeks to the resume position once and resets it to 0, so later starts of the same video
        // do not seek again.
        public void onVideoStarted() {
        	if (mYouTubePlayer != null) {
				mDuration = mYouTubePlayer.getDurationMillis();
    			if (mStartPos > 0) {
    				mYouTubePlayer.seekToMillis(mStartPos);
        			mStartPos = 0;
    			}
        	}
        }

        public void onVideoEnded() {
			onCompletion();
		}

        public void onError(YouTubePlayer.ErrorReason reason) {
        	onPlayError(reason);
        }
    };

    private YouTubePlayer.PlaybackEventListener mPlaybackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
        	mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
        	// play() may take effect after it returns, so playback counts as started here.
        	mStartPlay = true;
        	mWasPlayingWhenPaused = false;
        }

        @Override
        public void onPaused() {
			// Pause, stop and seek all save the position, so the bookmark follows the last user
			// action.
			mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
			setBookmark(mPositionWhenPaused);
		}

        @Override
        public void onStopped() {
			mPositionWhenPaused = mYouTubePlayer.getCurrentTimeMillis();
			setBookmark(mPositionWhenPaused);
		}

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
			mPositionWhenPaused = newPositionMillis;
			setBookmark(mPositionWhenPaused);
        }
    };

	/**
	 * The PLAY handler. It retries itself every 500 ms until the window has focus and a player
	 * exists, then starts playback if a position is known and the player is idle.
	 */
	private void playLastByMessage() {
        Log.i(TAG, "playLastByMessage()");

        mSentPlayMessage = false;
        mVideoView.requestFocus();
        if (!hasWindowFocus() || mYouTubePlayer == null) {
    		Log.i(TAG, "sendMessageDelayed PLAY after 500ms");
    		mSentPlayMessage = true;
    		Message msg = mHandler.obtainMessage(PLAY);
    		mHandler.sendMessageDelayed(msg, 500L);
        	return;
        }
        if (mPositionWhenPaused >= 0
        		&& !mYouTubePlayer.isPlaying()) {
        	if (mWasPlayingWhenPaused) {
        		mYouTubePlayer.play();
        		// play may not report playing right away; in that case PLAY is queued again in 500
        		// ms and mWasPlayingWhenPaused stays true, so the next try calls play again.
        		if (mYouTubePlayer.isPlaying()) {
        			mStartPlay = true;
        			mWasPlayingWhenPaused = false;
        		}
        		else {
            		Log.i(TAG, "sendMessageDelayed PLAY after 500ms");
            		mSentPlayMessage = true;
            		Message msg = mHandler.obtainMessage(PLAY);
                	mHandler.sendMessageDelayed(msg, 500L);
        		}
        	}
			mWasPlayingUsed = true;
        }

        // Starts the 200 ms caption loop when captions exist and are enabled.
        if (mSmiExist && mShowCaptoin) {
        	mHandler.sendEmptyMessage(SHOW_CAPTION);
        }
	}

    /**
     * Resumes directly when playback has already started; otherwise it queues PLAY to start from
     * pos.
     */
    private void resumePlay(int pos) {
    	if (mStartPlay && mYouTubePlayer != null) {
    		mYouTubePlayer.play();
    	}
    	else {
	        mPositionWhenPaused = pos;
	        mSentPlayMessage = true;
	        mWasPlayingWhenPaused = true;
	        mHandler.sendEmptyMessage(PLAY);
    	}
    }

	/**
	 * Both helpers need a non-null player. Pausing stops the caption loop, and playing restarts
	 * it.
	 */
	private void doPause() {
		mYouTubePlayer.pause();
		mHandler.removeMessages(SHOW_CAPTION);

	}

	private void doPlay() {
		mYouTubePlayer.play();
		mStartPlay = true;
        mHandler.sendEmptyMessage(SHOW_CAPTION);
	}

    private void doPauseResume() {
        if (mYouTubePlayer.isPlaying()) {
			doPause();
        } else {
    		doPlay();
        }
    }

    /**
     * Chooses the position and playing state to keep for later. For example, a position of 0 with
     * a last caption position of 12000 becomes 12000, and a position of -1 without an error
     * becomes the duration, such as 90000.
     */
    private void stop(boolean bStopYoutube) {

		Log.i(TAG, "stop( " + bStopYoutube + ")");
		Log.i(TAG, "mWasError = " + mWasError);
		Log.i(TAG, "mStartPlay = " + mStartPlay);

		if (mDuration > 0 && mYouTubePlayer != null) {
			if (mPositionWhenPaused == 0) {
				if (mLastCaptionPosition> 0) {
					mPositionWhenPaused = mLastCaptionPosition;
				}
			}
			if (!mWasError && mPositionWhenPaused < 0) {
				mPositionWhenPaused = (int) mDuration;
			}
			if (mWasPlayingUsed) {
				mWasPlayingWhenPaused = mYouTubePlayer.isPlaying();
				mWasPlayingUsed = false;
			}
		}
		else if (mWasPlayingUsed) {
			mWasPlayingWhenPaused = true;
			mWasPlayingUsed = false;
		}

        mHandler.removeMessages(PLAY);
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(SHOW_CAPTION);

        // Only a full stop clears every queued message and pauses the player. Otherwise, after the
        // PLAY, SHOW_PROGRESS and SHOW_CAPTION removals, other messages stay queued.
        if (bStopYoutube) {
        	mHandler.removeMessages(ABREPEAT_CHECK);
	        mHandler.removeCallbacksAndMessages(null);

            if (mYouTubePlayer != null) {
				mYouTubePlayer.pause();
        	}
	    }
    }

	@Override
	protected void onResume() {
		// mActivityPausing is false while resumed, so onWindowFocusChanged may resume playback.
		mActivityPausing = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Resends PLAY only for a playback that was already started and is now idle with a known
		// position.
		if (mStartPlay && (mPlayingWhenLocked || hasWindowFocus())) {
			if (mPositionWhenPaused >= 0
					&& (mYouTubePlayer != null && !mYouTubePlayer.isPlaying())) {
				mSentPlayMessage = true;
				mHandler.sendEmptyMessage(PLAY);
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		mActivityPausing = true;
		// Keeps the player running across the pause when mPlayingWhenLocked is set.
		stop(!mPlayingWhenLocked);
		super.onPause();
	}

	/**
	 * True while a PLAY is queued; it is cleared when PLAY runs or the video loads.
	 */
	private boolean mSentPlayMessage;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mStartPlay && !mActivityPausing
        		&& (mSentPlayMessage == false)
        		&& mYouTubePlayer != null) {
        	if (mPositionWhenPaused >= 0) {
        		if (mPlayingWhenLocked || !mYouTubePlayer.isPlaying()) {
        			mSentPlayMessage = true;
					// The short delay lets the window settle before PLAY checks hasWindowFocus.
					mHandler.sendEmptyMessageDelayed(PLAY, 100L);
				}
	        }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Shows the caption for the player's time once the captions are read, as MovieView's
     * updateCaption does for local files.
     */
    private void updateCaption() {
        if (mSmi == null || !mSmiDecodeEnd || !mShowCaptoin || mYouTubePlayer == null || !mYouTubePlayer.isPlaying())
            return;
        int position = mYouTubePlayer.getCurrentTimeMillis();
        // A backwards jump resets the caption manager before the new lookup.
        if (position < mLastCaptionPosition)
            mSmi.resetCaption();
        mLastCaptionPosition = position;
        // The offset shifts the lookup time: a position of 5000 with a sync of -300 looks up 4700.
        // Views are redrawn only when the index changes.
        int idx = mSmi.getCaptionIndex(position + mCaptionSync);
        if (idx >= 0 && idx != mLastCaptionIndex) {
            mLastCaptionIndex = idx;
            String caption = mSmi.getCaption();
            // A null caption is shown as empty text, which clears the views.
            Spanned text = Html.fromHtml(caption == null ? "" : caption);
            mCaption.setTextColor((int) mCaptionColor);
            mCaption.setText(text);
            mCaptionOut.setText(text);
        }
    }

    /**
     * Runs on the main thread through CAPTION_PARSE_END. It applies the caption_lang setting
     * (default "ALL") before setting mSmiDecodeEnd, which enables drawing.
     */
    private void captionParseEnd() {
        if (mSmi != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String captionPref = prefs.getString("caption_lang", "ALL");
            mSmi.setClass(captionPref);
            mSmi.getClassIndex();
        }
		mSmiDecodeEnd = true;
    }
}
