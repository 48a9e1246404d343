/*
 * Opens Discover from the feed and checks that each hashtag gets a tab and that the sort menu
 * reorders the tab's recordings. It also checks that a tab's view, rebuilt after the pager dropped
 * it, keeps the chosen order. Recording 101 is favourited with a blocking call before launch, so
 * that state is in place when the screens load.
 */
package com.dorvira.mark2.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.viewholder.FeedRecordingViewHolder;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest extends AppTest {

    @Test
    public void aTabPerHashtagWithItsRecordingsInTheChosenOrder() {
        account("cai", "secret1");
        signIn("cai", "secret1");
        new Recording(new RecordingBean(101)).setFavourite(true).toBlocking().first();
        launch();
        FeedActivity feed = next(FeedActivity.class);
        feed.showDiscover();
        DiscoverActivity discover = next(DiscoverActivity.class);
        TabLayout tabs = (TabLayout) discover.findViewById(R.id.tabs);
        // Tabs appear only after a load, so the count is awaited; four are expected, with
        // #nightdrive first.
        await(() -> tabs.getTabCount() == 4);
        assertEquals("#nightdrive", tabs.getTabAt(0).getText().toString());

        RecyclerView list = (RecyclerView) discover.findViewById(R.id.listView);
        // In the default order the first row is "Zero Hour". After choosing popular it becomes
        // "Night Drive", which shows the sort reached the list.
        await(() -> row(list, 0, FeedRecordingViewHolder.class).mTitle.getText().toString().equals("Zero Hour"));
        discover.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_popular));
        await(() -> row(list, 0, FeedRecordingViewHolder.class).mTitle.getText().toString().equals("Night Drive"));

        // Two tabs away and back: the first tab's view is made again, in the chosen order.
        ViewPager pager = (ViewPager) discover.findViewById(R.id.pager);
        // The awaits below pass only if getItem(0) returns the fragment the pager actually holds,
        // since a new unattached fragment would never get a view.
        Fragment first = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        pager.setCurrentItem(2, false);
        // The pager keeps one page on each side by default, so from page 2 page 0 is out of range
        // and its view is destroyed.
        await(() -> first.getView() == null);
        pager.setCurrentItem(0, false);
        await(() -> first.getView() != null);
        RecyclerView again = (RecyclerView) first.getView().findViewById(R.id.listView);
        await(() -> row(again, 0, FeedRecordingViewHolder.class).mTitle.getText().toString().equals("Night Drive"));
    }
}
