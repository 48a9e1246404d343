/*
 * Checks the feed's recordings tab for a user who follows one other account: paging, like and
 * reshare counts, the new-items banner, and video playback with play counting. Before each test a
 * new account signs in, follows user 1 and launches the app, and the feed activity and its list
 * are kept in fields; row gives a test the view holder at a position.
 */
package com.dorvira.mark2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.FeedActivity;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.fragments.video.PSVideoPlayer;
import com.dorvira.mark2.viewholder.FeedRecordingViewHolder;
import com.dorvira.model.data.recording.Recording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedRecordingsFragmentTest extends AppTest {
    private FeedActivity feed;
    private RecyclerView list;

    @Before
    public void followMika() {
        account("ivo", "secret1");
        signIn("ivo", "secret1");
        // The follow comes before launch, so the feed has recordings from its first load.
        follow(1);
        launch();
        feed = next(FeedActivity.class);
        list = (RecyclerView) feed.findViewById(R.id.listView);
    }

    private FeedRecordingViewHolder row(int position) {
        return row(list, position, FeedRecordingViewHolder.class);
    }

    @Test
    public void scrollingLoadsTheNextPageUntilAShortOne() {
        EndlessListAdapter adapter = (EndlessListAdapter) list.getAdapter();
        // After the first page the adapter holds 11 items and expects more; scrolling to the last
        // asks for the next page, and once hasMore turns false the count is still 11.
        await(() -> adapter.getItemCount() == 11 && adapter.hasMore);
        assertEquals("Afterglow", row(0).mTitle.getText().toString());
        list.scrollToPosition(10);
        await(() -> !adapter.hasMore);
        assertEquals(11, adapter.getItemCount());
    }

    @Test
    public void likeAndReshareChangeTheCounts() {
        FeedRecordingViewHolder first = row(0);
        // Each press flips its state: a like takes its count to 1, a reshare takes its own count
        // to 1, and a second like press takes the like count back to 0.
        click(first.mFavouriteButtonHolder);
        await(() -> first.mFavouriteCount.getText().toString().equals("1"));
        click(first.mReSoloButtonHolder);
        await(() -> first.mReSoloCount.getText().toString().equals("1"));
        click(first.mFavouriteButtonHolder);
        await(() -> first.mFavouriteCount.getText().toString().equals("0"));
    }

    @Test
    public void theBannerTellsOfNewRecordingsOnPageOne() {
        // Waiting for the first row makes sure page one is in before the check compares against
        // it.
        row(0);
        View banner = feed.findViewById(R.id.newItemsIndicator);
        FeedRecordingsFragment recordings = (FeedRecordingsFragment) feed.getSupportFragmentManager().getFragments().get(0);
        recordings.checkForUpdates();
        // With nothing new the banner stays hidden.
        runMainLooper();
        assertEquals(View.GONE, banner.getVisibility());

        // Following a second account adds recordings page one lacks, so the next check shows the
        // banner.
        follow(2);
        recordings.checkForUpdates();
        await(() -> banner.getVisibility() == View.VISIBLE);
    }

    /**
     * A 1400dp tall screen lays out rows 0 and 1 together, so both have players.
     */
    @Test
    @Config(qualifiers = "h1400dp")
    public void oneRecordingPlaysAtATimeAndEachPlayIsCounted() {
        PSVideoPlayer first = row(0).mVideoPlayer;
        PSVideoPlayer second = row(1).mVideoPlayer;
        surfaceReady(first);
        surfaceReady(second);
        // The progress bar shows while the clicked recording loads.
        click(first.findViewById(R.id.video_view));
        await(() -> first.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);

        // Starting the second player sends the first back to its tap-to-play state.
        click(second.findViewById(R.id.video_view));
        await(() -> second.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        await(() -> first.findViewById(R.id.tap_to_play).getVisibility() == View.VISIBLE);
        // The server counts the play of recording 112 once.
        await(() -> Recording.fetch(112, true, true).toBlocking().first().bean().playCount() == 1);

        // Pausing the feed stops the second player as well.
        pauseFront();
        assertEquals(View.VISIBLE, second.findViewById(R.id.tap_to_play).getVisibility());
    }

    /** The row's video surface is made, as the device does once the row is shown. */
    private static void surfaceReady(PSVideoPlayer player) {
        SurfaceView view = (SurfaceView) player.findViewById(R.id.video_view);
        // The fake holder does not call its callbacks itself, so they are called here by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }
}
