/*
 * Checks the feed's activity tab, which lists what other users did to the signed-in user and their
 * recordings, and how that tab stops and resumes polling. The first test has a second account
 * follow, like and reshare the first account's recording, then signs the first account back in and
 * reads the rows. The second test triggers a refresh through the swipe layout's listener and reads
 * the polling manager's listeners, both by reflection.
 */
package com.dorvira.mark2.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.FeedActivity;
import com.dorvira.mark2.activity.RecordingDetailActivity;
import com.dorvira.mark2.activity.UserDetailsActivity;
import com.dorvira.mark2.util.ContentPollingManager;
import com.dorvira.mark2.viewholder.FeedActivityViewHolder;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityFragmentTest extends AppTest {

    @Test
    public void showsWhoFollowedLikedAndResharedAndOpensThem() {
        account("ada", "secret1");
        long ada = signIn("ada", "secret1").id();
        Recording take = record(1, "my #nightdrive take");
        account("bo", "secret1");
        signIn("bo", "secret1");
        // Each action blocks until its call returns, so all three are done before the first
        // account signs back in.
        follow(ada);
        new Recording(new RecordingBean(take.id())).setFavourite(true).toBlocking().first();
        new Recording(new RecordingBean(take.id())).reSolo(true).toBlocking().first();

        signIn("ada", "secret1");
        launch();
        FeedActivity feed = next(FeedActivity.class);
        // The activity tab is the second fragment in the manager's list; the recordings tab is the
        // first.
        FeedActivityFragment activity = (FeedActivityFragment) feed.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = (RecyclerView) activity.getView().findViewById(R.id.listView);
        // Rows arrive asynchronously, so the test waits until the top row names the song before
        // reading all three.
        await(() -> row(list, 0, FeedActivityViewHolder.class).mDesc.getText().toString().contains("Night Drive"));
        // The newest action comes first: the reshare, then the like, then the follow, the reverse
        // of the order they were made in.
        assertEquals(feed.getString(R.string.x_shared_recording_y, "bo", "Night Drive"), row(list, 0, FeedActivityViewHolder.class).mDesc.getText().toString());
        assertEquals(feed.getString(R.string.x_liked_recording_y, "bo", "Night Drive"), row(list, 1, FeedActivityViewHolder.class).mDesc.getText().toString());
        assertEquals(feed.getString(R.string.x_followed_you, "bo"), row(list, 2, FeedActivityViewHolder.class).mDesc.getText().toString());

        // A recording row opens that recording and a follow row opens the follower's profile.
        click(row(list, 0, FeedActivityViewHolder.class).itemView);
        next(RecordingDetailActivity.class);
        click(row(list, 2, FeedActivityViewHolder.class).itemView);
        next(UserDetailsActivity.class);
    }

    @Test
    public void aFeedLeftBeforeItsRefreshedFirstPageCameIsNotPolled() throws Exception {
        account("cy", "secret1");
        signIn("cy", "secret1");
        launch();
        FeedActivity feed = next(FeedActivity.class);
        FeedActivityFragment activity = (FeedActivityFragment) feed.getSupportFragmentManager().getFragments().get(1);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.getView().findViewById(R.id.swipeRefreshLayout);
        // Calling the stored listener does what a swipe would do; setRefreshing on the layout does
        // not call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The refreshed list asks for its first page, and the user leaves before it comes.
        runFor(50);
        // The front activity is paused 50 ms after the refresh, before the page answers, and 3000
        // ms more run while it is away.
        pauseFront();
        runFor(3000);
        // The polling manager's static instance and its listener list are read by reflection; the
        // same reference is checked again after resuming.
        List<?> polled = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ContentPollingManager.class, "instance"), "listeners");
        assertFalse(polled.contains(activity));
        // It is polled again once the user is back.
        resumeFront();
        assertTrue(polled.contains(activity));
    }
}
