/*
 * Tests the search screen, which is opened from the feed menu as a signed-in user. A query reaches
 * the screen as an ACTION_SEARCH intent, and its results are split into tabs by
 * SearchResultsFragment.SearchType. Each tab title carries the number of results in parentheses,
 * and the tests check songs, users, hashtags and artists along with where tapping each result
 * leads. openSearch runs before every test and leaves search pointing at a fresh screen. query and
 * page are the only ways the tests feed the screen and read its lists.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.fragments.SearchResultsFragment;
import com.dorvira.mark2.viewholder.ArtistViewHolder;
import com.dorvira.mark2.viewholder.FeedRecordingViewHolder;
import com.dorvira.mark2.viewholder.SongViewHolder;
import com.dorvira.mark2.viewholder.UserViewHolder;
import com.dorvira.model.data.track.TrackBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppTest {
    /**
     * Set anew by openSearch before each test, so no test sees another's screen.
     */
    private SearchActivity search;

    @Before
    public void openSearch() {
        account("eli", "secret1");
        signIn("eli", "secret1");
        launch();
        FeedActivity feed = next(FeedActivity.class);
        feed.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        search = next(SearchActivity.class);
    }

    private void query(String text) {
        // The extra key is the same string as SearchManager.QUERY, which is where a searchable
        // activity reads the query from.
        newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", text));
    }

    /** The list of the tab with that type's results, once it is made. */
    private RecyclerView page(SearchResultsFragment.SearchType type) {
        // The lambda yields null until a matching tab exists and has been inflated, and awaitValue
        // is given it to obtain the list. A pager can hold fragments whose views are not created
        // yet, which is why the view is checked.
        return awaitValue(() -> {
            for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
                // Tabs are matched by the SEARCH_TYPE argument holding the type's ordinal. This
                // assumes every fragment the manager holds was given arguments.
                if (fragment.getArguments().getInt(Constants.SEARCH_TYPE) == type.ordinal() && fragment.getView() != null) {
                    return (RecyclerView) fragment.getView().findViewById(R.id.search_results);
                }
            }
            return null;
        });
    }

    @Test
    public void aSongResultIsCountedAndGoesOnToRecordIt() {
        query("drive");
        TabLayout tabs = (TabLayout) search.findViewById(R.id.tab_layout);
        // Tab 0 is songs. With one matching song its title reads the songs string followed by "
        // (1)".
        await(() -> tabs.getTabAt(0).getText().toString().equals(search.getString(R.string.songs) + " (1)"));
        SongViewHolder song = row(page(SearchResultsFragment.SearchType.SONG), 0, SongViewHolder.class);
        assertEquals("Night Drive", song.mTitle.getText().toString());
        assertEquals("Kay Nova", song.mArtist.getText().toString());

        click(song.itemView);
        Intent record = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // Tapping a song goes on to record it, handing over the song's TrackBean, here id 1, as
        // ITEM_DATA.
        assertEquals(1, ((TrackBean) record.getSerializableExtra(Constants.ITEM_DATA)).id());
    }

    @Test
    public void anEmptyTabMovesOnToUsersWhoCanBeFollowed() {
        query("mika");
        ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
        // This query finds no songs, so the pager moves on from tab 0 to the users tab at index 1.
        await(() -> pager.getCurrentItem() == 1);
        UserViewHolder user = row(page(SearchResultsFragment.SearchType.USER), 0, UserViewHolder.class);
        assertEquals("mika", user.mName.getText().toString());
        click(user.mFollowButton);
        // Once the follow succeeds, the button's text begins with the "following" string.
        await(() -> user.mFollowButton.getText().toString().startsWith(search.getString(R.string.following)));
    }

    @Test
    public void hashtagResultsAreRecordings() {
        query("lofi");
        // Tab 2 holds the hashtag results, which are shown as feed recording rows.
        click(((TabLayout) search.findViewById(R.id.tab_layout)).getTabAt(2).view);
        RecyclerView list = page(SearchResultsFragment.SearchType.HASHTAG);
        assertEquals("Afterglow", row(list, 0, FeedRecordingViewHolder.class).mTitle.getText().toString());
    }

    @Test
    public void matchingArtistsAreCountedAndOpenTheirPage() {
        query("va");
        TabLayout tabs = (TabLayout) search.findViewById(R.id.tab_layout);
        // Tab 3 holds the artists. Its count only becomes 2 after this query's results arrive.
        click(tabs.getTabAt(3).view);
        await(() -> tabs.getTabAt(3).getText().toString().equals(search.getString(R.string.artists) + " (2)"));
        RecyclerView list = page(SearchResultsFragment.SearchType.ARTIST);
        assertEquals("Lumen Vale", row(list, 1, ArtistViewHolder.class).mName.getText().toString());

        click(row(list, 0, ArtistViewHolder.class).itemView);
        ArtistDetailsActivity artist = next(ArtistDetailsActivity.class);
        assertEquals("Kay Nova", ((TextView) artist.findViewById(R.id.name)).getText().toString());
        EndlessListAdapter songs = (EndlessListAdapter) ((RecyclerView) artist.findViewById(R.id.listView)).getAdapter();
        // The artist page loads that artist's songs. The test waits until its list holds more than
        // one item.
        await(() -> songs.getItemCount() > 1);
    }

    @Test
    public void noTaggedRecordingsCountAsNone() {
        query("nobodytagsthis");
        TabLayout tabs = (TabLayout) search.findViewById(R.id.tab_layout);
        // A hashtag query with no matches still shows a count, " (0)", rather than a bare title.
        await(() -> tabs.getTabAt(2).getText().toString().equals(search.getString(R.string.hashtags) + " (0)"));
    }
}
