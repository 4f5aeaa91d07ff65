/*
 * The app's main screen: a two-page ViewPager whose pages are supplied by MyAdapter, a header with
 * page buttons, and a vertical quick-action menu. onCreate registers a playback-complete receiver
 * and, on Android M and later, waits for write-storage permission before initLayout builds the
 * buttons, pager, adapter and ad manager. Because of that deferral, mPager, mAdapter and
 * mAdManager stay null until the layout exists, which is why most helpers check for null first.
 * Search intents, playback-complete broadcasts, sort and feed dialogs and menu items all act on
 * the adapter for the current page. A category broadcast reloads the category map that popupMenu
 * shows.
 */
package com.zaldeno.movielist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bolero.movieviewtv.MySuggestionProvider;
import com.bolero.movieviewtv.R;
import com.bolero.ui.ActionItem;
import com.bolero.ui.Analytics;
import com.bolero.ui.QuickActionVertical;
import com.zaldeno.movieview.EditPreferences;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.OpenURL;
import com.zaldeno.movieview.WordBook;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

	/**
	 * Sent as the analytics screen name in onStart and as the "call_from" extra when settings are
	 * opened.
	 */
	public static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Request code sent with the storage permission request and checked again in
	 * onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

	/**
	 * Created only at the end of initLayout, so it stays null if the permission is never granted;
	 * each lifecycle call checks for that.
	 */
	private AdManager mAdManager = null;
	ViewPager       mPager;
    MyAdapter       mAdapter;
    /**
     * Maps category keys to display labels. It is reloaded in onResume and on the category
     * broadcast, and popupMenu reads it.
     */
    HashMap<String, String>  mTubeCategoies;
      
	/**
	 * One button per adapter page, indexed by page number. updatePage disables the button of the
	 * page being shown.
	 */
	private ImageButton[]	mPageButton;
	private ImageButton	    mSearchButton;
	private View            mDividerSearch;
	private ImageButton	    mHomeButton;
	private ImageButton     mMenuButton;
	
	/**
	 * Message code that mHandler treats as a request to dismiss the quick-action menu.
	 */
	private static final int QICKACTIONBAR_CLOSE = 11;


	/**
	 * Builds the whole UI. It runs only from onCreate once the permission is already held, or from
	 * onRequestPermissionsResult after a grant.
	 */
	private void initLayout() {
		setContentView(R.layout.mainactivity);

		mAdapter = new MyAdapter(getSupportFragmentManager());
		// updatePage calls setEnabled on every slot, so each slot up to the adapter's count needs
		// a button; only slots 0 and 1 are filled here.
		mPageButton = new ImageButton[mAdapter.getCount()];
		
		mPageButton[0] = (ImageButton) findViewById(R.id.btn_local);
		mPageButton[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePage(0);
			}
		});
		mPageButton[1] = (ImageButton) findViewById(R.id.btn_youtube);
		mPageButton[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePage(1);
			}
		});
		mHomeButton = (ImageButton) findViewById(R.id.btn_home);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu(v);
			}
		});

        mSearchButton = (ImageButton) findViewById(R.id.btn_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested ();
			}
		});

        mDividerSearch = findViewById(R.id.divider_search);

        mMenuButton = (ImageButton) findViewById(R.id.btn_menu);
        // The layout may omit the menu button; the quick-action menu can then still be opened with
        // the menu key.
        if(mMenuButton != null) {
          mMenuButton.setOnClickListener(mMenuListener);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(mPageChangeListener);
        // Setting the listener does not report the starting page, so the button states for that
        // page are applied here directly.
        updatePage(mPager.getCurrentItem());
        mAdapter.setPickIntent(isPickIntent());
        // Handles a search intent that started the activity, once the pages exist; a later one
        // comes through onNewIntent.
        handleIntent(getIntent());
        mAdManager = new AdManager();
        // The ad manager is initialised with the device's language code taken from the current
        // locale, for example "en".
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        Locale locale = config.locale;
        String lang = locale.getLanguage();
        mAdManager.init(this, lang);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter;
		filter = new IntentFilter();
		filter.addAction(MovieView.PLAYBACK_COMPLETE);
		registerReceiver(mEOSListener, filter);

		// Before M, permissions are granted at install, so the layout is built at once; from M on,
		// a missing grant defers the layout until the result arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}else{
				initLayout();
			}
		}else{
			initLayout();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A cancelled request can return empty arrays, hence the length checks. Any outcome other
		// than a grant shows a toast naming the permission and closes the activity.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
				&& grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initLayout();
		}else{
			if (permissions.length > 0){
				Toast.makeText(this, String.format(getString(R.string.permission_requre), permissions[0]),Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
	

	private View.OnClickListener mMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			optionMenu();
		}
	};


	
	@Override
	protected void onNewIntent(Intent intent) {
		// Stored so that later getIntent calls, such as isPickIntent, see the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}	

	private boolean isPickIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();

		// ACTION_PICK and ACTION_GET_CONTENT both put the pages into pick mode.
		return Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action);
	}


	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// The authority and mode must match the suggestion provider declared for the app, or
			// saved queries will not show up as suggestions.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
			// Saving the query before searching lets it appear in the search box's recent
			// suggestions.
			suggestions.saveRecentQuery(query, null);
			doSearch(query);
			// The results are shown on the YouTube page.
			changePage(1);
		}
	}
	@Override
	protected void onDestroy() {
		// The receiver is registered in onCreate whether or not the permission is granted, so it
		// is unregistered here in every case.
		unregisterReceiver(mEOSListener);
		if(mAdManager != null)
			mAdManager.doDestory();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is only active while the
		// activity is in the foreground.
		unregisterReceiver(mCategoiesUpdateListener);
		if(mAdManager != null)
			mAdManager.endAdSolution();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mAdManager != null)
			mAdManager.startAdSolution();
		// Reloading here catches any category update broadcast while the activity was paused and
		// the receiver was unregistered.
		updateYouTubeCategories();
		IntentFilter filter;
		filter = new IntentFilter();
		filter.addAction("com.zaldeno.movieview.youtubecomplete");
		registerReceiver(mCategoiesUpdateListener, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getInstance(MainActivity.this).sendScreenView(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public boolean onSearchRequested () {
		return super.onSearchRequested();
	}
	/**
	 * Enables every page button, then disables the one for the shown page so it cannot be tapped
	 * again. The search button, home button and divider appear only on page 1. Example: index 1
	 * disables btn_youtube and shows search; index 0 disables btn_local and hides those three
	 * views.
	 */
	protected void updatePage(int index) {
		for(int i = 0; i < mPageButton.length; i++) {
			mPageButton[i].setEnabled(true);
		}
		// Guards against an index beyond the button array.
		if(index < mPageButton.length)
			mPageButton[index].setEnabled(false);

		if(index == 1) {
			mSearchButton.setVisibility(View.VISIBLE);
			mHomeButton.setVisibility(View.VISIBLE);
            mDividerSearch.setVisibility(View.VISIBLE);
		} else {
			mSearchButton.setVisibility(View.GONE);
			mHomeButton.setVisibility(View.GONE);
            mDividerSearch.setVisibility(View.GONE);
		}
	}
	protected void changePage(int index) {
		if (mPager != null) {
            mPager.setCurrentItem(index);
        }
	}
	/**
	 * Returns -1 when the pager has not been built yet.
	 */
	protected int getCurrentPage() {
        int page = -1;
        if (mPager != null) {
            page = mPager.getCurrentItem();
        }
		return page;
	}

    protected void doSearch(String query) {
		if (mAdapter != null) {
            // TextUtils.equals also treats two nulls as equal, so repeating the current query
            // leaves the adapter untouched.
            if(!TextUtils.equals(mAdapter.getQuery(), query)) {
                mAdapter.setSearchKeyword(query);
            }
		}
    }


    /**
     * Opens a single-choice dialog preselected with the current page's sort order and passes a new
     * order to the adapter only when it differs.
     */
    private void dialogOrder() {
        final int page = getCurrentPage();
        final int sOrder = mAdapter.getSortOrder(page);
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(R.drawable.ic_dialog_menu_generic)
                .setTitle(R.string.sortorder)
                .setSingleChoiceItems(R.array.sortorder_movie_items, sOrder,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(sOrder != which)
                                    mAdapter.setSortOrder(page, which);
                                dialog.dismiss();
                            }
                        }).show();
    }


    protected void setStandardFeeds(String feed) {
        if (mAdapter != null) {
            mAdapter.setStandardFeeds(true, feed);
        }
    }

    protected void setCategoryFeeds(String category) {
        if (mAdapter != null) {
            mAdapter.setStandardFeeds(false, category);
        }
    }

    /**
     * Builds a single-choice list whose entry 0 is the most-popular standard feed, followed by
     * each category in HashMap iteration order. The preselection is 0 when the adapter shows a
     * standard feed; otherwise it is the entry whose key matches the current feed, ignoring case,
     * or -1 for none. Example: with categories {"10":"Music","17":"Sports"} and current feed "17",
     * the list has three entries and the preselection is the index where "17" landed.
     */
    protected void popupMenu(View v) {
        if (mTubeCategoies != null && mAdapter != null) {
            Set<String> keys = mTubeCategoies.keySet();
            int keyssize = keys.size();
            if(keyssize > 0) {
                String currentCategory = mAdapter.getCurrentStandardFeed();
                int preSelected = (mAdapter.isStandard())? 0 : -1;
                // Keys run parallel to the labels, so a choice's index picks its key; both arrays
                // hold one slot more than the map for entry 0.
                final String[] arreyfinalKey = new String[keyssize + 1];
                String[]    arreyfinal = new String[keyssize + 1];
                arreyfinalKey[0] = YouTubeConstants.StandardFeedIdentifier.MOST_POPULAR;
                arreyfinal[0] = getResources().getString(R.string.most_viewed);
                int index = 1;
                for (String key : keys) {
                    arreyfinalKey[index] = key;
                    arreyfinal[index] = mTubeCategoies.get(key);
                    if (preSelected == -1
                            && arreyfinalKey[index].equalsIgnoreCase(currentCategory)) {
                        preSelected = index;
                    }

                    index++;
                }

                final int finalpreSelected = preSelected;
                new AlertDialog.Builder(MainActivity.this)
                        .setSingleChoiceItems(
                                arreyfinal, preSelected,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String query = mAdapter.getQuery();
                                        String videoID = mAdapter.getVideoID();
                                        String authorName = mAdapter.getAuthor();

                                        //기존 선택과 다를 경우만 선택 한다.
                                        if (finalpreSelected != whichButton
                                                || query != null
                                                || videoID != null
                                                || authorName != null)
                                        {
                                            // A choice is also applied when it equals the
                                            // preselection while a query, video ID or author is
                                            // set. Index 0 selects the most-popular feed; any
                                            // other index selects the category key at that index.
                                            if(whichButton == 0) {
                                                setStandardFeeds(YouTubeConstants.StandardFeedIdentifier.MOST_POPULAR);
                                            } else {
                                                setCategoryFeeds(arreyfinalKey[whichButton]);
                                            }
                                        }

                                        dialog.dismiss();
                                    }
                                }).show();
            }else{
                // With no categories loaded, the feed switches straight to most popular without
                // showing a dialog.
                setStandardFeeds(YouTubeConstants.StandardFeedIdentifier.MOST_POPULAR);
            }
        } else {
            setStandardFeeds(YouTubeConstants.StandardFeedIdentifier.MOST_POPULAR);
        }
    }


    protected void updateYouTubeCategories() {
        mTubeCategoies = Utils.loadYouTubeCategories(this);
    }

    /**
     * Reads "mode" (default 2) and "backword" (default false) from the playback-complete broadcast
     * and passes them to the adapter for the current page.
     */
    private BroadcastReceiver mEOSListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mode = 2;
            boolean backword = false;
            if (intent != null) {
                mode = intent.getIntExtra("mode", 2);
                backword = intent.getBooleanExtra("backword", false);
            }

            nextPlay(mode, backword);
        }
    };

    private BroadcastReceiver mCategoiesUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateYouTubeCategories();
        }
    };

    protected void nextPlay(int mode, boolean backword) {
        int page = getCurrentPage();
        if (mAdapter != null) {
            mAdapter.nextPlay(page, mode, backword);
        }
    }

    private void mediaScan() {
        int page = getCurrentPage();
        if (mAdapter != null) {
            mAdapter.mediaScan(page);
        }
    }

    /**
     * Only page selection matters here: it refreshes the header buttons for the new page.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updatePage(position);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
		// The menu key opens the quick-action menu and is consumed, so the default menu handling
		// does not run.
		case  KeyEvent.KEYCODE_MENU:
			optionMenu();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


    protected void optionMenu() {
        // Anchors the menu to the header menu button, which is null if the layout omits it.
        optionMenu(mMenuButton);
    }

	private QuickActionVertical mQuickActionMenu;

	/**
	 * Runs the delayed close that closeRequestQuickActionBar posts on older platforms.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case QICKACTIONBAR_CLOSE:
					closeQuickActionBar();
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

    /**
     * Builds a fresh quick-action menu for the current page. Each item closes the menu first and
     * then acts. From KitKat on, the media-scan item is never added. The last-file item needs a
     * last-played path for the page, and the sort and scan items are left out on page 1. Example:
     * page 0 on KitKat with no last file gives bookmarks, word book, open URL, sort order and
     * settings.
     */
    protected void optionMenu(View v) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		boolean historyState = currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT;

		final int page = getCurrentPage();
		Resources res = getResources();
    	ActionItem lastFile = new ActionItem();
    	lastFile.setTitle(res.getString(R.string.play_lastfile));
    	lastFile.setIcon(res.getDrawable(R.drawable.ic_media_play));
		lastFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				// Uses the page captured when the menu was built, not the page shown at click
				// time.
				mAdapter.playLastFile(page);
			}
		});
     	ActionItem bookmarklist = new ActionItem();
     	bookmarklist.setTitle(res.getString(R.string.bookmark_title));
     	bookmarklist.setIcon(res.getDrawable(R.drawable.bookmark));
		bookmarklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				openBookmarks();
			}
		});
     	ActionItem wordbook = new ActionItem();
     	wordbook.setTitle(res.getString(R.string.wordbook_title));
     	wordbook.setIcon(res.getDrawable(android.R.drawable.ic_menu_agenda));
		wordbook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				openWordbook();
			}
		});
     	ActionItem orderMenu = new ActionItem();
     	orderMenu.setTitle(res.getString(R.string.sortorder));
     	orderMenu.setIcon(res.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		orderMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				dialogOrder();
			}
		});
     	ActionItem mediaScan = new ActionItem();
		if(!historyState) {
			mediaScan.setTitle(res.getString(R.string.scanning_title));
			mediaScan.setIcon(res.getDrawable(R.drawable.ic_scan));
			mediaScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRequestQuickActionBar();
					mediaScan();
				}
			});
		}
 		ActionItem openURL = new ActionItem();
 		openURL.setTitle(res.getString(R.string.open_url));
 		openURL.setIcon(res.getDrawable(R.drawable.open_link));
		openURL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				openURL();
			}
		});
		ActionItem settings = new ActionItem();
		settings.setTitle(res.getString(R.string.setting));
		settings.setIcon(res.getDrawable(android.R.drawable.ic_menu_preferences));
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRequestQuickActionBar();
				settings();
			}
		});

		// Each call replaces the stored menu, so closeQuickActionBar only dismisses the most
		// recent one.
		mQuickActionMenu = new QuickActionVertical(v);

		if(mAdapter.getLastPlayFileFullPath(page) != null)
			mQuickActionMenu.addActionItem(lastFile);
		mQuickActionMenu.addActionItem(bookmarklist);
		mQuickActionMenu.addActionItem(wordbook);
 		mQuickActionMenu.addActionItem(openURL);
		if(page != 1) {
			mQuickActionMenu.addActionItem(orderMenu);
			if (!historyState) {
				mQuickActionMenu.addActionItem(mediaScan);
			}
		}
 		mQuickActionMenu.addActionItem(settings);
 		
 		mQuickActionMenu.show();
    }
    
    private void closeQuickActionBar() {
    	if (mQuickActionMenu != null) {
			mQuickActionMenu.dismiss();
    	}
    }
    
    /**
     * From Honeycomb on, the menu closes at once; on older versions, the close is posted through
     * mHandler with a 50 ms delay.
     */
    private void closeRequestQuickActionBar() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	closeQuickActionBar();
      } else {
		mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 50);
      }
	}

	protected void openURL() {
		Intent intent = new Intent(this, OpenURL.class);
        startActivity(intent);
	}
 
	protected void settings() {
		Intent intent = new Intent(this, EditPreferences.class);
		intent.putExtra("call_from", TAG); // 어디서 호출됬는지를 체크 하기 위해서 전달한다.
		startActivity(intent);
	}

    protected void openBookmarks() {
    	Intent intent = new Intent(this, MovieBookmarkList.class);
		startActivity(intent);
	}

    protected void openWordbook() {
		Intent intent = new Intent(this, WordBook.class);
		startActivity(intent);
	}
}
