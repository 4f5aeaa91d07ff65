/*
 * Shows YouTube videos page by page in a list, asking the YouTube Data API on a background thread.
 * Setting mQuery, mVideoID or mAuthor picks a search (a text query, related videos or a channel);
 * with all three null it asks for the most popular chart, filtered by category when not standard.
 * reload clears the rows and bumps a generation number before load fetches the first page. load
 * copies the state, fetches off the main thread and posts the rows back through a main-thread
 * handler, which drops them if a reload happened meanwhile. Scrolling to the end loads the next
 * page with the token the last response gave.
 */
package com.zaldeno.movielist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bolero.movieviewtv.R;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Page 1: YouTube's videos from the Data API: the most popular chart or a category's, a search,
 * a video's related videos or a channel's, more on reaching the end. A tap plays the video.
 */
public class YouTubePage extends Fragment {

	/** One row: a video with its title, channel and publish time. */
	static class Row {
		/**
		 * The video id that playing or listing related videos needs, with channelId for the
		 * channel's list.
		 */
		String id;
		String title;
		String channel;
		String channelId;
		DateTime published;
	}

	/**
	 * The adapter's backing list, so adding rows and calling notifyDataSetChanged updates what the
	 * list shows.
	 */
	private final ArrayList<Row> mRows = new ArrayList<Row>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ListView mList;
	private RowAdapter mAdapter;
	private View mFooter;
	/**
	 * When true only the chart is asked for; when false mFeed is also sent as a category id.
	 */
	private boolean mStandard = true;
	private String mFeed = YouTubeConstants.StandardFeedIdentifier.MOST_POPULAR;
	private String mQuery;
	private String mVideoID;
	private String mAuthor;
	/**
	 * The page token from the last response; null means no further page, which keeps the scroll
	 * listener from loading.
	 */
	private String mNextPage;
	/**
	 * Set while a fetch runs so scrolling does not start a second one for the same page.
	 */
	private boolean mLoading;
	/**
	 * Bumped by each reload; a fetch remembers the value it started with, and its result is
	 * dropped if the value has changed.
	 */
	private int mGeneration;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		// The footer shows status mode 0 while loading and mode 1 after a failure; retry calls
		// load with mNextPage unchanged, so it fetches the same page again.
		mFooter = Utils.addStatusView(getActivity(), mList);
		mFooter.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		mAdapter = new RowAdapter(getActivity());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past mRows.size() belong to no row and are ignored.
				if (position < mRows.size())
					Utils.launchPlayYouTubeActivity(getActivity(), mRows.get(position).id, true);
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= mRows.size())
					return false;
				final Row row = mRows.get(position);
				new AlertDialog.Builder(getActivity()).setTitle(row.title)
						.setItems(R.array.youtube_row_items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 lists videos related to this one and any other item lists
								// the channel's videos; either way show clears the text query.
								if (which == 0)
									show(null, row.id, null);
								else
									show(null, null, row.channelId);
							}
						}).show();
				return true;
			}
		});
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Loads when the last visible item reaches the end: first 15 with 10 visible of 25
				// gives 25 >= 25, while first 0 gives 10 < 25 and no load.
				if (first + visible >= total && mNextPage != null && !mLoading)
					load();
			}
		});
		// Before this point mList is null, so an earlier reload from a setter only reset state;
		// this one starts the first fetch.
		reload();
		// The application context is handed over because the thread may outlive the activity.
		loadCategories(getActivity().getApplicationContext());
		return mList;
	}

	/** Fetches the category names in the background, stores them and announces them. */
	private void loadCategories(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> categories = Utils.getCategories(Locale.getDefault());
				if (!categories.isEmpty()) {
					Utils.saveYouTubeCategories(context, categories);
					// Sent only when some categories came back, and only to this app's package.
					context.sendBroadcast(new Intent("com.zaldeno.movieview.youtubecomplete").setPackage(context.getPackageName()));
				}
			}
		}).start();
	}

	/**
	 * Any non-null argument puts load into search mode; passing all null returns it to the chart.
	 */
	private void show(String query, String videoID, String author) {
		mQuery = query;
		mVideoID = videoID;
		mAuthor = author;
		reload();
	}

	/**
	 * Clears the search fields so that load asks for the chart with this feed.
	 */
	void setStandardFeeds(boolean standard, String feed) {
		mStandard = standard;
		mFeed = feed;
		show(null, null, null);
	}

	void setSearchKeyword(String query) {
		show(query, null, null);
	}

	String getQuery() {
		return mQuery;
	}

	String getVideoID() {
		return mVideoID;
	}

	String getAuthor() {
		return mAuthor;
	}

	String getCurrentStandardFeed() {
		return mFeed;
	}

	boolean isStandard() {
		return mStandard;
	}

	private void reload() {
		mRows.clear();
		mNextPage = null;
		// Invalidates any fetch still running, and clearing mLoading lets the new load start at
		// once.
		mGeneration++;
		mLoading = false;
		// Without a view there is nothing to fill; onCreateView calls reload again once the list
		// exists.
		if (mList != null) {
			mAdapter.notifyDataSetChanged();
			load();
		}
	}

	/** Fetches the next page of the current list in the background. */
	private void load() {
		mLoading = true;
		mFooter.setVisibility(View.VISIBLE);
		Utils.setStatusViewMode(mFooter, 0);
		// The state is copied on the main thread so the background thread reads one consistent
		// request even if the fields change meanwhile.
		final int generation = mGeneration;
		final String query = mQuery, videoID = mVideoID, author = mAuthor, feed = mFeed, page = mNextPage;
		final boolean standard = mStandard;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Row> rows = new ArrayList<Row>();
				String next = null;
				boolean failed = false;
				try {
					// Search mode when any of the three is set; the chart branch ignores the
					// query, video and channel fields.
					if (query != null || videoID != null || author != null) {
						YouTube.Search.List search = Utils.getYouTubeSearch();
						search.setQ(query);
						search.setRelatedToVideoId(videoID);
						search.setChannelId(author);
						search.setMaxResults(YouTubeConstants.MAX_VIDEOS_TO_SHOW);
						// page is null for the first page and holds the previous response's token
						// after that.
						search.setPageToken(page);
						SearchListResponse response = search.execute();
						for (SearchResult result : response.getItems()) {
							Row row = new Row();
							row.id = result.getId().getVideoId();
							row.title = result.getSnippet().getTitle();
							row.channel = result.getSnippet().getChannelTitle();
							row.channelId = result.getSnippet().getChannelId();
							row.published = result.getSnippet().getPublishedAt();
							rows.add(row);
						}
						next = response.getNextPageToken();
					} else {
						YouTube.Videos.List videos = Utils.getYouTubeVideos();
						// The chart is always the most popular one; a category id narrows it when
						// standard is false.
						videos.setChart(YouTubeConstants.StandardFeedIdentifier.MOST_POPULAR);
						if (!standard)
							videos.setVideoCategoryId(feed);
						videos.setMaxResults(YouTubeConstants.MAX_VIDEOS_TO_SHOW);
						videos.setPageToken(page);
						VideoListResponse response = videos.execute();
						for (Video video : response.getItems()) {
							Row row = new Row();
							row.id = video.getId();
							row.title = video.getSnippet().getTitle();
							row.channel = video.getSnippet().getChannelTitle();
							row.channelId = video.getSnippet().getChannelId();
							row.published = video.getSnippet().getPublishedAt();
							rows.add(row);
						}
						next = response.getNextPageToken();
					}
				} catch (Exception e) {
					// Any exception, whether network or parsing, marks the whole page failed, and
					// the rows gathered so far are thrown away.
					failed = true;
				}
				final String nextPage = next;
				final boolean error = failed;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result of a fetch started before the latest reload, so old
						// pages never mix into a new list.
						if (generation != mGeneration || mList == null)
							return;
						mLoading = false;
						// On failure mRows and mNextPage are left unchanged, so a retry asks for
						// the same page.
						if (error) {
							Utils.setStatusViewMode(mFooter, 1);
							return;
						}
						mRows.addAll(rows);
						mNextPage = nextPage;
						// The footer is hidden once there is no further page and stays visible for
						// the next load otherwise.
						mFooter.setVisibility(nextPage == null ? View.GONE : View.VISIBLE);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private class RowAdapter extends ArrayAdapter<Row> {
		RowAdapter(Context context) {
			// Hands mRows to ArrayAdapter as its list, which makes the adapter and the page share
			// the same rows.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, mRows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Row row = getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(row.title);
			// The second line joins the channel, the time since publishing and, for recent videos,
			// the new mark, with two spaces between each.
			List<String> line = new ArrayList<String>();
			line.add(row.channel);
			line.add(Utils.getBeforeTimeString(getContext(), row.published));
			if (Utils.isNew(row.published))
				line.add(getString(R.string.new_mark));
			((TextView) view.findViewById(android.R.id.text2)).setText(android.text.TextUtils.join("  ", line));
			return view;
		}
	}
}
