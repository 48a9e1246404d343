/*
 * Opens an artist's page from a search result and checks four things: the artist's name, that the
 * songs list loads page by page as it scrolls, that the header slides up with the list, and that
 * turning the screen leaves one details fragment. Each step waits for the screen the previous step
 * opened, from the feed to the artist page.
 */
package com.dorvira.mark2.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.fragments.ArtistDetailsFragment;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.search.SearchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArtistDetailsActivityTest extends AppTest {

    @Test
    public void theArtistsSongsPageByPage() {
        account("gus", "secret1");
        signIn("gus", "secret1");
        launch();
        next(FeedActivity.class);
        Artist artist = (Artist) SearchManager.search("kay", SearchManager.TYPE_ARTISTS, 1).toBlocking().first().get(0);
        MyApplication.showArtistDetails(artist.bean());
        ArtistDetailsActivity page = next(ArtistDetailsActivity.class);
        assertEquals("Kay Nova", ((TextView) page.findViewById(R.id.name)).getText().toString());

        RecyclerView list = (RecyclerView) page.findViewById(R.id.listView);
        EndlessListAdapter songs = (EndlessListAdapter) list.getAdapter();
        // Eleven rows with more to come is the first page. Scrolling to position 10, the last of
        // them, asks for the next page, and the list ends at twelve.
        await(() -> songs.getItemCount() == 11 && songs.hasMore);
        View header = page.findViewById(R.id.header);
        list.scrollBy(0, 60);
        // A negative translation means the header moved up while the list scrolled by 60 pixels.
        assertTrue(header.getTranslationY() < 0);
        list.scrollToPosition(10);
        await(() -> songs.getItemCount() == 12 && !songs.hasMore);

        // Turned, it still shows the one page.
        int pages = 0;
        for (android.support.v4.app.Fragment fragment : AppTest.<ArtistDetailsActivity>turnFront().getSupportFragmentManager().getFragments()) {
            // instanceof is false for null entries in the fragment list, so they add nothing. A
            // count above one would mean the fragment was added again when the activity was
            // recreated.
            pages += fragment instanceof ArtistDetailsFragment ? 1 : 0;
        }
        assertEquals(1, pages);
    }
}
