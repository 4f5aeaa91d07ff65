package com.zaldeno.movieview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bolero.movieviewtv.R;
import com.zaldeno.htmlparser.CaptionManager;

public class MovieView extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener
{
    private final static String TAG = MovieView.class.getSimpleName();

    private boolean mStartPlay = false;
    private boolean mIsYouTube = false;
    private boolean mPlayingWhenLocked = false;

    private VideoViewEx mVideoView;
    private TextView mTitle;

    private boolean mbForRightHands = false;
    private boolean mbReverseVolume = false;
    private boolean mbUseLongClick = false;

    private boolean mTouchLockStatus = false;

    private float mCaptionSize = 14.0f;

    private int mCheckLoacal = 0;
    private int mCaptionPos = 0;
    private int mCaptionAbove = -1;

    private String mDefaultCaptionColor = "FFFFFFFF";

    private Uri mUri;
    private boolean mIsStreaming;
    private CaptionManager mSmi;

    private boolean mFinishOnCompletion;

    private boolean mbUseRotate = false;
    private boolean mbUseRortrait = false;
    private String mLastPlayFile = null;

    private boolean mbAutoPause = false;

    private int mbAspectMode = 0;
    private boolean mbSeekOnDragging = false;    // update playtime when seeking

    private int mScreenwidth;

    private int mTouchSlop;
    private int mTouchSlopVDrag;
    private int mTouchSlopVLDrag;
    private int mTouchSlopHDrag;
    
    private String DATA = null;
    String TITLE = null;

    private long mStartPos = 0;
	private int mScreenheight = 0;
    
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setFullscreen(true);
        
        setContentView(R.layout.movie_view);

		initControllerView();
		
        // From API 23 storage access needs a runtime grant; layout setup waits for
        // onRequestPermissionsResult when the grant is missing.
        if(Build.VERSION.SDK_INT>=23)
        {
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // The return value is ignored; the request below is made regardless.
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                // 권한 없음
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},9);
            }
            else
                // 권한 있음
                initLayout();
        }
        else
            // 마쉬멜로우 이하버전.
            initLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 9 must match the one used in onCreate; a denial, an empty result or any
        // other code shows a message and closes the activity.
        if (requestCode == 9 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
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

    private void initLayout()
    {
		try
		{
			Intent intent = getIntent();
			// Without an intent or a data URI there is nothing to play, so the activity closes
			// immediately.
			if (intent == null) 
			{
				finish();
				return;
			}
			// Defaults to true: the activity finishes when playback completes unless the caller
			// passes false.
			mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
			mUri = intent.getData();
			if (mUri == null) 
			{
				finish();
				return;
			}
			
			mStartPos = intent.getLongExtra("startpos", 0);

			DATA = null;
			TITLE = intent.getStringExtra(Intent.EXTRA_TITLE);

	        String scheme = mUri.getScheme();

	        if (scheme != null && scheme.compareToIgnoreCase("file")==0)
	        {
	        	DATA = mUri.getPath();
				TITLE = mUri.getLastPathSegment();

				Uri uri2 = Uri.parse("content://media/external/video/media");
	        	
	        	String[] Columns = new String[] { "_id" };
	        	String [] params2;
	        	String Selection;
	        	// A path already under /mnt matches one stored row; any other path is also tried
	        	// with /mnt prefixed, since the media store may have recorded either form of the
	        	// same file.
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
	            	c = getContentResolver().query(uri2, Columns, Selection, params2, null);
	            	if (c != null && c.moveToFirst()) 
	            	{
	            		int idx = c.getColumnIndexOrThrow("_id");
	            		int id = c.getInt(idx);
	            		// Swaps the file URI for a media-store content URI built from the row id;
	            		// if no row matches or the query throws, mUri stays the file URI and
	            		// playback still uses it.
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
	        	String[] mcols = new String[] { "_data", "title" };

	        	Cursor c = null;

	            try 
	            {
					// Providers that reject the projection can throw
					// UnsupportedOperationException, which the file branch above does not catch;
					// here it leaves DATA null and TITLE as the intent extra.
					c = getContentResolver().query(mUri, mcols, null, null, null);
	            	if (c != null && c.moveToFirst()) 
	            	{
	            		// Every row overwrites DATA and TITLE, so with several rows the last one
	            		// wins.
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

            // Only http and rtsp URLs are tested for YouTube; vnd.youtube is YouTube by scheme
            // alone.
            if ("http".equalsIgnoreCase(scheme)|| "rtsp".equalsIgnoreCase(scheme)) {
                mIsYouTube = DownloadUrlParser.isYouTubeUrl(mUri);
            } else if ("vnd.youtube".equalsIgnoreCase(scheme)) {
                mIsYouTube = true;
            }

	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	        SharedPreferences.Editor ed = prefs.edit();
	        // A missing "caption_encode" key writes "0" to preferences but uses 1 for this
	        // session, and a non-numeric value also gives 1; only a stored key yields its parsed
	        // value.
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

	        if(TITLE==null)
	        {
	        	if ("http".equalsIgnoreCase(scheme)|| "rtsp".equalsIgnoreCase(scheme)) 
	        	{
	        		TITLE = mUri.getLastPathSegment();
	        	}
	        }
	        
	        {
	        	mSmi = new CaptionManager();
	        	if(mSmi!=null)
	        	{
		        	if(DATA!=null)
		        	{
		        		setCaptionFile(DATA);
		        	}
		        	else if("vnd.youtube".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
		        	{
		        		// Without a local path, captions are looked up from the URI for
		        		// vnd.youtube and http only, not rtsp.
		        		setCaptionFile(mUri.toString());
		        	}
	        	}
	        }

	        mIsStreaming = false;
	        
	        // http, rtsp and vnd.youtube are treated as streaming; https and other schemes are
	        // not.
	        if ("vnd.youtube".equalsIgnoreCase(scheme)|| "http".equalsIgnoreCase(scheme)) 
	        {
	        	mIsStreaming = true;
	        } 
	        else if ("rtsp".equalsIgnoreCase(scheme)) {
				mIsStreaming = true;
			}

			// Starts the 300 ms playback check before the video URI is set.
			mHandler.postDelayed(mPlayingChecker, 300);
			
			mLastPlayFile = prefs.getString("lastfile",null);
	        // Remembers the previous "lastfile" before overwriting it with this one; DATA may be
	        // null for streams.
	        ed.putString("lastfile", DATA);

	        // Resume mode from the "ask_resume" preference: 0 restarts, 1 asks, 2 resumes
	        // silently; a missing or unparsable value falls back to 2.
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
	        
	        
	        try
	        {
	        	mbAspectMode = Integer.parseInt(prefs.getString("aspect_mode2", "0"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mbAspectMode = 0;
	        }
        	        
	        if(prefs.contains("auto_pause"))
	        	mbAutoPause = prefs.getBoolean("auto_pause",false);
	        else	// 기본값 
	        	mbAutoPause = false;

	        if(prefs.contains("seek_move"))
	        	mbSeekOnDragging = prefs.getBoolean("seek_move",false);
	        else	// 기본값 
	        	mbSeekOnDragging = false;
	        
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

	        setCaptionPanelPos(mCaptionAbove,mCaptionPos);	        
	        
	        if(prefs.contains("right_handler"))
	        	mbForRightHands = prefs.getBoolean("right_handler", false);
	        else
	        {
	        	mbForRightHands = false;
	        	ed.putBoolean("right_handler", mbForRightHands);
	        }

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
	        
	        updateAspect();
	        
	        try
	        {
	        	mTouchSlopVDrag = Integer.parseInt(prefs.getString("vdrag_sensitivity","0"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mTouchSlopVDrag = 0;
	        }
	        // A stored value of 0, a missing key or bad text all mean "unset": the system scaled
	        // touch slop is used and written back so later launches read a real number.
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
	        // Same fallback for the left-side vertical drag threshold.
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

	        // Same fallback for the horizontal drag threshold.
	        if(mTouchSlopHDrag==0)
	        {
	        	mTouchSlopHDrag = ViewConfiguration.get(this).getScaledTouchSlop();
	        	ed.putString("hdrag_sensitivity", Integer.toString(mTouchSlopHDrag));
	        }

	        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
	        
	        // All defaults gathered in the editor are written in one synchronous commit; values
	        // read before this line come from the old preferences.
	        ed.commit();
	        
	        try
	        {
	        	// Read after the commit so a freshly written default of "20" is seen; unparsable
	        	// text falls back to 14.
	        	mCaptionSize = Float.parseFloat(prefs.getString("caption_size","20"));
	        }
	        catch(NumberFormatException e)
	        {
	        	mCaptionSize = 14.0f;
	        }

	       	updateCaptionSizeAndColor();
	       	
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
	                    // Cancelling the resume prompt closes the activity rather than picking a
	                    // default.
	                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                                public void onCancel(DialogInterface dialog) {
	                                    finish();
	                                }
	                            });
	                    builder.setPositiveButton(R.string.resume_playing_resume,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // For YouTube the start position is stored in mStartPos
	                                    // before changeYouTubeUrl runs, so the bookmark must be
	                                    // set first for resume to take effect.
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
	            // Asks the stock music player to pause so its audio does not overlap the video.
	            Intent i = new Intent("com.android.music.musicservicecommand");
	            i.putExtra("command", "pause");
	            sendBroadcast(i);

	        	mVideoView.setVideoURI(mUri);
	        	mVideoView.requestFocus();

	            // An explicit "startpos" extra takes precedence over any bookmark and skips the
	            // resume prompt; it is cleared afterwards so it is applied only once.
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
	                                    // Resumes 2000 ms before the bookmark; a bookmark of 2000
	                                    // ms or less is used unchanged, so the start never goes
	                                    // negative (e.g. 65000 resumes at 63000, 1500 stays 1500).
	                                    if(bmk>2000)
	                                    	bmk -= 2000;
	                                	resumePlay(bmk);
	                                }
	                            });
	                    builder.setNegativeButton(R.string.resume_playing_restart,
	                            new DialogInterface.OnClickListener() {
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
                        // Same 2000 ms rewind as the dialog path, applied without asking when
                        // resume is set to 2.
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

	        WindowManager manage = getWindowManager();
	        Display display = manage.getDefaultDisplay();
	        
	        // Screen size is read after playback starts; it is stored in pixels of the default
	        // display.
	        mScreenwidth = display.getWidth();
	        mScreenheight = display.getHeight();
	        
	        setMovieTitle(TITLE);
    	} 
		catch(Throwable e)
		{
			// Any throwable, checked ones included, is rethrown unchanged in type through
			// rethrow$.
			throw rethrow$(e);
		}
    }
    
    private void setMovieTitle(String title) 
    {
		if(mTitle!=null)
			mTitle.setText(title);
	}
    
	private void setScreenOrientation()
    {
    	// Rotation disabled, or API below 9, locks landscape; otherwise portrait is allowed only
    	// when mbUseRortrait is set.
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
    
}
