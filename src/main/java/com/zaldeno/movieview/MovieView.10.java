package com.zaldeno.movieview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bolero.movieviewtv.R;
import com.zaldeno.htmlparser.CaptionItem;
import com.zaldeno.htmlparser.CaptionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class MovieView extends Activity implements
          MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
          MediaPlayer.OnCompletionListener {

     private static final String TAG = MovieView.class.getSimpleName();

     private VideoViewEx mVideoView;

    private Uri mUri;

    private MediaPlayer mMediaPlayer = null;

    private TextView mCaption;

    private SeekBar volumeControl;
    private View volumePanel;
    private boolean mHasPerformedLongPress;
    private boolean mWasPlayingWhenPrePaused = false;
    private boolean mdoPrePaused = false;
    private boolean mbReverseVolume = false;
    private boolean mbAutoSync = false;



    private SeekBar speedControl;
    private TextView mSpeedTitle;
    private View speedPanel;
    private int mSpeed = 10;
    private int mSpeedMax = 20;

    private boolean mShowingSpeed = false;

    private int mABRepeatMode = 0;
    private int mABRepeatStart = -1;
    private int mABRepeatEnd = -1;


    protected void setAutoSync(boolean autoSync) {

        // Written only on change, synchronously with commit().
        if(mbAutoSync != autoSync) {
            mbAutoSync = autoSync;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putBoolean("auto_sync", mbAutoSync).commit();
        }
    }

    private String DATA = null;
    String TITLE = null;

    private boolean mIsYouTube = false;

    public int mLastYouTubeResolution;
    public boolean mUseLastYouTube;
    public boolean mUseLastYouTube3D;


    private void launchSettings() {



        Bundle b = new Bundle();
        Intent intent = new Intent(this, com.zaldeno.movieview.EditPreferences.class);

        String[]  strings = null;
        if(mSmi != null)
        {
            strings = mSmi.getClasses();
        }
        // A null array is passed when no caption manager exists.
        b.putStringArray("caption_lang", strings);
        intent.putExtras(b);
        startActivity(intent);
    }

    private void share() {


        // The choice dialog appears only when a caption exists; positions 0, 1 and others map to
        // movie, caption file and caption text.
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

    private CaptionManager mSmi;


    private  boolean mSmiDecodeEnd;
    private boolean mSmiExist = false;

    private void shareCaption()
    {

        // The caption list is incomplete until decoding ends, so sharing waits for it.
        if(mSmiDecodeEnd == false) {
            Toast.makeText(this, R.string.caption_decoding, Toast.LENGTH_LONG).show();
            return;
        }

        String caption = getString(R.string.caption_share);
        String title = TITLE;
        Utils.launchSendFile(this, caption, title, mSmi.getCaptionList(mSmi.getClassIndex()), null);
    }

    private void shareCaptionFile()
    {
        if(mSmi != null) {
            String captionFile = mSmi.getCaptionFile();
            if(captionFile != null) {
                // Remote or YouTube captions have no local file to share.
                if(captionFile.toLowerCase().startsWith("vnd.youtube") || captionFile.toLowerCase().startsWith("http://")) {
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
            // Streams without a local file are shared by URL; YouTube is reduced to a canonical
            // watch link, and nothing is shared when no video ID is found.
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
     * it can be resumed; request code 5 identifies the result.
     */
    private void showCaptionFileDialog() {



        mdoPrePaused = true;
        mWasPlayingWhenPrePaused = mVideoView.isPlaying();
        if(mWasPlayingWhenPrePaused) {
            doPauseResume();
        }

        Intent intent = new Intent(this, com.zaldeno.movieview.FileList.class);
        startActivityForResult(intent, 5);

    }
    class CheckForLongPress implements Runnable
    {

        public void run() {

            if(performLongClick()) {
                mHasPerformedLongPress = true;
            }
        }
    }


    private boolean mShowingVolume = false;
    private int mVolume = 10;
    private int mVolumeMax = 10;
    private void controlVolume(boolean bUp) {
        // With reversed volume, the meaning of up and down is swapped before the step.
        if(mbReverseVolume) bUp = (bUp)?false:true;
        if(bUp == true)mVolume++;
        else mVolume--;
        // The level is clamped to 0..mVolumeMax, so repeated presses at an end do nothing more.
        if(mVolume < 0) mVolume = 0;
        else if(mVolume > mVolumeMax) mVolume = mVolumeMax;
        showVolumePanel();
        setVolume(mVolume);
        volumeControl.setProgress(mVolume);
    }

    private void setButtonBacklight(boolean on)
    {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 lets the system choose the button brightness; 0 turns the backlight off.
        float brightness = on ? -1.0f : 0.0f;
        // The field is reached by reflection on very old platforms, and any failure is logged,
        // with the attributes still applied.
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


    private class CaptionListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public CaptionListAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(mContext);
        }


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
            // Rows are recycled, and the holder spares repeated view lookups.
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
                    // In mode 2 the indicator marks captions whose sync time falls within [start,
                    // end) of the A-B range.
                    if(mABRepeatMode == 2) {
                        if (itemSync.mSync >= mABRepeatStart && itemSync.mSync < mABRepeatEnd) {
                            holder.indicator.setVisibility(View.VISIBLE);
                        } else {
                            holder.indicator.setVisibility(View.INVISIBLE);
                        }
                    } else holder.indicator.setVisibility(View.INVISIBLE);
                    // The colour is reset every time, because recycled rows keep the last
                    // highlight.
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

    private int mCheckLoacal = 0;
    class SmiParseThread implements Runnable {

        private String mCaptionFile;

        public SmiParseThread(String captionFile){
            mCaptionFile = captionFile;
        }
        public void run() {
            if(mSmi != null) {
                // This runs off the UI thread; results are reported through handler messages 3
                // (caption found, parsing) and 6 (done), and message 6 is sent even when no
                // caption exists.
                mSmiExist = (mSmi.isCaptionFileExist(mCaptionFile) > 0)?true:false;
                if(mSmiExist ) {
                    mHandler.sendEmptyMessage(3);
                    // A parse result of zero or less means nothing usable was found, so the
                    // caption is treated as absent.
                    if(mSmi.parse(mCheckLoacal) <= 0)
                        mSmiExist = false;
                }
            }
            mHandler.sendEmptyMessage(6);
        }
    }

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
        // Speed is held in tenths, for example 1.5x becomes 15, within 0 to mSpeedMax (20, or
        // 2.0x).
        mSpeed = (int)(getSpeed() * 10);
        if(speedControl != null) speedControl.setMax(mSpeedMax);
        if(mSpeedTitle != null) mSpeedTitle.setText(String.format(getString(R.string.speed_title), (double)mSpeed / 10));
    }

    private void setSpeed(int speed)
    {
            int duration = 4000;
            mSpeed = speed;

            if (mSpeedTitle != null)
                mSpeedTitle.setText(String.format(getString(R.string.speed_title), (double) mSpeed / 10));

            // When the player rejects the speed, the panel hides at once (delay 0) instead of
            // after 4 seconds.
            if(setSpeed((float) ((double) mSpeed / 10)) == false) {
                Toast.makeText(this, R.string.error_setspeed, Toast.LENGTH_SHORT).show();
                duration = 0;
            }
            // Removing pending message 13 before sending restarts the auto-hide timer rather than
            // stacking it.
            Message msg = mHandler.obtainMessage(13);
            mHandler.removeMessages(13);
            mHandler.sendMessageDelayed(msg, duration);

    }

    private void hideSpeedPanel()
    {

            if(mShowingSpeed) {
                mShowingSpeed = false;

                Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
                speedPanel.startAnimation(anim);
                speedPanel.setVisibility(View.GONE);
                mHandler.removeMessages(13);
            }
        }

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

            Message msg = mHandler.obtainMessage(13);
            mHandler.removeMessages(13);
            mHandler.sendMessageDelayed(msg, 4000L);
        }

    private void hideVolumePanel() {
        if(mShowingVolume) {
            mShowingVolume = false;
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            volumePanel.startAnimation(anim);
            volumePanel.setVisibility(View.GONE);
            mHandler.removeMessages(10);
        }

    }

    /**
     * Returns 1.0 when there is no player or the playback params cannot be read.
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
     * Returns false when there is no player or setting the params throws.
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
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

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
                // Every parse failure, including running out of memory, yields null, which
                // onPostExecute treats as a failure.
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
                        // A remembered resolution of zero or less disables automatic selection.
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
                    // Showing a dialog on a finishing activity would fail, so the choice is
                    // skipped then.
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

    private class TagProcess {
         ArrayList<String> mTagList = new ArrayList<String>();

         public void init() {
             mTagList.clear();
         }

         /**
          * Tags left open persist across calls until init() is called, so captions fed in order
          * accumulate their unclosed formatting. Null or empty input leaves the list unchanged.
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
             // On '>', a closing tag removes the most recent open tag whose upper-cased text
             // starts with the closing tag's text; an opening tag is stored with its '<' and '>'
             // so the open tags can be replayed in order.
             boolean closeTag = false;
             StringBuilder builder = new StringBuilder();


             int len = source.length();
             for(int i = 0; i < len; i++) {
                char c = source.charAt(i);

                 // Each '<' restarts the tag buffer, so a stray '<' inside a tag discards what was
                 // collected before it.
                 if(c == TAG_START.charAt(0)) {
                     inTag = asChar = true;
                     builder.setLength(0);
                     builder.append(c);
                     closeTag = false;
                 }
                 else if(c == TAG_END.charAt(0)) {
                     inTag = false;
                     asChar = false;
                     // The closing buffer holds "<" plus the name without '/', for example "<B"
                     // for "</b>", and it matches a stored "<b>" or "<b class=x>"
                     // case-insensitively. Only the newest match is removed; an unmatched close
                     // removes nothing.
                     if(closeTag) {
                         String tag = builder.toString().toUpperCase();
                             int size = mTagList.size();
                             for(int j = size -1 ; j >= 0; j--) {
                                 String tagIter = mTagList.get(j).toUpperCase();

                                 if(tagIter.startsWith(tag)) {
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
                     // A '/' marks a closing tag only when it comes right after '<'. A '/' later
                     // in a tag, as in "<br/>", is dropped, and the tag is stored as an open tag
                     // "<br>".
                     if(asChar && inTag) closeTag = true;
                     asChar = false;
                 }
                 else {
                     // Text outside tags is ignored; only tag text is tracked.
                     if(inTag) builder.append(c);
                 }
             }
         }
         /**
          * Joins the still-open tags oldest first, for example "<b><font color=red>".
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

    private int mLastCaptionIndex = -1;

}
