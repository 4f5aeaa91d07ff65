/*
 * Static helpers shared across the app's screens: reading and writing default shared preferences,
 * formatting durations and elapsed times, building YouTube Data API request objects, caching the
 * category list in preferences, and driving a list footer that shows either loading or a retry
 * state. The three request builders share one HTTP transport and JSON factory and return null when
 * building fails, which getCategories checks before executing. Category ids and names are saved as
 * one comma-joined id list plus one entry per id, and the load and remove methods read that same
 * layout back. Duration formatting reuses one static builder, formatter and argument array on each
 * call.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bolero.movieviewtv.MySuggestionProvider;
import com.bolero.movieviewtv.R;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.zaldeno.movieview.YoutubeView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Option menu item ids.
     */
    public static final int MENU_HOME = Menu.FIRST;
    public static final int MENU_BROWSE = Menu.FIRST+1;
    public static final int MENU_SEARCH = Menu.FIRST+2;
    public static final int MENU_MYCHANNEL = Menu.FIRST+3;
    public static final int MENU_POLICYSETTING = Menu.FIRST+4;
    public static final int MENU_SETTING = Menu.FIRST+5;
    public static final int MENU_SERVER_LIST = Menu.FIRST+6;
    /**
     * Ids run consecutively from Menu.FIRST to Menu.FIRST+7, so a new item needs the next offset,
     * Menu.FIRST+8, to stay distinct from these.
     */
    public static final int MENU_UPLOAD =  Menu.FIRST+7;

    public static final int MAX_PRIORITY = 5;
    /**
     * Starts at -1 before any tab index is stored; package-private, so other classes in this
     * package can read and assign it directly.
     */
    static int sActiveTabIndex = -1;
    /**
     * Assigned by checkLoginStatus from whether a YouTube user name is stored in preferences.
     */
    static boolean bLogin = false;

    public static final String KEY_EDIT_CATEGORY  = "category";
    public static final int MAX_RETRY_COUNT = 3;
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Callback type kept by setOnUpdateStatusCb in a single static slot.
     */
    static interface OnUpdateStatusCb {
        void onUpdateStatus();
    }

    /**
     * Fills five shared arguments for a duration format chosen at the one-hour mark and formats
     * them into the reused builder. For secs = 3725 the arguments are 1 hour, 62 total minutes, 2
     * minutes past the hour, 3725 seconds and 5 seconds past the minute, and the long format is
     * picked because 3725 is at least 3600.
     */
    public static String makeTimeString(Context context, long secs) {

        String durationformat = context.getString(
                                    secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        // sFormatter appends into this builder, so clearing it first keeps the previous call's
        // text from being prefixed to this result.
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        // Index 1 holds total minutes and index 2 the minutes within the hour, so a format string
        // takes whichever it needs by argument position.
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Reads the app's default shared preferences and returns def when nothing is stored under
     * name.
     */
    static int getIntPref(Context context, String name, int def) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(name, def);
    }

    /**
     * commit writes synchronously and returns only after the value is stored; the other setters
     * and removePref below do the same.
     */
    static void setIntPref(Context context, String name, int value) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        ed.commit();
    }

    static String getStringPref(Context context, String name, String def) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(name, def);
    }

    /**
     * Despite its name, def is the value written under name, not a fallback.
     */
    static void setStringPref(Context context, String name, String def) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name, def);
        ed.commit();
    }

    static void removePref(Context context, String name) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(name);
        ed.commit();
    }

    /**
     * Turning on sets indeterminate mode before making the progress visible; turning off only
     * hides it and leaves the mode as it was.
     */
    public static void setSpinnerState(Activity activity, boolean spinnerOn) {
        if (spinnerOn) {
            activity.getWindow().setFeatureInt(
                    Window.FEATURE_INDETERMINATE_PROGRESS,
                    Window.PROGRESS_INDETERMINATE_ON);
            activity.getWindow().setFeatureInt(
                    Window.FEATURE_INDETERMINATE_PROGRESS,
                    Window.PROGRESS_VISIBILITY_ON);
        } else {
            activity.getWindow().setFeatureInt(
                    Window.FEATURE_INDETERMINATE_PROGRESS,
                    Window.PROGRESS_VISIBILITY_OFF);
        }
    }

    /**
     * Derives the login flag only from whether a YouTube user name is stored; no credential is
     * checked here.
     */
    public static void checkLoginStatus(Context context) {
        String userName = getStringPref(context,
            YouTubeConstants.KEY_YOUTUBE_USER_NAME, null);
        if (userName == null) {
            bLogin = false;
        } else {
            bLogin = true;
        }
    }

    /**
     * Shows a non-cancelable authentication error with a single OK button; its listener does
     * nothing, so pressing it just dismisses the dialog.
     */
    public static void showErrorDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.error_title)
            .setMessage(R.string.msg_error_authentication)
            .setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builder.show();

    }

    /**
     * Reads the stream to its end in 1 KB chunks. Returns null for a null stream, and for a read
     * failure, which is printed, so a partial result is never taken for a complete one. The
     * stream is not closed here.
     */
    public static byte[] readFromStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        final int bufferSize = 1024;
        final byte buffer[] = new byte[bufferSize];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(2 * bufferSize);
        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Opens a video either in the app's own YoutubeView activity or through any ACTION_VIEW
     * handler for the vnd.youtube uri, and both intents also carry the id in the VIDEO_ID extra.
     * When no activity can take the intent, a short toast is shown instead of the exception
     * propagating.
     */
    public static void launchPlayYouTubeActivity(Context context, String videoId,
        boolean useYoutubeView) {
        try {
            // Put the video id into a data uri so we can read it from the activity
            final Uri youtubeData = Uri.parse("vnd.youtube:" + videoId);
            Intent youtubeIntent;
            if (useYoutubeView) {
                youtubeIntent = new Intent(context, YoutubeView.class);
                youtubeIntent.setData(youtubeData);
            } else {
                youtubeIntent = new Intent(Intent.ACTION_VIEW, youtubeData);
            }
            youtubeIntent.putExtra("VIDEO_ID", videoId);
            context.startActivity(youtubeIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.msg_error_noyoutubeplayer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by every makeTimeString call, which overwrites all five slots and resets the builder
     * each time, so nothing carries over between calls.
     */
    private static final Object[] sTimeArgs = new Object[5];
    private static StringBuilder sFormatBuilder = new StringBuilder();
    /**
     * The locale is fixed when the class loads, so a later change of the default locale does not
     * change how makeTimeString formats numbers.
     */
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());

    /**
     * Holds at most one callback; setOnUpdateStatusCb replaces any earlier one, and passing null
     * clears it.
     */
    private static OnUpdateStatusCb mStatusCb = null;

    /**
     * Turns the age of update into a relative string by picking the first unit whose threshold the
     * age is under: seconds below a minute, minutes below an hour, hours below a day, days below a
     * week, weeks below 30 days, 30-day months below 365 days, and 365-day years beyond that. A
     * null update yields an empty string.
     */
    public static String getBeforeTimeString(Context context,
        DateTime update) {
        if (update == null)
            return "";
        String timeString;
        Date t1 = new Date();
        Date t2 = new Date(update.getValue());
        // Integer division truncates, so 90000 seconds lands in the day branch as 1 day and
        // 2591999 seconds in the week branch as 4 weeks. A time in the future gives a negative
        // count, which takes the seconds branch.
        long seconds = (t1.getTime() - t2.getTime()) / 1000;
        if (seconds < 60) {
            timeString = String.format(
                context.getString(R.string.secondago), seconds);
        } else if (seconds < 3600) {
            long mi = seconds / 60;
            timeString = String.format(context
                .getString(R.string.minuteago), mi);
        } else if (seconds < 86400) {
            long h = seconds / 3600;
            timeString = String.format(context
                .getString(R.string.hourago), h);
        } else if (seconds < 604800) {
            long d = seconds / 86400;
            timeString = String.format(context.getString(R.string.dayago), d);
        } else if (seconds < 2592000) {
            long d = seconds / (86400 * 7);
            timeString = String.format(context.getString(R.string.weekago), d);
        } else if (seconds < 31536000) {
            long d = seconds / (86400 * 30);
            timeString = String.format(context.getString(R.string.monthago), d);
        } else {
            long d = seconds / (86400 * 365);
            timeString = String.format(context.getString(R.string.yearago), d);
        }
        return timeString;
    }

    /**
     * True for a time less than seven days (604800 seconds) before now; null is never new, and a
     * future time counts as new because its age is negative.
     */
    public static boolean isNew(DateTime update) {
        if (update == null)
            return false;

        Date t1 = new Date();
        Date t2 = new Date(update.getValue());
        long seconds = (t1.getTime() - t2.getTime()) / 1000;

        return seconds < 7 * 86400;
    }

    /**
     * Scales dip by the display density through TypedValue; for example, 10 dip becomes 15 pixels
     * at density 1.5.
     */
    public static float convertDipToPixel(final Context context, float dip) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, metrics);
        return fpixels;
    }

    public static void setOnUpdateStatusCb(final OnUpdateStatusCb cb) {
        mStatusCb = cb;
    }

    /**
     * All three request builders below use this one transport and JSON factory, so building a
     * request never creates a new transport.
     */
    public static final HttpTransport HTTP_TRANSPORT =
        new NetHttpTransport();
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Builds an unexecuted search request for the id and snippet parts, keyed with
     * YouTubeConstants.apiKey and limited to videos. Any failure while building is printed and
     * null is returned, so callers must check for null before setting query terms or executing.
     */
    public static YouTube.Search.List getYouTubeSearch() throws IOException {
        YouTube.Search.List search = null;
        try {
            final YouTube youtube = new YouTube.Builder(HTTP_TRANSPORT,
                JSON_FACTORY, new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                    }
                }).setApplicationName("SoulMoviePro").build();

            /*
             * The YouTube object is used to make all API requests. The last
             * argument is required, but since we don't need anything
             * initialized when the HttpRequest is initialized, we override the
             * interface and provide a no-op function.
             */

            search = youtube.search().list("id,snippet");
            // The key is attached to each request here because the request initializer adds
            // nothing.
            search.setKey(YouTubeConstants.apiKey);
            search.setType("video");
            /*
             * We are only searching for videos (not playlists or channels). If
             * we were searching for more, we would add them as a string like
             * this: "video,playlist,channel".
             */
        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                               + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return search;
    }

    /**
     * Builds an unexecuted videos list request for the id and snippet parts with the API key set;
     * as with search, a failure while building is printed and null is returned.
     */
    public static YouTube.Videos.List getYouTubeVideos() throws IOException {
        YouTube.Videos.List videoList = null;
        try {
            final YouTube youtube = new YouTube.Builder(HTTP_TRANSPORT,
                JSON_FACTORY, new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                    }
                }).setApplicationName("SoulMoviePro").build();

            /*
             * The YouTube object is used to make all API requests. The last
             * argument is required, but since we don't need anything
             * initialized when the HttpRequest is initialized, we override the
             * interface and provide a no-op function.
             */

            videoList = youtube.videos().list("id,snippet");
            videoList.setKey(YouTubeConstants.apiKey);
        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                               + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return videoList;
    }

    /**
     * Builds a category request localized by the locale's language for hl and its country for
     * regionCode; for Locale.US these are en and US. Returns null after printing any failure while
     * building.
     */
    public static YouTube.VideoCategories.List getYouTubeVideoCateories(
        Locale language) throws IOException {
        YouTube.VideoCategories.List videoCategories = null;
        try {
            final YouTube youtube = new YouTube.Builder(HTTP_TRANSPORT,
                JSON_FACTORY, new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                    }
                }).setApplicationName("SoulMoviePro").build();

            videoCategories = youtube.videoCategories().list("id,snippet");
            /*
             * The YouTube object is used to make all API requests. The last
             * argument is required, but since we don't need anything
             * initialized when the HttpRequest is initialized, we override the
             * interface and provide a no-op function.
             */

            videoCategories.setKey(YouTubeConstants.apiKey);
            videoCategories.setHl(language.getLanguage());
            videoCategories.setRegionCode(language.getCountry());
        } catch (GoogleJsonResponseException e) {
            System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
                               + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return videoCategories;
    }

    /**
     * Executes the category request on the calling thread and maps each category id to its snippet
     * title; a duplicate id overwrites the earlier entry. A null builder or an IOException from
     * execute leaves the map empty, so an empty result does not separate failure from having no
     * categories.
     */
    public static HashMap<String, String> getCategories(Locale language) {
        HashMap<String, String> out = new HashMap<String, String>();
        try {
            YouTube.VideoCategories.List categories = Utils.getYouTubeVideoCateories(language);
            if (categories != null) {
                VideoCategoryListResponse response = categories.execute();
                List<VideoCategory> resultList = response.getItems();
                for (int i = 0; i < resultList.size(); i++) {
                    VideoCategory category = resultList.get(i);
                    out.put(category.getId(), category.getSnippet().getTitle());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Reads back what saveYouTubeCategories wrote by splitting the id list on commas and looking
     * up each name under the Youtube_ prefix. It returns null when no list was ever saved rather
     * than an empty map, so callers can tell whether to fetch; an id whose name entry is missing
     * maps to null.
     */
    public static HashMap<String, String> loadYouTubeCategories(Context context) {
        HashMap<String, String> map = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String categories
                = preferences.getString("key_youtube_categories", null);
            if (categories != null) {
                map = new HashMap<String, String>();
                // Ids must therefore not contain a comma, or one saved id would be read back as
                // several.
                String[] ids = Pattern.compile(",").split(categories);
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != null) {
                        String name = preferences.getString("Youtube_" + ids[i], null);
                        map.put(ids[i], name);
                    }
                }
            }
        }
        return map;
    }
    /**
     * Removes every per-id name entry and then the id list itself in one commit. Without a saved
     * list nothing is removed, because the ids to delete come only from that list.
     */
    public static void removeYouTubeCategories(Context context) {
        if (context == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String categories
                = preferences.getString("key_youtube_categories", null);
            if (categories != null) {
                SharedPreferences.Editor editor = preferences.edit();
                String[] ids = Pattern.compile(",").split(categories);
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] != null) {
                            editor.remove("Youtube_" + ids[i]);
                        }
                    }
                }
                editor.remove("key_youtube_categories");
                editor.commit();
            }
        }
    }

    /**
     * Writes each name under Youtube_ plus its id, then joins the ids with commas under
     * key_youtube_categories, all in one commit. For ids 1 and 10 the list becomes 1,10, in the
     * map's iteration order. Name entries saved earlier under ids absent from this map are left in
     * place.
     */
    public static void saveYouTubeCategories(Context context, HashMap<String, String> categories) {
        if (context == null || categories == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String cats = "";
        Set<String> keys = categories.keySet();
        if (keys != null) {
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String id = it.next();
                String name = categories.get(id);
                editor.putString("Youtube_" + id, name);
                cats = cats + id + ",";
            }
            // Drops the trailing comma the loop leaves after the last id.
            cats = cats.length() > 0 ? cats.substring(0, cats.length() - 1) : cats;
            editor.putString("key_youtube_categories", cats);
            editor.commit();
        }
    }

    /**
     * Inflates the status layout, starts it in loading mode and appends it as the list's footer;
     * the returned view is what callers later pass to setStatusViewMode.
     */
    public static View addStatusView(Context context, ListView list) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
        View footer = li.inflate(R.layout.status, null);
        setStatusViewMode(footer, 0);
        list.addFooterView(footer);
        return footer;
    }

    /**
     * Mode 0 shows the loading text and progress bar; any other value shows the network error
     * text, error icon and retry button instead. Each branch sets all four views, so switching
     * back and forth leaves no stale visibility.
     */
    public static void setStatusViewMode(View footer, int mode) {
        if (mode == 0) {
            ((TextView)footer.findViewById(R.id.msg_text)).setText(R.string.loading);
            ((ImageView)footer.findViewById(R.id.error_icon)).setVisibility(View.GONE);
            ((ProgressBar)footer.findViewById(R.id.progressbar)).setVisibility(View.VISIBLE);
            ((Button)footer.findViewById(R.id.btn_retry)).setVisibility(View.GONE);
        } else {
            ((TextView)footer.findViewById(R.id.msg_text)).setText(R.string.msg_error_network);
            ((ImageView)footer.findViewById(R.id.error_icon)).setVisibility(View.VISIBLE);
            ((ProgressBar)footer.findViewById(R.id.progressbar)).setVisibility(View.GONE);
            ((Button)footer.findViewById(R.id.btn_retry)).setVisibility(View.VISIBLE);
        }

    }

     /**
      * Caches the reflected setStereoView method; a non-null value means an earlier lookup
      * succeeded.
      */
     private static Method mSetStereoView = null;
    /**
     * Reports whether this device's VideoView has a setStereoView(boolean) method. A success is
     * cached, but a failed lookup is retried on every call because nothing records the failure.
     */
    public static boolean is3DDevice() {
        if (mSetStereoView != null) return true;
        try {
            mSetStereoView = VideoView.class.getMethod("setStereoView", boolean.class);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Calls the cached method only after is3DDevice has found it, which also fills mSetStereoView;
     * any exception from the call is swallowed.
     */
    public static void setStereoView(final VideoView videoView, boolean isStereoView) {
        if (!is3DDevice()) return;
        try {
            mSetStereoView.invoke(videoView, new Boolean(isStereoView));
        } catch (Exception e) {
        }
    }

    /**
     * Clears the recent-search suggestions stored under the provider's authority and mode, which
     * must match the values the provider itself uses.
     */
    public static void removeSearchHistory(Context context) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
            MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
        suggestions.clearHistory();
    }

    /**
     * True while Wi-Fi is connected or connecting; a null context, a missing connectivity service
     * or absent Wi-Fi info each give false.
     */
    public static boolean isWIFIConnected(Context context) {
        if (context != null) {
            ConnectivityManager cmgr = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            if (cmgr != null) {
                NetworkInfo info = cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null) {
                    return info.isConnectedOrConnecting();
                }
            }
        }
        return false;
    }

}
