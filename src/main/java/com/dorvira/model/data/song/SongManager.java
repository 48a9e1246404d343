package com.dorvira.model.data.song;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Recommended, classic and per-genre popular observables are kept in static fields and read or
 * replaced only while holding mQuerySyncObject.
 */
public class SongManager extends DorviRaDataManager {

    private static Observable<Song> mRecommendedSongsObservable;
    private static Observable<Song> mClassicSongsObservable;
    private static Map<Long, Observable<Song>> mPopularSongsObservables = new HashMap<>();
    private static Observable<Song> mMoreSongsByArtistObservable;
    private static final Object mQuerySyncObject = new Object();

    /**
     *
     * @param fetchFromServer set to true to force querying the server
     * @return a {@link Song} {@link rx.Observable}
     */
    public static Observable<Song> fetchRecommendedSongs(boolean fetchFromServer) {
        // Holding the lock means concurrent callers get the same cached observable instead of each
        // starting its own request.
        synchronized (mQuerySyncObject) {
            if (fetchFromServer || mRecommendedSongsObservable == null) {
                String apiURL = DorviRaEngine.engine().dorviRaAPIURL();
                Observable<ServerResponse> recommendedSongsObservable = DorviRaEngine.engine().serverRequestManager().
                        executeAPIGet(apiURL + "/songs/recommended");
                // cache() replays the parsed songs to every later subscriber, so repeated calls
                // without fetchFromServer reuse one response.
                mRecommendedSongsObservable = recommendedSongsObservable.flatMap(new Song.JSONToSongs()).
                        publish().refCount().cache();
            }
            return mRecommendedSongsObservable;
        }
    }

    /**
     *
     * @param fetchFromServer set to true to force querying the server
     * @return a {@link Song} {@link rx.Observable}
     */
    public static Observable<Song> fetchClassicSongs(boolean fetchFromServer) {
        synchronized (mQuerySyncObject) {
            if (fetchFromServer || mClassicSongsObservable == null) {
                String apiURL = DorviRaEngine.engine().dorviRaAPIURL();
                Observable<ServerResponse> classicSongsObservable = DorviRaEngine.engine().serverRequestManager().
                        executeAPIGet(apiURL + "/songs/classics");
                mClassicSongsObservable = classicSongsObservable.flatMap(new Song.JSONToSongs()).
                        publish().refCount().cache();
            }
            return mClassicSongsObservable;
        }
    }

    /**
     *
     * @param genreId id of the {@link Genre} for which to fetch popular songs. Pass 0 to fetch
     *              popular songs for all genres.
     * @param fetchFromServer set to true to force querying the server
     * @return a {@link Song} {@link rx.Observable}
     */
    public static Observable<Song> fetchPopularSongs(final long genreId, final boolean fetchFromServer) {
        synchronized (mQuerySyncObject) {
            // One cached observable per genre id, with 0 as the key for all genres;
            // fetchFromServer replaces that entry.
            if (!fetchFromServer && mPopularSongsObservables.containsKey(genreId)) {
                return mPopularSongsObservables.get(genreId);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(DorviRaEngine.engine().dorviRaAPIURL());
                stringBuilder.append("/songs");
                stringBuilder.append("/popular");
                RequestParams queryParams = new RequestParams();
                // Genre 0 sends no genre_id, so the server returns popular songs across all
                // genres.
                if (genreId != 0) {
                    queryParams.add("genre_id", String.format(Locale.US, "%d", genreId));
                } // else, fetch popular songs for all genres
                Observable<ServerResponse> fetcher = DorviRaEngine.engine().serverRequestManager().
                        executeAPIGet(stringBuilder.toString(), queryParams);
                Observable<Song> observable = fetcher.flatMap(new Song.JSONToSongs()).publish().refCount().cache();
                mPopularSongsObservables.put(genreId, observable);
                return observable;
            }
        }
    }

    /**
     *
     * @param page the number of page to fetch from all the available songs
     * @param fetchFromServer set to true to force querying the server
     * @return a {@link Song} {@link rx.Observable}
     */
    public static Observable<Song> fetchAllSongs(int page, boolean fetchFromServer) {
        // Every call sends a new request and nothing is stored. With itemsPerPage 20 and page 3
        // the query is per_page=20&page=3.
        String apiURL = DorviRaEngine.engine().dorviRaAPIURL();
        RequestParams requestParams = new RequestParams("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().
                itemsPerPage()), "page", String.format(Locale.US, "%d", page));
        Observable<ServerResponse> allSongsObservable = DorviRaEngine.engine().serverRequestManager().
                executeAPIGet(apiURL + "/songs", requestParams);
        return allSongsObservable.flatMap(new Song.JSONToSongs());
    }

    /**
     *
     * @param artistId the id of the artist for whom to fetch more songs
     * @param fetchFromServer set to true to force querying the server
     * @return a {@link Song} {@link rx.Observable}
     */
    public static Observable<Song> fetchMoreSongsByArtist(long artistId, boolean fetchFromServer) {
        // A new request and observable are built on every call; the result is not kept in any
        // field.
        synchronized (mQuerySyncObject) {
            String apiURL = DorviRaEngine.engine().dorviRaAPIURL();
            Observable<ServerResponse> moreSongsByArtistObservable = DorviRaEngine.engine().
                    serverRequestManager().executeAPIGet(apiURL + "/artists/" + artistId + "/songs");
            return moreSongsByArtistObservable.flatMap(new Song.JSONToSongs()).
                    publish().refCount().cache();
        }
    }

    /**
     *
     * @param songIds the ids of the songs to fetch
     * @return a noncached observable
     */
    private static Observable<Song> fetchSongs(@NotNull long[] songIds) {
        final Observable<Song> observable;
        // No request for an empty id array; the empty observable completes at once. TracksToSongs
        // depends on this when every track already has its song.
        if (songIds.length == 0) {
            observable = Observable.empty();
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(DorviRaEngine.engine().dorviRaAPIURL());
            stringBuilder.append("/songs");
            StringBuilder only = new StringBuilder();
            // Joins the ids with commas and no trailing comma: {4, 9, 12} becomes "4,9,12".
            for (int i = 0; i < songIds.length; ++i) {
                only.append(songIds[i]);
                if (i < songIds.length - 1) {
                    only.append(",");
                }
            }
            RequestParams requestParams = new RequestParams();
            requestParams.add("only", only.toString());
            Observable<ServerResponse> fetcher = DorviRaEngine.engine().serverRequestManager().
                    executeAPIGet(stringBuilder.toString(), requestParams);
            observable = fetcher.flatMap(new Song.JSONToSongs());
        }
        return observable;
    }

    /**
     * Add a {@link Song} to DorviRa from {@link https://soundcloud.com/}
     * @param soundCloudId the id of the {@link Song} in {@link https://soundcloud.com/}
     * @param packId Optional id of the {@link PackData} to which to add this {@link Song}, 0 if not set
     * @return an 'observable' for this server call, if the server call was successful then the 'Boolean'
     * <b>true</b> will be returned by the observer
     */
    public static Observable<Boolean> addFromSoundCloud(long soundCloudId, long packId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DorviRaEngine.engine().dorviRaAPIURL());
        stringBuilder.append("/songs");
        RequestParams requestParams = new RequestParams();
        // If the token lookup throws BadLoginException, the stack trace is printed and the
        // returned observable emits that error without posting.
        try {
            requestParams.add("user_token", UserManager.loggedInUser().token());
        } catch (BadLoginException e) {
            e.printStackTrace();
            return Observable.<Boolean>error(e);
        }
        requestParams.add("song[soundcloud_id]", String.format(Locale.US, "%d", soundCloudId));
        // A packId of 0 or below leaves out song[pack_id].
        if (packId > 0) {
            requestParams.add("song[pack_id]", String.format(Locale.US, "%d", packId));
        }
        Observable<ServerResponse> fetcher = DorviRaEngine.engine().serverRequestManager().
                executeAPIPost(stringBuilder.toString(), requestParams);
        // The response body is not inspected; every emitted response becomes true.
        return fetcher.map(new Func1<ServerResponse, Boolean>() {
            @Override
            public Boolean call(ServerResponse serverResponse) {
                return true;
            }
        });
    }

    /**
     * Tracks that already have a song fetch it through the track; all others are batched into one
     * fetchSongs request, and the results are merged.
     */
    public static class TracksToSongs implements Func1<List<Track>, Observable<Song>> {
        @Override
        public Observable<Song> call(@NotNull final List<Track> tracks) {
            // First pass counts the missing songs so the id array is sized exactly.
            int numSongsToGet = 0;
            for (int i = 0; i < tracks.size(); ++i) {
                if (!tracks.get(i).hasSong()) {
                    ++numSongsToGet;
                }
            }
            List<Observable<Song>> observables = new ArrayList<>();
            int currentIndex = 0;
            long songIdsToFetch[] = new long[numSongsToGet];
            for (int i = 0; i < tracks.size(); ++i) {
                final Track track = tracks.get(i);
                if (!track.hasSong()) {
                    songIdsToFetch[currentIndex++] = tracks.get(i).songId();
                } else {
                    observables.add(track.fetchSong());
                }
            }
            observables.add(SongManager.fetchSongs(songIdsToFetch));
            // merge emits songs as they arrive, not in track order.
            Observable<Song> mergedObservables = Observable.merge(observables);
            return mergedObservables.doOnNext(new Action1<Song>() {
                @Override
                public void call(Song song) {
                    // Each song goes to the first track with its id, and that track is removed
                    // from the caller's list, so a repeated id is matched to the next track. The
                    // list must be mutable. The break is needed because continuing the for-each
                    // after remove would throw ConcurrentModificationException.
                    for (Track track : tracks) {
                        if (track.songId() == song.id()) {
                            track.setSong(song);
                            tracks.remove(track);
                            break;
                        }
                    }
                }
            });
        }
    }

}
