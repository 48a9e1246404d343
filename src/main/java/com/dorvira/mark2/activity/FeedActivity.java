/*
 * Builds the drawer layout through initViews and fills a two-tab pager with the recordings and
 * activity fragments. It reports a screen view each time the screen resumes.
 */
package com.dorvira.mark2.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.TabsPagerAdapter;
import com.dorvira.mark2.fragments.FeedActivityFragment;
import com.dorvira.mark2.fragments.FeedRecordingsFragment;
import com.dorvira.model.io.Analytics;

/**
 * The main screen: the recordings of the people the user follows and what happens around them,
 * with the drawer and the record button.
 */
public class FeedActivity extends NavigationDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.activity_main);
        setTitle(R.string.title_feed);

        // Tabs appear in the order they are added: recordings first, then activity.
        TabsPagerAdapter tabs = new TabsPagerAdapter(getSupportFragmentManager());
        tabs.addTab(getString(R.string.tab_recordings), FeedRecordingsFragment.newInstance());
        tabs.addTab(getString(R.string.tab_activity), FeedActivityFragment.newInstance());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(tabs);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Sent in onPostResume, so every return to this screen counts as a view, not only its
        // first creation.
        Analytics.sendScreenViewEvent("Feed");
    }

    /** Already here. */
    @Override
    protected void showFeed() {
    }
}
