/*
 * Represents one artist backed by an ArtistBean and loads its data from the API through RxJava
 * observables. The static fetch keeps one shared, cached request per artist id in a map guarded by
 * a lock, and each request removes its entry when it ends, so a later call starts fresh. Server
 * replies pass through JSONToArtists, which finds the artist objects and hands each to parse;
 * parse builds an Artist and fills optional fields through the extract hooks. Instance methods
 * fetch details and song pages from URLs under /artists/<id> on the engine's API base.
 */
package com.dorvira.model.data.artist;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaCategoryDBData;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Contains information about an artist.
 */
public class Artist extends DorviRaCategoryDBData {
    /**
     * Key holding the artist array in replies from API version 3 on; see JSONToArtists.
     */
    public static final String JSON_TYPE        = "artists";
    private static final String ARTIST_NAME      = "name";          // Name of artist
    private static final String PROFILE          = "profile";       // Artist's profile
    private static final String IMAGE_URL        = "image_url";     // URL to artist's thumbnail

    // Synchronization object for fetching artists
    private static final Object mFetchArtistSyncObject = new Object();

    // Stores fetch artist observables
    private static final Map<Long, Observable<Artist>> mArtistObservables = new HashMap<>();

    public Artist(ArtistBean bean) {
        super(bean);
    }

    public Artist(long id, String name) {
        super(id, name);
    }

    @Override
    public ArtistBean bean() {
        // Relies on mBean being an ArtistBean, as passed to the bean constructor or built by
        // createBean.
        return (ArtistBean)mBean;
    }

    // Create a suitable bean instance for this class
    @Override
    protected DorviRaDataBean createBean(long id) {
        return new ArtistBean(id);
    }

    // Returns the type of search result this is
    @Override
    public SearchResult.SearchResultType type() {
        return SearchResult.SearchResultType.ARTIST;
    }

    /**
     * Null until a parsed reply contains a profile key.
     */
    public String profile() {
        return bean().profile();
    }

    @Override
    public Observable<Artist> fetchDetails() {
        // The lock guards mFetchDetailsObservable, so concurrent callers share one request instead
        // of each starting their own.
        synchronized (mFetchDetailsSyncObject) {
            Observable observable;

            if (hasDetails()) {
                // If the artist already has its details, publish it
                observable = Observable.just(this);
            } else {
                // The field is set only while a request is live, because doOnTerminate clears it.
                // publish().refCount() shares one HTTP subscription among concurrent subscribers,
                // and cache() replays the result to late ones.
                if (mFetchDetailsObservable == null) {
                    // Get artist info server URL
                    String urlString = DorviRaEngine.engine().dorviRaAPIURL() +  "/artists/" + id();

                    // Get artist information
                    mFetchDetailsObservable =
                            DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString).
                                    flatMap(new JSONToCategory()).
                                    cast(Artist.class).
                                    doOnTerminate(new Action0() {
                                        @Override
                                        public void call() {
                                            // Clearing under the same lock lets a later call start
                                            // a new request if details are still missing after
                                            // success or error.
                                            synchronized (mFetchDetailsSyncObject) {
                                                mFetchDetailsObservable = null;
                                            }
                                        }
                                    }).
                                    publish().
                                    refCount().
                                    cache();
                }

                observable = mFetchDetailsObservable;
            }

            return observable;
        }
    }

    /**
     * Pages songs from the artist resource itself rather than from its /songs path.
     */
    @Override
    protected Observable<Song> fetchAllSongsRemotely(int page) {
        // Get a list of songs for this artist
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/artists/" + id();

        // Paging parameters
        RequestParams nameValuePairs = new RequestParams("per_page",
                String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()),
                "page",
                String.format(Locale.US, "%d", page));

        // With itemsPerPage 20 and page 3, the request carries per_page=20 and page=3. Locale.US
        // keeps the digits ASCII whatever the device locale.
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).
                map(new Func1<ServerResponse, ServerResponse>() {
                    @Override
                    public ServerResponse call(ServerResponse serverResponse) {
                        // Builds a new ServerResponse from the reply and the key "all_songs"
                        // before Song.JSONToSongs parses it; fetchAllSongsNew parses its reply
                        // directly.
                        return new ServerResponse(serverResponse, "all_songs");
                    }
                }).
                flatMap(new Song.JSONToSongs()).
                doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        // Runs after completion or error, resetting the inherited songs observable
                        // field.
                        mFetchAllSongsObservable = null;
                    }
                });
    }

    /**
     * Same paging parameters as fetchAllSongsRemotely, but against /artists/<id>/songs.
     */
    public Observable<Song> fetchAllSongsNew(int page) {
        // Get a list of songs for this artist
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/artists/" + id() + "/songs";

        // Paging parameters
        RequestParams nameValuePairs = new RequestParams("per_page",
                String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()),
                "page",
                String.format(Locale.US, "%d", page));

        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).
                flatMap(new Song.JSONToSongs()).
                doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        mFetchAllSongsObservable = null;
                    }
                });
    }

    @NotNull
    public static Observable<Artist> fetch(long id,
                                           String name) {
        // The details request runs in the background, and its errors go to the engine's error
        // catcher. The artist is emitted at once with only its id and name, so a subscriber may
        // see it before its details arrive.
        final Artist artist = new Artist(id, name);
        artist.fetchDetails().subscribe(DorviRaEngine.errorCatcher());

        return Observable.just(artist);
    }

    @NotNull
    public static Observable<Artist> fetch(final long id,
                                               boolean fetchFromServer) {
        Observable<Artist> observable;

        // Holding the lock makes the lookup and the insert one step per id, so concurrent callers
        // for the same id get the same observable.
        synchronized (mFetchArtistSyncObject) {
            if (mArtistObservables.containsKey(id)) {
                observable = mArtistObservables.get(id);
            } else {
                // Observable.create defers fetchRemotely until the first subscription, so building
                // this chain sends no request. publish().refCount() shares that request, and
                // cache() keeps its artists for every later subscriber.
                Observable<Artist> artistObservable =
                        Observable.create(new Observable.OnSubscribe<Artist>() {
                            @Override
                            public void call(Subscriber<? super Artist> subscriber) {
                                Artist.fetchRemotely(id).subscribe(subscriber);
                            }
                        }).
                                // Publishing shares one subscription to the source among the subscribers
                                        publish().
                                // Keeps the source alive while subscribers are subscribed, but once they unsubscribe,
                                // the source observable unsubscribes
                                        refCount().
                                // Keep the observable and respond with the same artist every time we're asked for
                                        cache();

                // The following could be synchronized on a different object if we would like instead,
                // but since this is simple and both operations are only a check and assignment, it should
                // be ok to simply synchronize on the same object
                synchronized (mFetchArtistSyncObject) {
                    if (!mArtistObservables.containsKey(id))
                        mArtistObservables.put(id, artistObservable);
                }

                // Returned even when an entry already existed, but inside the lock the map check
                // makes that case unreachable here.
                observable = artistObservable;
            }
        }

        return observable;
    }

    /**
     * Sends only per_page, with no page number. The reply goes through JSONToArtists, which may
     * emit more than one artist.
     */
    @NotNull
    private static Observable<Artist> fetchRemotely(final long id) {
        // Get artist info server URL
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/artists/" + id;

        // Paging parameters
        RequestParams nameValuePairs = new RequestParams("per_page",
                String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));

        // Get artist information
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).
                flatMap(new JSONToArtists()).
                doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        // Removing the entry on completion or error makes the next fetch for this
                        // id send a new request. Subscribers already holding the cached observable
                        // still get its replayed result.
                        synchronized (mFetchArtistSyncObject) {
                            // Remove the stored fetch observable for this artist
                            if (mArtistObservables.containsKey(id))
                                mArtistObservables.remove(id);
                        }
                    }
                });
    }

    @NotNull
    private static Observable<Artist> parse(@NotNull JSONObject jsonObject,
                                                boolean mustRevalidate,
                                                String formattedExpiryTime) {
        Observable<Artist> observable;

        try {
            // Id and name are required: getLong and getString throw JSONException when either is
            // missing, and the catch turns that into an error observable instead of a thrown
            // exception.
            Artist artist = new Artist(jsonObject.getLong("id"),
                    jsonObject.getString(ARTIST_NAME));
            // Fills the remaining fields, passing along the expiry string derived from the
            // response's max age.
            artist.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
            observable = Observable.just(artist);
        } catch (JSONException e) {
            observable = Observable.error(e);
        }

        return observable;
    }

    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
        // Both keys are optional, and an absent key leaves the bean's current value unchanged.
        if (jsonObject.has(PROFILE))
            bean().mProfile = jsonObject.getString(PROFILE);
        if (jsonObject.has(IMAGE_URL))
            bean().mImageUrl = jsonObject.getString(IMAGE_URL);
    }

    @Override
    protected void doExtractMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
        // No mutable elements, currently
    }

    /**
     * Turns one server response into a stream of Artists, accepting either a list of artist
     * objects or a single one.
     */
    public static class JSONToArtists implements Func1<ServerResponse, Observable<Artist>> {
        @Override
        public Observable<Artist> call(ServerResponse response) {
            Observable<Artist> observable;

            try {
                // Try as a JSON array
                JSONArray jsonArray;

                // Before API version 3 the body is a bare array; from version 3 on, the array sits
                // under "artists".
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    jsonArray = response.jsonArray();
                } else {
                    jsonArray = response.jsonObject().getJSONArray(JSON_TYPE);
                }

                // Each element gets its own observable: a successful parse yields one artist, and
                // a JSON error yields an error observable.
                List<Observable<Artist>> observables = new ArrayList<>(jsonArray.length());

                for (int ii = 0; ii < jsonArray.length(); ii++) {
                    observables.add(parse(jsonArray.getJSONObject(ii), response.mustRevalidate(), formatExpiryTime(response.maxAge())));
                }

                // merge emits every parsed artist. An empty array gives a stream that completes
                // with no items, and any element that failed to parse ends the stream with its
                // error.
                observable = Observable.merge(observables);
            } catch (JSONException e) {
                e.printStackTrace();

                // Fallback for when reading the array throws JSONException: the whole body is
                // parsed as one artist, as for a reply describing a single artist.
                try {
                    // Try as a JSON object
                    observable = parse(response.jsonObject(), response.mustRevalidate(), formatExpiryTime(response.maxAge()));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // Both attempts failed, so the second error is emitted and the first is only
                    // printed.
                    observable = Observable.error(e1);
                }
            }

            return observable;
        }
    }
}
