/*
 * Search screen: the toolbar search view submits queries, and each ACTION_SEARCH intent reaching
 * onNewIntent builds a fresh four-page pager of result fragments with a tab strip. Each fragment
 * reports its result count back through resultCountUpdated. The adapter writes that count into the
 * tab title and jumps past empty tabs. The query and fromHashtag fields are shared state.
 * onNewIntent sets them, onCreateOptionsMenu reads query to choose whether the search view opens
 * expanded, and the adapter reads fromHashtag to stop the jump.
 */
package com.dorvira.mark2.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.SearchResultsFragment;
import com.dorvira.mark2.fragments.SearchResultsFragment.SearchType;
import com.dorvira.mark2.layout.DorviRaSearchView;
import com.dorvira.model.io.Analytics;

/**
 * Search screen with four result tabs (songs, users, hashtags, artists). Results are built only when a
 * search intent reaches onNewIntent.
 */
public class SearchActivity extends BaseActivity implements SearchResultsFragment.SearchResultsListener {

    private static final int TAB_SONGS_INDEX = 0;
    private static final int TAB_USERS_INDEX = 1;
    private static final int TAB_HASHTAG_INDEX = 2;
    private static final int TAB_ARTISTS_INDEX = 3;

    @BindView(R.id.pager)
    ViewPager mViewPager;

    @BindView(R.id.tab_layout)
    TabLayout mTabLayout;

    private SearchView mSearchView;

    private SearchViewPagerAdapter mAdapter;

    private MenuItem mSearchItem;

    private String query;

    private boolean fromHashtag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupToolbar();
        ButterKnife.bind(this);

        // Tabs stay hidden until a search intent arrives; onNewIntent makes them visible.
        mTabLayout.setVisibility(View.GONE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // With four pages, a limit of 3 keeps every tab's fragment created and retained,
        // whichever page is showing.
        mViewPager.setOffscreenPageLimit(3);

        // started with a query: re-dispatch it as a hashtag search
        String tag = getIntent().getStringExtra(SearchManager.QUERY);
        // The relaunch intent carries SEARCH_TYPE set to HASHTAG, which onNewIntent turns into
        // fromHashtag and a preselected hashtag tab.
        if (tag != null) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, tag);
            intent.putExtra(Constants.SEARCH_TYPE, SearchType.HASHTAG);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return;
        }
        // Recomputed for each search intent, so a later plain search resets it to false. hasExtra
        // is checked first so that getSerializableExtra is only read when the extra exists.
        fromHashtag = intent.hasExtra(Constants.SEARCH_TYPE)
                && intent.getSerializableExtra(Constants.SEARCH_TYPE).equals(SearchType.HASHTAG);
        query = intent.getStringExtra(SearchManager.QUERY);
        // mSearchItem stays null until onCreateOptionsMenu has run.
        if (mSearchItem != null) {
            mSearchItem.collapseActionView();
        }
        setTitle(query);
        Analytics.sendScreenActionEvent("Search", "Query", query);

        mTabLayout.setVisibility(View.VISIBLE);
        // A new adapter for each search builds fragments for the new query, and its count suffixes
        // start out empty again.
        mAdapter = new SearchViewPagerAdapter(getSupportFragmentManager(), query);
        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Calling super keeps the default tab-to-page switching; the override only adds the
        // analytics event.
        mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                tabSelected(tab.getPosition());
            }
        });
        if (fromHashtag) {
            mTabLayout.getTabAt(TAB_HASHTAG_INDEX).select();
        }
    }

    private void tabSelected(int index) {
        // Index 1 gives "Search Users", 0 "Search Songs", 2 "Search Hashtag", and any other index,
        // such as 3, gives "Search Artists".
        Analytics.sendScreenViewEvent(index == TAB_USERS_INDEX ? "Search Users"
                : index == TAB_SONGS_INDEX ? "Search Songs"
                : index == TAB_HASHTAG_INDEX ? "Search Hashtag" : "Search Artists");
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Analytics.sendScreenViewEvent("Search");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The menu is resolved step by step, and each missing piece skips the setup below it.
        if (menu != null) {
            mSearchItem = menu.findItem(R.id.action_search);
            if (mSearchItem != null) {
                // The cast assumes the menu's action view is a DorviRaSearchView.
                mSearchView = (DorviRaSearchView) mSearchItem.getActionView();
                if (mSearchView != null) {
                    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                    mSearchView.setMaxWidth(1080);
                    // A non-null query means onNewIntent has already run, so the view shows that
                    // query collapsed instead of opening for input.
                    if (query != null) { // already performed a search
                        mSearchView.setQuery(query, false);
                        mSearchItem.collapseActionView();
                    } else { // fresh start
                        mSearchItem.expandActionView();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void resultCountUpdated(SearchType searchType, int count, boolean hasMoreResults) {
        // Forwards to the adapter that onNewIntent created for the current query.
        mAdapter.resultCountUpdated(searchType, count, hasMoreResults);
    }

    /**
     * Inner, not static, because it calls getString and reads the activity's tab layout, pager and
     * fromHashtag.
     */
    public class SearchViewPagerAdapter extends FragmentStatePagerAdapter {

        private String mSearchStr;
        /**
         * The title order must match the TAB_*_INDEX constants, since getCount and getPageTitle
         * index this array directly.
         */
        private String[] mTabTitles = {getString(R.string.songs), getString(R.string.users), getString(R.string.hashtags), getString(R.string.artists)};
        /**
         * Suffixes appended to titles; each stays empty until its tab's count arrives.
         */
        private String[] mResultCounts = {"", "", "", ""};

        public SearchViewPagerAdapter(FragmentManager fm, String search) {
            super(fm);

            mSearchStr = search;
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new fragment for the same query, with the type mapped from its
            // position.
            return SearchResultsFragment.newInstance(mSearchStr, positionToType(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, the songs title plus " (20+)" once 20 results with more available are
            // reported.
            return mTabTitles[position] + mResultCounts[position];
        }

        /**
         * Any type other than SONG, USER or ARTIST maps to the hashtag tab.
         */
        private int typeToPosition(SearchType type) {
            return (type == SearchType.SONG ? TAB_SONGS_INDEX : (type == SearchType.USER ? TAB_USERS_INDEX
                    : (type == SearchType.ARTIST ? TAB_ARTISTS_INDEX : TAB_HASHTAG_INDEX)));
        }

        private SearchType positionToType(int position) {
            // The inverse of typeToPosition: position 2, or any position outside 0, 1 and 3, maps
            // to HASHTAG.
            return (position == TAB_SONGS_INDEX ? SearchType.SONG : (position == TAB_USERS_INDEX ? SearchType.USER
                    : (position == TAB_ARTISTS_INDEX ? SearchType.ARTIST : SearchType.HASHTAG)));
        }

        public void resultCountUpdated(SearchType searchType, int resultCount, boolean hasMoreItems) {
            int ix = typeToPosition(searchType);
            // resultCount 20 with hasMoreItems true gives " (20+)"; 0 with false gives " (0)".
            mResultCounts[ix] = " (" + resultCount + (hasMoreItems ? "+)" : ")");
            // The tab text is set directly, so the new suffix shows without rebuilding the tabs.
            mTabLayout.getTabAt(ix).setText(getPageTitle(ix));

            // no results: move on to the next tab unless a hashtag search was requested
            if (!fromHashtag && resultCount == 0 && ix < TAB_HASHTAG_INDEX) {
                // An empty songs tab (0) moves to users (1), and an empty users tab moves to
                // hashtags (2). Hashtags and artists never advance, because ix must be below 2.
                mViewPager.setCurrentItem(ix + 1);
                mViewPager.invalidate();
            }
        }
    }
}
