package com.zaldeno.movielist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen's two pages: the local videos (0) and YouTube (1). MainActivity's menus reach
 * the pages through it.
 */
public class MyAdapter extends FragmentPagerAdapter {

	/**
	 * These fresh pages are used only when the fragment manager restored none. The constructor
	 * swaps in restored ones.
	 */
	private LocalPage mLocal = new LocalPage();
	private YouTubePage mYouTube = new YouTubePage();

	/**
	 * After the activity is recreated the pager shows the pages the fragment manager restored,
	 * so those are the ones the menus reach.
	 */
	public MyAdapter(FragmentManager fm) {
		super(fm);
		// FragmentPagerAdapter reuses a fragment it finds already added rather than calling
		// getItem again. Without this loop, the menus would act on new pages that are never shown.
		for (Fragment page : fm.getFragments()) {
			if (page instanceof LocalPage)
				mLocal = (LocalPage) page;
			else if (page instanceof YouTubePage)
				mYouTube = (YouTubePage) page;
		}
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 gives the YouTube page. getCount keeps positions to 0 and 1.
		return position == 0 ? mLocal : mYouTube;
	}

	public void setPickIntent(boolean pick) {
		mLocal.setPickIntent(pick);
	}

	/**
	 * Sort order, the last file and the media scan all belong to the local page, whatever page
	 * number is passed.
	 */
	public int getSortOrder(int page) {
		return mLocal.getSortOrder();
	}

	public void setSortOrder(int page, int which) {
		mLocal.setSortOrder(which);
	}

	public String getLastPlayFileFullPath(int page) {
		return mLocal.getLastPlayFileFullPath();
	}

	public void playLastFile(int page) {
		mLocal.playLastFile();
	}

	/** The next or previous file comes from the local page, whichever page is shown. */
	public void nextPlay(int page, int mode, boolean backword) {
		mLocal.nextPlay(mode, backword);
	}

	public void mediaScan(int page) {
		mLocal.mediaScan();
	}

	public void setStandardFeeds(boolean standard, String feed) {
		mYouTube.setStandardFeeds(standard, feed);
	}

	public void setSearchKeyword(String query) {
		mYouTube.setSearchKeyword(query);
	}

	public String getQuery() {
		return mYouTube.getQuery();
	}

	public String getVideoID() {
		return mYouTube.getVideoID();
	}

	public String getAuthor() {
		return mYouTube.getAuthor();
	}

	public String getCurrentStandardFeed() {
		return mYouTube.getCurrentStandardFeed();
	}

	public boolean isStandard() {
		return mYouTube.isStandard();
	}
}
