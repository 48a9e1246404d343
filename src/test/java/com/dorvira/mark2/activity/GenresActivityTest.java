/*
 * Follows the feed's record button into the genre packs and opens one pack's song list. It plays
 * and pauses a song's preview, then checks that tapping the song starts the recorder with that
 * track. Lists fill only after loads, so each view and adapter is awaited before use.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvira.AppTest;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.adapter.EndlessListAdapter;
import com.dorvira.mark2.viewholder.GenreItemViewHolder;
import com.dorvira.mark2.viewholder.SongViewHolder;
import com.dorvira.model.data.track.TrackBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GenresActivityTest extends AppTest {

    @Test
    public void packsThenTheirSongsThenOneGoesOnToTheRecorder() {
        account("nia", "secret1");
        signIn("nia", "secret1");
        launch();
        FeedActivity feed = next(FeedActivity.class);
        click(feed, R.id.floatingRecordButton);
        GenresActivity genres = next(GenresActivity.class);

        RecyclerView packs = (RecyclerView) genres.findViewById(R.id.listView);
        await(() -> packs.getAdapter() != null && packs.getAdapter().getItemCount() == 4);
        click(row(packs, 1, GenreItemViewHolder.class).mImageView);
        // Runs posted main-thread work so the pack's song view exists before it is looked up.
        runMainLooper();

        RecyclerView songs = awaitValue(() -> (RecyclerView) genres.findViewById(R.id.store_popular));
        EndlessListAdapter adapter = awaitValue(() -> (EndlessListAdapter) songs.getAdapter());
        // Eleven rows with more to come is the song list's first page.
        await(() -> adapter.getItemCount() == 11 && adapter.hasMore);
        SongViewHolder first = row(songs, 0, SongViewHolder.class);
        assertEquals("Night Drive", first.mTitle.getText().toString());

        // The preview streams the song's beat.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/media/tracks/1/beat.m4a"),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        click(first.mPlayButton);
        // Row 0 is fetched again on each check, because its holder can be rebound when the play
        // state changes.
        await(() -> row(songs, 0, SongViewHolder.class).mPauseButton.getVisibility() == View.VISIBLE);
        click(row(songs, 0, SongViewHolder.class).mPauseButton);
        await(() -> row(songs, 0, SongViewHolder.class).mPlayButton.getVisibility() == View.VISIBLE);

        click(row(songs, 0, SongViewHolder.class).itemView);
        Intent record = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // Track id 1 matches the beat URL registered for the preview above.
        assertEquals(1, ((TrackBean) record.getSerializableExtra(Constants.ITEM_DATA)).id());
    }
}
