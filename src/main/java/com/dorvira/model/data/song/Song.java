/*
 * Models a song backed by a SongBean. It parses song JSON into the bean, loads details (the artist
 * and the track for the engine's instrument), downloads the media and cover files, fetches similar
 * songs, and loads songs by id. In-flight requests are shared so that callers asking at the same
 * time get one observable. Details use an instance field, similar songs use a second instance
 * field, and downloads and fetches by id use static maps keyed by song id. Each shared entry is
 * cleared when its request ends, so a later call starts a new request. JSONToSongs reads list
 * responses in two forms: a bare array for API versions below 3, and for version 3 and later an
 * object with a "songs" array plus embedded artists and tracks, which it attaches to the matching
 * songs.
 */
package com.dorvira.model.data.song;

import android.os.Environment;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.artist.ArtistList;
import com.dorvira.model.data.database.DorviRaAudioDBData;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;

public class Song extends DorviRaAudioDBData
{
    public static final String JSON_TYPE = "songs";

    /**
     * Keys built with getJSONKey take one of two spellings chosen by the engine. The other keys
     * use the same spelling for every API version.
     */
    public static final String ARTIST_ID = DorviRaEngine.getJSONKey("artist_id", "artist");
    public static final String ARTIST_NAME = "artist";
    public static final String SONG_TITLE = "name";
    public static final String PRICE = DorviRaEngine.getJSONKey("price", "priceCode");
    public static final String PRICE_EURO = "price_euros";
    public static final String PRICE_DOLLAR = "price_dollars";
    public static final String PREVIEW_URL = DorviRaEngine.getJSONKey("preview_url", "previewUrl");
    public static final String COVER_URL = DorviRaEngine.getJSONKey("cover_url", "coverUrl");
    public static final String FEATURED = "featured";
    public static final String LISTEN_COUNT = DorviRaEngine.getJSONKey("listens_count", "listensCount");
    public static final String RECORD_COUNT = DorviRaEngine.getJSONKey("recordings_count", "recordingsCount");
    public static final String WRITERS = "writers";
    public static final String PUBLISHERS = "publishers";
    public static final String CATEGORY = "category";
    public static final String EXPLICIT = "explicit";
    public static final String TRACKS = DorviRaEngine.getJSONKey("instruments", "tracks");

    /**
     * Holds the running download for each song id. It is static, so separate Song objects with the
     * same id share one download. It is only read or changed inside blocks synchronized on
     * mFetchDetailsSyncObject.
     */
    private static final Map<Long,Observable<Integer>> mFetchFilesObservables = new HashMap<>();
    /**
     * Holds the running fetch for each song id, and is guarded by mFetchSongSyncObject. fetch adds
     * an entry and fetchRemotely removes it when the request ends.
     */
    private static final Map<Long,Observable<Song>> mSongObservables = new HashMap<>();

    /**
     * A static lock shared by fetch, fetchRemotely, fetchSimilarSongs and the clean-up callbacks
     * that clear their cached observables.
     */
    private static final Object mFetchSongSyncObject = new Object();

    private Artist mArtist;
    /**
     * Track wrappers kept alongside bean().mTracks. addTrack appends to both lists, and the
     * SongBean constructor builds one wrapper for each bean track.
     */
    private DorviRaDataList<Track> mTracks = new DorviRaDataList<>();
    /**
     * Non-null only while a details fetch is running. Its completion and error callbacks set it
     * back to null.
     */
    private Observable<Song> mFetchDetailsObservable;
    private Observable<Song> mSimilarSongsObservable;

    private Song(long id)
    {
        super(id);
    }

    /**
     * Builds a partial song from a recording, taking only the id, artist, title and cover URL.
     * Details are not marked as loaded.
     */
    public Song(Recording recording)
    {
        super(recording.songId());
        setArtist(new Artist(recording.artistId(), recording.songArtist()));
        bean().mTitle = recording.songTitle();
        bean().mCoverUrl = recording.songCoverUrl();
    }

    /**
     * Wraps an existing bean. An Artist wrapper is made only when the bean holds an artist, and
     * one Track wrapper is made for each TrackBean.
     */
    public Song(SongBean songBean)
    {
        super(songBean);
        if (songBean.artist() != null) {
            mArtist = new Artist(songBean.artist());
        }
        for (TrackBean trackBean:songBean.mTracks)
        {
            mTracks.add(new Track(trackBean));
        }
    }

    @Override
    public SongBean bean()
    {
        // createBean always makes a SongBean, so beans created from an id pass this cast.
        return (SongBean)mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id)
    {
        return new SongBean(id);
    }

    @Override
    public SearchResult.SearchResultType type()
    {
        return SearchResult.SearchResultType.SONG;
    }

    @Override
    public String name()
    {
        return title();
    }

    @Override
    public String imageUrl()
    {
        return coverUrl();
    }

    @Override
    public boolean hasVideo()
    {
        return false;
    }

    @NotNull
    public String artistName()
    {
        return bean().artistName();
    }

    @NotNull
    public String title()
    {
        return bean().title();
    }

    @NotNull
    public String coverUrl()
    {
        return bean().coverUrl();
    }

    @NotNull
    String coverFilename()
    {
        // The cover path is worked out from the cover URL on first use and then stored in the
        // bean.
        if (bean().coverFilename() == null)
            setCoverFilename();

        return bean().coverFilename();
    }

    @NotNull
    public String playsCount()
    {
        return bean().playsCount();
    }

    @NotNull
    public String recordingCount()
    {
        return bean().recordingCount();
    }

    public int price() {
        return bean().price();
    }

    public int price(String symbol) {
        return bean().price(symbol);
    }

    public boolean featured()
    {
        return bean().featured();
    }

    public long artistId()
    {
        return bean().artistId();
    }

    @NotNull
    public String writers()
    {
        return bean().writers();
    }

    @NotNull
    public String publishers()
    {
        return bean().publishers();
    }

    public String category()
    {
        return bean().category();
    }

    public boolean explicit()
    {
        return bean().explicit();
    }

    /**
     * If details are already loaded, this returns the song at once. If a fetch is running, it
     * returns that fetch. Otherwise it starts a new one. publish().refCount().cache() lets all
     * subscribers share one upstream subscription and replays the result to anyone who subscribes
     * late.
     */
    @Override
    @NotNull
    public Observable<Song> fetchDetails()
    {
        synchronized (mFetchDetailsSyncObject) {
            if (hasDetails()) {
                return Observable.just(Song.this);
            } else if (mFetchDetailsObservable != null) {
                return mFetchDetailsObservable;
            } else {
                List<Observable<? extends DorviRaData>> observables = new ArrayList<>();
                // Below API version 3 the artist is set while the JSON is parsed, so only the
                // track needs fetching. From version 3 on, the artist is fetched as well.
                if (DorviRaEngine.engine().dorviRaAPIVersion() >= 3) {
                    observables.add(fetchArtist());
                }

                observables.add(fetchTrack());

                // zip emits this song only after every listed fetch has emitted. If either fetch
                // fails, the whole observable fails, and the error callback clears the field so
                // the next call tries again.
                mFetchDetailsObservable =
                        Observable.zip(observables, new FuncN<Song>() {
                            @Override
                            public Song call(Object... objects) {
                                return Song.this;
                            }
                        }).doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                synchronized (mFetchDetailsSyncObject) {
                                    // Details are marked as loaded only on success, inside the
                                    // same lock that fetchDetails checks.
                                    setHasDetails();
                                    mFetchDetailsObservable = null;
                                }
                            }
                        }).doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                synchronized (mFetchDetailsSyncObject) {
                                    mFetchDetailsObservable = null;
                                }
                            }
                        }).publish().refCount().cache();

                return mFetchDetailsObservable;
            }
        }
    }

    /**
     * Returns the running download for this song id if there is one. Otherwise it downloads only
     * the missing files, media first and then cover. For example, with the media file present and
     * the cover missing, urlStrings holds only coverUrl() and filenames holds only
     * coverFilename(). When both files exist, it returns an observable that completes without
     * emitting anything.
     */
    @Override
    @NotNull
    public Observable<Integer> fetchFiles() {
        synchronized (mFetchDetailsSyncObject) {
            if (mFetchFilesObservables.containsKey(id())) {
                return mFetchFilesObservables.get(id());
            }

            //Download the media file and the cover art
            boolean shouldDownload = false;
            boolean shouldDownloadCover = false;
            ArrayList<String> urlStrings = new ArrayList<>();
            ArrayList<String> filenames = new ArrayList<>();

            try {
                if (!fileExists(mediaFilename())) {
                    shouldDownload = true;
                    urlStrings.add(mediaUrl());
                    filenames.add(mediaFilename());
                }

                if (!fileExists(coverFilename())) {
                    shouldDownloadCover = true;
                    urlStrings.add(coverUrl());
                    filenames.add(coverFilename());
                }

                if (shouldDownloadCover || shouldDownload) {
                    // doOnTerminate removes the map entry on both completion and error, so a later
                    // call can start the download again.
                    Observable<Integer> downloadObservable =
                        downloadAndDecryptFiles(urlStrings, filenames).doOnTerminate(
                                new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (mFetchDetailsSyncObject) {
                                            if (mFetchFilesObservables.containsKey(id())) {
                                                mFetchFilesObservables.remove(id());
                                            }
                                        }
                                    }
                                }
                        );

                    // Java locks are reentrant, so taking this lock again inside the outer block
                    // does not block. The entry is added only if none exists.
                    synchronized (mFetchDetailsSyncObject) {
                        if (!mFetchFilesObservables.containsKey(id()))
                            mFetchFilesObservables.put(id(), downloadObservable);
                    }

                    return downloadObservable;
                } else {
                    return Observable.empty();
                }
            } catch (Exception e) {
                e.printStackTrace();
                synchronized (mFetchDetailsSyncObject) {
                    if (mFetchFilesObservables.containsKey(id()))
                        mFetchFilesObservables.remove(id());
                }
                return Observable.error(e);
            }
        }
    }

    @NotNull
    public Observable<Track> fetchTrack() {
        synchronized (mFetchDetailsSyncObject) {
            // Below API version 3, tracks are matched by the engine's instrument type string; from
            // version 3 on, they are matched by the engine's instrument id.
            if (DorviRaEngine.engine().dorviRaAPIVersion() < 3)
                return fetchTrack(DorviRaEngine.engine().instrumentType());
            else
                return fetchTrack(DorviRaEngine.engine().instrumentId());
        }
    }

    /**
     * Returns the known artist at once. Otherwise it fetches the artist by id, passing true when
     * the API version is below 3. doOnNext stores the artist, so later calls take the early
     * return.
     */
    @NotNull
    public Observable<Artist> fetchArtist() {
        synchronized (mFetchDetailsSyncObject) {
            if (mArtist != null)
                return Observable.just(mArtist);

            return Artist.fetch(bean().mArtistId, DorviRaEngine.engine().dorviRaAPIVersion() < 3).doOnNext(new Action1<Artist>() {
                @Override
                public void call(Artist artist) {
                    setArtist(artist);
                }
            }).publish().refCount().cache();
        }
    }

    /**
     * Requests the API base URL followed by "/songs/<id>/similar", for example
     * ".../songs/42/similar". The resulting observable is shared while it runs and cleared when it
     * ends.
     */
    @NotNull
    public Observable<Song> fetchSimilarSongs() {
        synchronized (mFetchSongSyncObject) {
            StringBuilder sb = new StringBuilder();
            sb.append(DorviRaEngine.engine().dorviRaAPIURL());
            sb.append("/");
            sb.append(JSON_TYPE);
            sb.append("/");
            sb.append(id());
            sb.append("/similar");

            if (mSimilarSongsObservable == null) {
                mSimilarSongsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(sb.toString()).flatMap(new JSONToSongs()).doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        synchronized (mFetchSongSyncObject) {
                            mSimilarSongsObservable = null;
                        }
                    }
                }).publish().refCount().cache();
            }

            return mSimilarSongsObservable;
        }
    }

    /**
     * Uses the first track whose instrument type matches. It gives that track a back-reference to
     * this song, then emits the track directly if its bean is complete, or otherwise returns
     * track.complete() to load the rest. If no track matches, it returns an error, which fails the
     * zip in fetchDetails.
     */
    @NotNull
    private Observable<Track> fetchTrack(String ourTrackType) {
        synchronized (mFetchDetailsSyncObject) {
            for (Track track : mTracks) {
                if (!track.instrumentType().equals(ourTrackType))
                    continue;

                track.setSong(this);

                if (track.bean().isComplete()) {
                    return Observable.just(track);
                } else {
                    return track.complete();
                }
            }

            return Observable.error(new Exception("Track not found"));
        }
    }

    /**
     * Works like the type-based overload, but matches on instrument id.
     */
    @NotNull
    private Observable<Track> fetchTrack(long ourTrackId) {
        synchronized (mFetchDetailsSyncObject) {
            for (Track track : mTracks) {
                if (track.instrumentId() != ourTrackId)
                    continue;

                track.setSong(this);

                if (track.bean().isComplete()) {
                    return Observable.just(track);
                } else {
                    return track.complete();
                }
            }

            return Observable.error(new Exception("Track not found"));
        }
    }

    /**
     * Searches the bean's track list rather than mTracks, and returns a new wrapper on each call.
     * It returns null when no track has the given id.
     */
    @Nullable
    public Track findTrack(long trackId) {
        for (TrackBean trackBean : bean().mTracks) {
            if (trackBean.id() == trackId)
                return new Track(trackBean);
        }

        return null;
    }

    public boolean hasTrackFor(String ourTrackType) {
        for (TrackBean trackBean : bean().mTracks) {
            if (trackBean.instrumentType().compareTo(ourTrackType) == 0)
                return true;
        }

        return false;
    }

    /**
     * Reads fields that do not change between responses. getString returns the literal "null" for
     * a JSON null, so publishers and writers map that to an empty string. Below API version 3,
     * three prices are read: PRICE for GBP, euros, and dollars into mPrice. From version 3 on, the
     * single PRICE value is copied into all three. Explicit is always set to false here.
     */
    @Override
    protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jObject) throws JSONException {
        bean().mTitle = jObject.getString(SONG_TITLE);
        bean().mArtistId = getInt(jObject, ARTIST_ID);
        if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
            bean().mArtistName = jObject.getString(ARTIST_NAME);
            setArtist(new Artist(bean().mArtistId, bean().mArtistName));
        }
        bean().mPublishers = jObject.getString(PUBLISHERS);
        if (bean().mPublishers.compareTo("null") == 0)
            bean().mPublishers = "";
        bean().mWriters = jObject.getString(WRITERS);
        if (bean().mWriters.compareTo("null") == 0)
            bean().mWriters = "";
        if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
            bean().mPriceGBP = jObject.getInt(PRICE);
            bean().mPriceEUR = jObject.getInt(PRICE_EURO);
            bean().mPrice = jObject.getInt(PRICE_DOLLAR);
        } else {
            bean().mPrice = bean().mPriceEUR = bean().mPriceGBP = jObject.getInt(PRICE);
        }
        bean().mCoverUrl = jObject.getString(COVER_URL);
        bean().setMediaUrl(jObject.getString(PREVIEW_URL));
        bean().mExplicit = false;
    }

    /**
     * Reads the counts and the featured flag, which can change between responses. A FEATURED value
     * whose string form is "null" means not featured. At exactly API version 3 the flag is an int
     * where 1 means true; for any other version it is read as a boolean.
     */
    @Override
    protected void doExtractMutableElementsFromJSON(@NotNull JSONObject jObject) throws JSONException {
        bean().mRecordingCount = getString(jObject, RECORD_COUNT);
        if (!getString(jObject, FEATURED).equals("null")) {
            if (DorviRaEngine.engine().dorviRaAPIVersion() == 3)
                bean().mFeatured = getInt(jObject, FEATURED) == 1;
            else
                bean().mFeatured = getBoolean(jObject, FEATURED);
        } else {
            bean().mFeatured = false;
        }
        bean().mPlaysCount = getString(jObject, LISTEN_COUNT);
    }

    /**
     * Takes the cover URL from its last '/' onward, including the slash. For example, a URL ending
     * in "/abc.jpg" gives "<external storage>/DorviRa/Songs/Covers/abc.jpg".
     */
    private void setCoverFilename() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String imageFileName = bean().coverUrl().substring(bean().coverUrl().lastIndexOf('/'), bean().coverUrl().length());
        bean().mCoverFilename = path + "/DorviRa/Songs/Covers" + imageFileName;
    }

    /**
     * Appends the track to both the bean's list and the wrapper list so the two stay in step.
     */
    private void addTrack(Track track) {
        bean().mTracks.add(track.bean());
        mTracks.add(track);
    }

    /**
     * Also copies the artist's name into the bean, so artistName() works from the bean alone.
     */
    private void setArtist(Artist artist) {
        bean().mArtistBean = artist.bean();
        mArtist = artist;
        bean().mArtistName = artist.name();
    }

    /**
     * Returns the running fetch for this id if there is one. Observable.create delays the network
     * request until the first subscription, and the shared, cached result is stored under the id.
     */
    @NotNull
    public static Observable<Song> fetch(final long id, final boolean fetchFromServer)
    {
        synchronized (mFetchSongSyncObject) {
            if (mSongObservables.containsKey(id))
                return mSongObservables.get(id);

            Observable<Song> songObservable = Observable.create(new Observable.OnSubscribe<Song>() {
                @Override
                public void call(Subscriber<? super Song> subscriber) {
                    fetchRemotely(id).subscribe(subscriber);
                }
            }).publish().refCount().cache();

            // Entered again on the lock this thread already holds. The observable is stored only
            // if no entry exists for the id.
            synchronized (mFetchSongSyncObject) {
                if (!mSongObservables.containsKey(id))
                    mSongObservables.put(id, songObservable);

                return songObservable;
            }
       }
    }

    /**
     * Sends a GET to the API base URL followed by "/songs", with only=<id>, for example only=42.
     * Locale.US keeps the digits ASCII. On completion or error, the entry in mSongObservables is
     * removed so a later fetch sends a new request.
     */
    @NotNull
    private static Observable<Song> fetchRemotely(final long id) {
        StringBuilder urlString = new StringBuilder();
        urlString.append(DorviRaEngine.engine().dorviRaAPIURL());
        urlString.append("/");
        urlString.append(JSON_TYPE);

        RequestParams nameValuePairs = new RequestParams("only", String.format(Locale.US, "%d", id));
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString.toString(), nameValuePairs).flatMap(new JSONToSongs()).doOnTerminate(new Action0() {
            @Override
            public void call() {
                synchronized (mFetchSongSyncObject) {
                    if (mSongObservables.containsKey(id))
                        mSongObservables.remove(id);
                }
            }
        });
    }

    /**
     * Turns one server response into a stream of songs. Below API version 3 the body is a
     * top-level array. From version 3 on, the body is an object whose "songs" array is read, and
     * the embedded artists and tracks are subscribed to at once and collected into local lists for
     * the attach step. If reading the array throws, the body is parsed as a single song object
     * instead.
     */
    public static class JSONToSongs implements Func1<ServerResponse, Observable<Song>> {

        @Override
        public Observable<Song> call(ServerResponse serverResponse) {
            ArtistList embeddedArtists = new ArtistList();
            final ArrayList<Track> embeddedTracks = new ArrayList<Track>();

            JSONArray jArray = null;
            try {
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    jArray = serverResponse.jsonArray();
                } else {
                    JSONObject jObject = serverResponse.jsonObject();

                    jArray = jObject.getJSONArray(Song.JSON_TYPE);

                    //Parse the embedded data
                    Observable.just(serverResponse).flatMap(new Artist.JSONToArtists()).doOnNext(new Action1<Artist>() {
                        @Override
                        public void call(Artist artist) {
                            embeddedArtists.add(artist);
                        }
                    }).subscribe(DorviRaEngine.errorCatcher());

                    Observable.just(serverResponse).flatMap(new Track.JSONToTracks(false)).doOnNext(new Action1<Track>() {
                        @Override
                        public void call(Track track) {
                            embeddedTracks.add(track);
                        }
                    }).subscribe(DorviRaEngine.errorCatcher());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    JSONObject jObject = serverResponse.jsonObject();
                    return parse(jObject, serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge()));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return Observable.error(e1);
                }
            }

            // An empty array gives an empty observable. Otherwise each element is parsed lazily
            // and the results are merged.
            final ArrayList<Observable<Song>> songObservables = new ArrayList<Observable<Song>>(jArray.length());
            try {
                if (jArray.length() == 0)
                    return Observable.empty();

                for (int i = 0; i < jArray.length(); i++) {
                    songObservables.add(parse(jArray.getJSONObject(i), serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge())));
                }

                return Observable.merge(songObservables).filter(new Func1<Song, Boolean>() {
                    @Override
                    public Boolean call(Song song) {
                        return true;
                    }
                }).doOnNext(new Action1<Song>() {
                    @Override
                    public void call(Song song) {
                        //Associate the embedded artists and tracks
                        for (Artist embeddedArtist : embeddedArtists) {
                            if (song.artistId() == embeddedArtist.id())
                                song.setArtist(embeddedArtist);
                        }

                        for (Track embeddedTrack : embeddedTracks) {
                            if (embeddedTrack.songId() == song.id())
                                song.addTrack(embeddedTrack);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                return Observable.error(e);
            }
        }
    }


    /**
     * Does nothing until subscribed. It then reads "id", builds the song, fills it from the JSON
     * with the given expiry, and emits it followed by completion. Missing or malformed fields are
     * sent as onError. Both signals are skipped if the subscriber has already unsubscribed.
     */
    @NotNull
    public static Observable<Song> parse(@NotNull final JSONObject jObject, final boolean mustRevalidate, final String formattedExpiryTime) {
        return Observable.create(new Observable.OnSubscribe<Song>() {
            @Override
            public void call(Subscriber<? super Song> subscriber) {
                try {
                    long id = jObject.getLong("id");
                    Song song = new Song(id);
                    song.extractAllElementsFromJSON(jObject, formattedExpiryTime);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(song);
                        subscriber.onCompleted();
                    }
                } catch (JSONException e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Takes the currency symbol from the default locale and uses "$" for anything other than "£"
     * or "€". It then divides price(symbol) by 100. For example, a value of 199 under "€" gives
     * "€1.99". String.format uses the default locale, so the decimal separator may be a comma, as
     * in "€1,99".
     */
    public String getFormattedPrice()
    {
        NumberFormat numFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        String currencySymbol = numFormat.getCurrency().getSymbol();
        if (!currencySymbol.equals("£") && !currencySymbol.equals("€"))
            currencySymbol = "$";

        float priceFloat = (float) (price(currencySymbol) / 100.0);

        return String.format("%s%.2f", currencySymbol, priceFloat);
    }
}
