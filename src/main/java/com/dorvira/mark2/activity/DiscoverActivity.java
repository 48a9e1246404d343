/*
 * Fetches the hashtag list once in onCreate and adds one DiscoverTabFragment per hashtag to a
 * paged tab strip. The options menu switches the order between recent and popular. mSortBy keeps
 * the chosen order for tabs built later, and sortBy writes it into the arguments of every existing
 * tab, both those in the adapter and those the fragment manager holds.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.TabsPagerAdapter;
import com.dorvira.mark2.fragments.DiscoverTabFragment;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.hashtag.Hashtag;
import com.dorvira.model.data.hashtag.HashtagManager;
import com.dorvira.model.io.Analytics;

import java.util.List;

import rx.Observer;

/**
 * Recordings by hashtag: one tab per hashtag the server knows, in the chosen order.
 */
public class DiscoverActivity extends BaseActivity {
    /**
     * These sort values are passed to each tab and stored in its arguments under ITEM_DATA.
     */
    static final String SORT_RECENT = "recent";
    static final String SORT_POPULAR = "popular";

    private TabsPagerAdapter mTabs;
    private ViewPager mPager;
    /**
     * Read when tabs are created, so tabs added after a sort change start in the new order.
     */
    private String mSortBy = SORT_RECENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        setupToolbar();
        setTitle(R.string.title_discover);

        mTabs = new TabsPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mTabs);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mPager);

        // toList gathers every emitted hashtag, so onNext runs once with the whole list, and tabs
        // are added in the order received.
        ObservableHelper.call(HashtagManager.fetchTags(), this).toList()
                .subscribe(new Observer<List<? extends Hashtag>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch only shows a message and leaves the pager without tabs.
                        Util.showInfo(getString(R.string.error_recordings));
                    }

                    @Override
                    public void onNext(List<? extends Hashtag> hashtags) {
                        for (Hashtag hashtag : hashtags) {
                            // The tab title is the name with a leading #; for example, the hashtag
                            // "jazz" gives the title "#jazz".
                            mTabs.addTab("#" + hashtag.name(), DiscoverTabFragment.newInstance(hashtag.name(), mSortBy, true));
                        }
                    }
                });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Analytics.sendScreenViewEvent("Discover");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_discover, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true marks the item as handled, and setChecked shows the chosen order in
            // the menu.
            case R.id.action_sort_recent:
                sortBy(SORT_RECENT);
                item.setChecked(true);
                return true;
            case R.id.action_sort_popular:
                sortBy(SORT_POPULAR);
                item.setChecked(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Every tab shows the new order: shown tabs at once, and every tab whenever its view is made. */
    private void sortBy(String sort) {
        mSortBy = sort;
        // This loop covers the fragment instances created in onCreate, which the adapter stores.
        for (int i = 0; i < mTabs.getCount(); i++) {
            DiscoverTabFragment tab = (DiscoverTabFragment) mTabs.getItem(i);
            tab.getArguments().putString(Constants.ITEM_DATA, sort);
            // Only a tab with a view can re-sort right away; a tab without one is only given the
            // new argument.
            if (tab.getView() != null) {
                tab.sortBy(sort);
            }
        }
        // After the activity is recreated, FragmentPagerAdapter reuses fragments the manager
        // restored instead of those in mTabs, so those are updated here too. getFragments can
        // return null and can contain other fragments, hence the checks. Tabs that already hold
        // the new order, including those updated above, are skipped so they are not sorted twice.
        List<Fragment> shown = getSupportFragmentManager().getFragments();
        if (shown != null) {
            for (Fragment fragment : shown) {
                if (fragment instanceof DiscoverTabFragment && fragment.getArguments() != null
                        && !sort.equals(fragment.getArguments().getString(Constants.ITEM_DATA))) {
                    fragment.getArguments().putString(Constants.ITEM_DATA, sort);
                    if (fragment.getView() != null) {
                        ((DiscoverTabFragment) fragment).sortBy(sort);
                    }
                }
            }
        }
    }
}
