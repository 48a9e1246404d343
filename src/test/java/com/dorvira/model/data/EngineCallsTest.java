/*
 * Calls the data layer's managers and models directly and checks what each returns, signing in
 * where a call needs a user. It covers battle matchmaking, vote submission, rating, catalogue
 * lists, a song fetched under a Persian locale, recording lists with a file download, and a
 * failing search. Most calls block with toBlocking().first() or toList(); where the answer comes
 * on the main thread, the test subscribes and waits instead.
 */
package com.dorvira.model.data;

import com.dorvira.AppTest;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.artist.ArtistManager;
import com.dorvira.model.data.battle.Battle;
import com.dorvira.model.data.battle.BattleManager;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.genre.Genre;
import com.dorvira.model.data.genre.GenreManager;
import com.dorvira.model.data.hashtag.Hashtag;
import com.dorvira.model.data.hashtag.HashtagManager;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingManager;
import com.dorvira.model.data.search.Search;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.song.SongManager;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.vote.Vote;
import com.dorvira.model.io.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine's calls that no screen makes, as a caller would make them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest extends AppTest {

    @Test
    public void aBattleWaitsForARivalOfTheSameLevelAndIsListed() {
        account("ivy", "secret1");
        User ivy = signIn("ivy", "secret1");
        // The update sets the first user's battle level to UNDEFINED before any battle is asked
        // for.
        assertEquals(Battle.Level.UNDEFINED, ivy.update(null, null, null, null, Battle.Level.UNDEFINED).toBlocking().first().battleLevel());
        // With no rival waiting, the new battle is queued.
        Battle queued = ivy.createNewBattle().toBlocking().first();
        assertEquals(Battle.State.QUEUED, queued.state());

        account("rex", "secret1");
        User rex = signIn("rex", "secret1");
        // The second user joins the queued battle rather than starting a new one: same id, now in
        // progress, with the second user as user2 and the first user to move.
        Battle started = rex.createNewBattle().toBlocking().first();
        assertEquals(queued.id(), started.id());
        assertEquals(Battle.State.IN_PROGRESS, started.state());
        assertEquals(rex.id(), started.user2Id());
        assertEquals(ivy.id(), started.currentUserId());
        // Its deadline lies in the future.
        assertTrue(started.deadline().getTime() > System.currentTimeMillis());

        // Two battles are listed, and the first one listed is being judged.
        List<Battle> all = BattleManager.fetchBattles(1, true).toList().toBlocking().first();
        assertEquals(2, all.size());
        assertEquals(Battle.State.JUDGING, all.get(0).state());
    }

    @Test
    public void aVoteJudgesABattleOnceWithOneOfItsRappersPerRound() throws Exception {
        account("ivy", "secret1");
        signIn("ivy", "secret1");
        // A new vote comes with a battle that is being judged.
        Vote vote = Vote.createNew().toBlocking().first();
        Battle battle = vote.fetchBattle().toBlocking().first();
        assertEquals(Battle.State.JUDGING, battle.state());
        User mika = User.fetch(battle.user1Id(), true).toBlocking().first();
        User joss = User.fetch(battle.user2Id(), true).toBlocking().first();
        vote.setWinner(1, mika);
        vote.setWinner(2, joss);
        // Round 3 names the signed-in user, who is not in the battle, so the submit is refused.
        vote.setWinner(3, me());
        assertTrue(refusal(vote.submit()).contains("round 3 isn't in the battle"));
        // With one of the battle's two users for round 3, the vote goes through and the same vote
        // comes back.
        vote.setWinner(3, mika);
        assertEquals(vote.id(), vote.submit().toBlocking().first().id());
        // With that battle judged there is no vote left to make.
        assertTrue(refusal(Vote.createNew()).endsWith("Not found"));
    }

    @Test
    public void aRecordingIsRatedOnceAndTheRatingIsAmongTheUsers() {
        account("ivy", "secret1");
        User ivy = signIn("ivy", "secret1");
        Recording recording = Recording.fetch(101, true, false).toBlocking().first();
        // Rating returns the new rating as text, 4 becoming "4.0".
        assertEquals("4.0", recording.rate(4).toBlocking().first());
        // The user learns of the rating later, so the test waits; a second rating is then refused.
        await(() -> ivy.hasRated(recording));
        assertTrue(refusal(recording.rate(5)).endsWith("Recording Already Rated"));
    }

    @Test
    public void theCataloguesListsReadAsTheirCallersAskForThem() {
        List<Genre> genres = GenreManager.fetchGenres().toList().toBlocking().first();
        assertEquals(2, genres.size());
        Genre chill = genres.get(1);
        // Details are fetched and waited for before the genre's song lists are read.
        chill.fetchDetails().toBlocking().first();
        assertEquals(Arrays.asList("Sleepy Tape"), names(chill.fetchTopSongs()));
        // Page 1 and page 0 give the same two songs.
        assertEquals(Arrays.asList("Sleepy Tape", "Window Seat"), names(chill.fetchAllSongs(1)));
        assertEquals(Arrays.asList("Sleepy Tape", "Window Seat"), names(chill.fetchAllSongs(0)));

        List<Artist> artists = ArtistManager.fetchArtists().toList().toBlocking().first();
        assertEquals(3, artists.size());
        Artist artist = artists.get(0);
        artist.fetchDetails().toBlocking().first();
        assertEquals(Arrays.asList("Night Drive"), names(artist.fetchTopSongs()));

        List<String> tags = new ArrayList<String>();
        for (Hashtag tag : HashtagManager.fetchTags().toList().toBlocking().first()) {
            tags.add(tag.name());
        }
        // Four tags in all, one of them nightdrive.
        assertEquals(4, tags.size());
        assertTrue(tags.contains("nightdrive"));

        assertEquals(Arrays.asList("Night Drive", "Dusty Keys", "Sleepy Tape"), names(SongManager.fetchRecommendedSongs(true)));
        assertEquals(Arrays.asList("Dusty Keys", "Vinyl Days"), names(SongManager.fetchClassicSongs(true)));
        assertEquals(Arrays.asList("Window Seat"), names(Song.fetch(16, true).toBlocking().first().fetchSimilarSongs()));
        assertEquals("Sleepy Tape", SongManager.fetchPopularSongs(2, true).toBlocking().first().name());
        // The first page of all songs holds 10.
        assertEquals(10, SongManager.fetchAllSongs(1, true).toList().toBlocking().first().size());
    }

    @Test
    public void aSongIsFetchedOnADeviceThatWritesPersianDigits() {
        Locale device = Locale.getDefault();
        // Numbers formatted with the default locale may come out in Persian digits; fetching song
        // 16 must still find it.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals("Sleepy Tape", Song.fetch(16, true).toBlocking().first().name());
        } finally {
            // The device's locale comes back so later tests are unaffected.
            Locale.setDefault(device);
        }
    }

    @Test
    public void recordingListsAndARecordingsFilesDownload() {
        account("ivy", "secret1");
        User ivy = signIn("ivy", "secret1");
        List<Recording> recommended = ivy.fetchRecommendedRecordings().toList().toBlocking().first();
        // The user's recommended recordings match in number the manager's first page of 20.
        assertEquals(RecordingManager.fetchRecommendedRecordings(1, 20).toList().toBlocking().first().size(), recommended.size());
        List<Recording> chill = RecordingManager.fetchPopularRecordings(0, 2, null, null).toList().toBlocking().first();
        // Filtering the popular list by genre gives some recordings but fewer than the unfiltered
        // list, and each is of one of that genre's two songs.
        assertTrue(chill.size() > 0 && chill.size() < RecordingManager.fetchRecordings(0, 0, null, null, null).toList().toBlocking().first().size());
        for (Recording recording : chill) {
            assertTrue(Arrays.asList("Sleepy Tape", "Window Seat").contains(recording.name()));
        }

        bindable(DownloadService.class, Robolectric.setupService(DownloadService.class));
        Recording recording = recommended.get(0);
        // Deleting the media file makes the download fetch it again.
        new File(recording.mediaFilename()).delete();
        // The service answers on the main thread, so the test waits on it rather than blocking it.
        List<Object> ended = new ArrayList<Object>();
        Observable<Integer> files = recording.fetchFiles();
        // Errors and completion are gathered in ended; progress values are ignored.
        files.subscribe(progress -> { }, ended::add, () -> ended.add("completed"));
        await(() -> !ended.isEmpty());
        assertEquals("completed", ended.get(0));
        // The media file now has content.
        assertTrue(new File(recording.mediaFilename()).length() > 0);
        // The service is let go, and a screen that asks for the same download later hears its end.
        await(() -> shadowOfApp().getBoundServiceConnections().stream()
                .noneMatch(connection -> connection.getClass().getSimpleName().equals("DownloadListener")));
        // A second subscription to the same Observable completes too, as the second entry.
        files.subscribe(progress -> { }, ended::add, () -> ended.add("completed"));
        await(() -> ended.size() == 2);
        assertEquals("completed", ended.get(1));
    }

    @Test
    public void everySectionOfASearchThatFailsEndsWithItsError() {
        // This server answers a search that names no type with an error.
        Search search = new Search("drive");
        // Sections end on io threads, so their ends are gathered in a list that takes concurrent
        // adds.
        List<Object> ended = new CopyOnWriteArrayList<Object>();
        for (Observable<? extends SearchResult> section : Arrays.asList(search.fetchSongs(), search.fetchArtists(),
                search.fetchUsers(), search.fetchBestMatch())) {
            section.subscribeOn(Schedulers.io()).subscribe(result -> { }, ended::add, () -> ended.add("completed"));
        }
        // search() starts the request; its error is swallowed here so no unhandled error is
        // thrown, and each section reports the failure itself.
        search.search().subscribe(done -> { }, error -> { });
        await(() -> ended.size() == 4);
        for (Object end : ended) {
            // All four ends are errors; none completed.
            assertTrue(end instanceof Throwable);
        }
    }

    /**
     * Blocks for all the songs and keeps their names in the order they came.
     */
    private static List<String> names(Observable<Song> songs) {
        List<String> list = new ArrayList<String>();
        for (Song song : songs.toList().toBlocking().first()) {
            list.add(song.name());
        }
        return list;
    }
}
