/*
 * Runs one server search and splits the response into four sections: songs, artists, users and a
 * best match, each parsed lazily and kept once parsed. search() sends the query, and its response
 * handler stores each section under that section's own lock. Storing clears earlier results and
 * starts that section's fetch at once. Each fetch method returns the stored results if parsing has
 * finished. Otherwise it returns one shared, replaying Observable that waits for the section,
 * parses it, stores the list and copies the beans into the SearchBean. A recorded search failure
 * makes waiting fetches end with that error.
 */
package com.dorvira.model.data.search;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.artist.ArtistList;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.genre.Genre;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.song.SongList;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserList;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Search extends DorviRaData {

    /**
     * One lock per section, so storing or parsing one section never blocks the others; each guards
     * the writes to that section's parsed result, pending Observable, JSON and bean list.
     */
    private final Object mFetchArtistsSyncObject = new Object();
    private final Object mFetchSongsSyncObject = new Object();
    private final Object mFetchUsersSyncObject = new Object();
    private final Object mFetchBestMatchSyncObject = new Object();

    /**
     * Non-null while a section's fetch is pending. fetchSongs, fetchArtists and fetchUsers clear
     * theirs when parsing ends or fails, so later calls read the stored list or build a fresh one.
     * The best-match one is not cleared when it completes.
     */
    private Observable<SearchResult> mFetchArtistsObservable, mFetchSongsObservable,
            mFetchUsersObservable, mFetchBestMatchObservable;
    /**
     * Raw response sections set by the store methods; while one is null, its fetch keeps polling.
     */
    private ServerResponse mArtistsJSON, mSongsJSON, mUsersJSON, mBestMatchJSON;
    /**
     * Parsed results, null until a fetch completes; once set, fetch calls emit them without any
     * waiting.
     */
    private ArtistList mArtists;
    private SongList mSongs;
    private UserList mUsers;
    /**
     * Set inside the best-match mapping once the matched item has been fetched.
     */
    private BestMatchSearchResult mBestMatch;
    /**
     * Set when the search request fails, so that fetches waiting for a section end with the error.
     */
    private volatile Throwable mSearchError;

    /**
     * Only the query string is set here; the id is 0, and no results exist until search() has been
     * subscribed and its response stored.
     */
    public Search(String searchString) {
        super(0);
        bean().mSearchString = searchString;
    }

    /**
     * Rebuilds a Search around an existing bean; the section fields of this object still start
     * null.
     */
    protected Search(SearchBean bean) {
        super(bean);
    }

    @Override
    public SearchBean bean() {
        return (SearchBean) mBean;
    }

    @Override
    protected SearchBean createBean(long id) {
        return new SearchBean(id);
    }

    /**
     * Nothing is read from JSON here; results arrive only through the response handler of
     * search().
     */
    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {

    }

    public Observable<Search> search() {
        // A genre id of 0 means no genre filter, because search(long) omits genre_id for 0.
        return search(0);
    }

    public Observable<Search> search(long genreId) {
        StringBuilder urlString = new StringBuilder();
        urlString.append(DorviRaEngine.engine().dorviRaAPIURL());
        urlString.append("/search");
        RequestParams params;
        // The query is the string given at construction, sent as the query parameter.
        params = new RequestParams("query", bean().mSearchString);
        if (genreId != 0) {
            params.add("genre_id", String.format(Locale.US, "%d", genreId));
        }

        // Emits this Search for each response after its four sections have been stored; nothing is
        // requested until the Observable is subscribed.
        return DorviRaEngine.engine().serverRequestManager().
                executeAPIGet(urlString.toString(), params).flatMap(new JSONToSearchResults())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Clearing on each subscription keeps a failure from an earlier search
                        // from ending the fetches of this one at once.
                        mSearchError = null;
                    }
                }).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // doOnError sees both request failures and any error thrown by
                        // JSONToSearchResults.
                        mSearchError = throwable;
                    }
                });
    }

    /**
     * Resets the songs section before installing the new JSON. The stored list, the pending
     * Observable and the bean's song list are all cleared under the lock, so a second search
     * replaces results instead of adding to them.
     */
    private void storeSongs(ServerResponse songs) {
        synchronized (mFetchSongsSyncObject) {
            mSongs = null;
            mFetchSongsObservable = null;
            bean().mSongs.clear();
            mSongsJSON = new ServerResponse(songs, "songs");
        }
        // Subscribing right away starts parsing as soon as the section arrives, without waiting
        // for a caller; errorCatcher receives any failure, and later callers get the cached replay
        // or the stored list.
        fetchSongs().subscribe(DorviRaEngine.errorCatcher());
    }

    private void storeArtists(ServerResponse artists) {
        synchronized (mFetchArtistsSyncObject) {
            mArtists = null;
            mFetchArtistsObservable = null;
            bean().mArtists.clear();
            mArtistsJSON = new ServerResponse(artists, "artists");
        }
        // Same reset and immediate fetch as storeSongs, for the artists section.
        fetchArtists().subscribe(DorviRaEngine.errorCatcher());
    }

    private void storeUsers(ServerResponse users) {
        synchronized (mFetchUsersSyncObject) {
            mUsers = null;
            mFetchUsersObservable = null;
            bean().mUsers.clear();
            mUsersJSON = new ServerResponse(users, "users");
        }
        // Same reset and immediate fetch as storeSongs, for the users section.
        fetchUsers().subscribe(DorviRaEngine.errorCatcher());
    }

    private void storeBestMatch(ServerResponse bestMatch) {
        synchronized (mFetchBestMatchSyncObject) {
            mBestMatch = null;
            mFetchBestMatchObservable = null;
            // There is no bean list to clear for the best match; only the stored match, the
            // pending Observable and the JSON are replaced.
            mBestMatchJSON = new ServerResponse(bestMatch, "best_match");
        }
        // Starts the best-match lookup from fetchBestMatch as soon as the response arrives.
        fetchBestMatch().subscribe(DorviRaEngine.errorCatcher());
    }

    public Observable<? extends SearchResult> fetchQuickSearch() {

        // Takes the first result from each list section plus whatever the best-match fetch emits;
        // take(1) cuts songs, users and artists to one item each, and the merged items come in the
        // order they arrive.
        List<Observable<? extends SearchResult>> observableList = new ArrayList<>(4);

        observableList.add(fetchSongs().take(1));
        observableList.add(fetchUsers().take(1));
        observableList.add(fetchArtists().take(1));
        observableList.add(fetchBestMatch());

        // merge ends the whole stream on the first error from any section, so a failed best-match
        // lookup also stops results still pending from the other sections.
        return Observable.merge(observableList);
    }

    public Observable<? extends SearchResult> fetchSongs() {
        synchronized (mFetchSongsSyncObject) {
            // Parsing has finished: a new Observable over the stored list is returned, with no
            // waiting and no shared state.
            if (mSongs != null) {
                return Observable.from(mSongs);
            }
            // Only one pending Observable exists per section, so callers arriving while parsing is
            // under way share it instead of starting a second parse.
            if (mFetchSongsObservable == null) {
                mFetchSongsObservable = Observable.create(new Observable.OnSubscribe<SearchResult>() {
                    @Override
                    public void call(@NotNull final Subscriber<? super SearchResult> subscriber) {
                        // Polls every 5 ms until storeSongs supplies the section, blocking the
                        // subscribing thread; observeOn moves only the emissions, not this loop.
                        // wait() needs the monitor of this OnSubscribe, hence the synchronized
                        // block. Nothing notifies it, so it acts as a timed sleep. A failed search
                        // or an interrupt ends the wait with an error; an interrupt is logged.
                        while (mSongsJSON == null) {
                            if (mSearchError != null) {
                                synchronized (mFetchSongsSyncObject) {
                                    // Clearing the field means a call after a new search builds a
                                    // fresh Observable instead of replaying this cached error.
                                    mFetchSongsObservable = null;
                                }
                                subscriber.onError(mSearchError);
                                return;
                            }
                            synchronized (this) {
                                try {
                                    wait(5);
                                    logDebug("Wait for songs");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                    synchronized (mFetchSongsSyncObject) {
                                        mFetchSongsObservable = null;
                                    }
                                    subscriber.onError(e);
                                    return;
                                }
                            }
                        }
                        // Songs are collected into a local list first, so mSongs is set only after
                        // every song has been parsed and callers never see a partial list.
                        final SongList tempSongs = new SongList();
                        Observable.just(mSongsJSON).flatMap(new Song.JSONToSongs()).
                                doOnNext(new Action1<Song>() {
                                    @Override
                                    public void call(Song object) {
                                        tempSongs.add(object);
                                    }
                                }).
                                doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (mFetchSongsSyncObject) {
                                            // Publishing the list and clearing the pending
                                            // Observable under the same lock means a concurrent
                                            // fetchSongs sees either the pending Observable or the
                                            // finished list.
                                            mSongs = tempSongs;
                                            logDebug("Got the songs");
                                            for (Song song : mSongs) {
                                                // Copies each song's bean into the SearchBean's
                                                // list, which storeSongs cleared first, so it holds
                                                // only this search's songs.
                                                bean().mSongs.add(song.bean());
                                            }
                                            mFetchSongsObservable = null;
                                        }
                                    }
                                }).
                                doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        synchronized (mFetchSongsSyncObject) {
                                            // On a parse error the pending Observable is dropped,
                                            // so the next call starts over; the error still
                                            // reaches the subscriber.
                                            mFetchSongsObservable = null;
                                        }
                                    }
                                }).
                                subscribe(subscriber);
                    }
                }).observeOn(Schedulers.computation()).publish().refCount().cache();
            }
            // observeOn moves emissions to the computation scheduler, publish().refCount() shares
            // one upstream, and cache() replays every item and the terminal event to later
            // subscribers, so each section is parsed once per pending Observable.
            return mFetchSongsObservable;
        }
    }

    /**
     * Same lifecycle as fetchSongs for the artists section: it returns the stored list first,
     * otherwise the shared pending Observable, which waits for storeArtists, parses with
     * Artist.JSONToArtists and stores the list.
     */
    public Observable<? extends SearchResult> fetchArtists() {
        synchronized (mFetchArtistsSyncObject) {
            if (mArtists != null) {
                return Observable.from(mArtists);
            }
            if (mFetchArtistsObservable == null) {
                mFetchArtistsObservable = Observable.create(new Observable.OnSubscribe<SearchResult>() {
                    @Override
                    public void call(@NotNull final Subscriber<? super SearchResult> subscriber) {
                        // Polling loop as in fetchSongs, here waiting on mArtistsJSON.
                        while (mArtistsJSON == null) {
                            if (mSearchError != null) {
                                synchronized (mFetchArtistsSyncObject) {
                                    mFetchArtistsObservable = null;
                                }
                                subscriber.onError(mSearchError);
                                return;
                            }
                            synchronized (this) {
                                try {
                                    wait(5);
                                    logDebug("Wait for artists");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                    synchronized (mFetchArtistsSyncObject) {
                                        mFetchArtistsObservable = null;
                                    }
                                    subscriber.onError(e);
                                    return;
                                }
                            }
                        }
                        // Artists go into a local list first, so mArtists is never seen
                        // half-filled.
                        final ArtistList tempArtists = new ArtistList();
                        Observable.just(mArtistsJSON).flatMap(new Artist.JSONToArtists()).
                                doOnNext(new Action1<Artist>() {
                                    @Override
                                    public void call(Artist object) {
                                        tempArtists.add(object);
                                    }
                                }).
                                doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (mFetchArtistsSyncObject) {
                                            // Under the lock, the finished list and the cleared
                                            // pending Observable become visible together.
                                            mArtists = tempArtists;
                                            logDebug("Got the artists");
                                            for (Artist artist : mArtists) {
                                                bean().mArtists.add(artist.bean());
                                            }
                                            mFetchArtistsObservable = null;
                                        }
                                    }
                                }).
                                doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        synchronized (mFetchArtistsSyncObject) {
                                            // Dropped on parse failure so that a later call can
                                            // try again.
                                            mFetchArtistsObservable = null;
                                        }
                                    }
                                }).
                                subscribe(subscriber);
                    }
                }).observeOn(Schedulers.computation()).publish().refCount().cache();
            }
            return mFetchArtistsObservable;
        }
    }

    /**
     * Users counterpart of fetchSongs, parsing with User.JSONToUsers and filling bean().mUsers.
     */
    public Observable<? extends SearchResult> fetchUsers() {
        synchronized (mFetchUsersSyncObject) {
            if (mUsers != null) {
                return Observable.from(mUsers);
            }
            if (mFetchUsersObservable == null) {
                mFetchUsersObservable = Observable.create(new Observable.OnSubscribe<SearchResult>() {
                    @Override
                    public void call(@NotNull final Subscriber<? super SearchResult> subscriber) {
                        // Ends once storeUsers has set mUsersJSON, or with the search error or an
                        // interrupt.
                        while (mUsersJSON == null) {
                            if (mSearchError != null) {
                                synchronized (mFetchUsersSyncObject) {
                                    mFetchUsersObservable = null;
                                }
                                subscriber.onError(mSearchError);
                                return;
                            }
                            synchronized (this) {
                                try {
                                    wait(5);
                                    logDebug("Wait for users");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                    synchronized (mFetchUsersSyncObject) {
                                        mFetchUsersObservable = null;
                                    }
                                    subscriber.onError(e);
                                    return;
                                }
                            }
                        }
                        final UserList tempUsers = new UserList();
                        Observable.just(mUsersJSON).flatMap(new User.JSONToUsers()).
                                doOnNext(new Action1<User>() {
                                    @Override
                                    public void call(User object) {
                                        tempUsers.add(object);
                                    }
                                }).
                                doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (mFetchUsersSyncObject) {
                                            // Set under the lock, together with clearing the
                                            // pending Observable, once every user has been parsed.
                                            mUsers = tempUsers;
                                            logDebug("Got the users");
                                            for (User user : mUsers) {
                                                bean().mUsers.add(user.bean());
                                            }
                                            mFetchUsersObservable = null;
                                        }
                                    }
                                }).
                                doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        synchronized (mFetchUsersSyncObject) {
                                            mFetchUsersObservable = null;
                                        }
                                    }
                                }).
                                subscribe(subscriber);
                    }
                }).observeOn(Schedulers.computation()).publish().refCount().cache();
            }
            return mFetchUsersObservable;
        }
    }

    /**
     * Resolves the best-match section into one result. A stored match is emitted directly.
     * Otherwise a shared, cached Observable waits for the section and fetches the matched item.
     */
    public Observable<? extends SearchResult> fetchBestMatch() {
        synchronized (mFetchBestMatchSyncObject) {
            if (mBestMatch != null) {
                return Observable.just(mBestMatch);
            }
            if (mFetchBestMatchObservable == null) {
                mFetchBestMatchObservable = Observable.create(new Observable.OnSubscribe<SearchResult>() {
                    @Override
                    public void call(@NotNull final Subscriber<? super SearchResult> subscriber) {

                        // Same wait as the list sections, here waiting on mBestMatchJSON.
                        while (mBestMatchJSON == null) {
                            if (mSearchError != null) {
                                synchronized (mFetchBestMatchSyncObject) {
                                    mFetchBestMatchObservable = null;
                                }
                                subscriber.onError(mSearchError);
                                return;
                            }
                            synchronized (this) {
                                try {
                                    wait(5);
                                    logDebug("Wait for best match");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                    synchronized (mFetchBestMatchSyncObject) {
                                        mFetchBestMatchObservable = null;
                                    }
                                    subscriber.onError(e);
                                    return;
                                }
                            }
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = mBestMatchJSON.jsonObject();
                            // The type field picks which kind of item to fetch; every type reads
                            // id, and artist and genre also read name.
                            if (jsonObject.has("type")) {
                                String type = jsonObject.getString("type");
                                long id = jsonObject.getLong("id");
                                // For a section of type artist with id 7, this calls
                                // Artist.fetch(7, name) and wraps the artist, copying only its
                                // name and image URL.
                                if (type.equals("artist")) {
                                    String name = jsonObject.getString("name");

                                    Artist.fetch(id, name).map(new Func1<Artist, SearchResult>() {
                                        @Override
                                        public SearchResult call(Artist artist) {
                                            synchronized (mFetchBestMatchSyncObject) {
                                                // Stored under the lock, so the next fetchBestMatch
                                                // call returns it directly instead of the cached
                                                // Observable.
                                                mBestMatch = new BestMatchSearchResult(artist);
                                                return mBestMatch;
                                            }
                                        }
                                    }).subscribe(subscriber);

                                } else if (type.equals("user")) {

                                    // Users, like songs below, are fetched by id alone; no name is
                                    // read from the section.
                                    User.fetch(id, true).map(new Func1<User, SearchResult>() {
                                        @Override
                                        public SearchResult call(User user) {
                                            synchronized (mFetchBestMatchSyncObject) {

                                                mBestMatch = new BestMatchSearchResult(user);
                                                return mBestMatch;
                                            }
                                        }
                                    }).subscribe(subscriber);

                                } else if (type.equals("song")) {

                                    Song.fetch(id, true).map(new Func1<Song, SearchResult>() {
                                        @Override
                                        public SearchResult call(Song song) {
                                            synchronized (mFetchBestMatchSyncObject) {
                                                mBestMatch = new BestMatchSearchResult(song);
                                                return mBestMatch;
                                            }
                                        }
                                    }).subscribe(subscriber);
                                } else if (type.equals("genre")) {
                                    String name = jsonObject.getString("name");

                                    // Genres, like artists, pass the section's name along with the
                                    // id.
                                    Genre.fetch(id, name).map(new Func1<Genre, SearchResult>() {
                                        @Override
                                        public SearchResult call(Genre genre) {
                                            synchronized (mFetchBestMatchSyncObject) {
                                                mBestMatch = new BestMatchSearchResult(genre);
                                                return mBestMatch;
                                            }
                                        }
                                    }).subscribe(subscriber);
                                }
                            }
                            else {
                                // A section without a type means there is no best match, so the
                                // subscriber completes with no item. This Observable is not
                                // cleared, so later calls replay that empty result until the next
                                // search.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }
                        } catch (JSONException e) {
                            // A missing id or name, or an unreadable section, ends here. The error
                            // reaches the subscriber only if it is still subscribed, and the
                            // cached Observable replays it until the next search.
                            e.printStackTrace();
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(e);
                            }
                        }
                    }
                }).observeOn(Schedulers.computation()).publish().refCount().cache();
            }

            // Returns the cached Observable from an earlier call or the one just built, with
            // observeOn, publish().refCount() and cache() applied as in the list fetches.
            return mFetchBestMatchObservable;
        }
    }

    /**
     * Response handler for search(): it stores the best match, songs, artists and users in that
     * order, each of which also starts its fetch, then emits the Search itself so subscribers can
     * ask for the sections.
     */
    private class JSONToSearchResults implements Func1<ServerResponse, Observable<Search>> {

        @Override
        public Observable<Search> call(ServerResponse serverResponse) {

            // All four store calls read the same response; each one wraps its own key from it
            // under its own lock.
            storeBestMatch(serverResponse);
            storeSongs(serverResponse);
            storeArtists(serverResponse);
            storeUsers(serverResponse);

            // Emitted after all store calls return; sections may still be parsing, so the fetch
            // methods may still wait or replay.
            return Observable.just(Search.this);
        }
    }
}
