package com.dorvira.model.data.track;

import android.os.Environment;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaAudioDBData;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.song.SongList;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * An {@link #Track} is part of an {@link #Song} and represents a single instrument.
 */
public class Track extends DorviRaAudioDBData {
    // The following are JSON keys for the main JSON object for tracks
    public static final String JSON_TYPE = "tracks";
    /**
     * Keys passed through DorviRaEngine.getJSONKey come in two spellings. The other keys always
     * use the single name given.
     */
    public static final String SONG_ID = DorviRaEngine.getJSONKey("song_id", "song");
    public static final String ENC_BACKING_URL = DorviRaEngine.getJSONKey("encrypted_m4a_url", "encryptedM4aUrl");
    public static final String ENC_XML_LYRICS_URL = DorviRaEngine.getJSONKey("encrypted_xml_url", "encryptedXmlUrl");
    public static final String VOCAL_VIDEO_URL = "encryptedVocalUrl";
    public static final String IS_ORIGINAL = DorviRaEngine.getJSONKey("original_version", "originalVersion");
    public static final String RECORDING_COUNT = DorviRaEngine.getJSONKey("recordings_count", "recordingsCount");
    public static final String LISTENS_COUNT = DorviRaEngine.getJSONKey("listens_count", "listensCount");
    public static final String IS_UNLOCKABLE = "unlockable";
    public static final String FREE_VERSION_START = "freeVersionStart";
    public static final String FREE_VERSION_END = "freeVersionEnd";

    public static final String INSTRUMENT = "instrument";
    public static final String HAS_XML_LYRICS = "xml";
    public static final String HAS_VOCALS = "vocal";
    public static final String IS_EXPLICIT = "explicit";

    /**
     * Keyed by track id and static, so every Track instance with the same id shares one pending
     * download. Entries are removed when the download terminates.
     */
    private static final Map<Long, Observable<Integer>> mFetchFilesObservables = new HashMap<>();
    /**
     * Keyed by track id. Holds only requests still in flight, because fetchRemotely removes the
     * entry on termination.
     */
    private static final Map<Long, Observable<Track>> mTrackObservables = new HashMap<>();
    /**
     * Guards mTrackObservables, which is static, so this lock is static too.
     */
    private static final Object mFetchTrackSyncObject = new Object();
    /**
     * Guards reads and writes of mSong made through fetchSong.
     */
    private final Object mFetchSongSyncObject = new Object();
    private Song mSong;
    /**
     * The shared fetchDetails() stream while it is running. It is reset to null on completion or
     * error, so a later call starts a new fetch.
     */
    private Observable<Track> mFetchDetailsObservable;
    /**
     * The shared complete() request while it is running. It is reset to null when the request
     * terminates, whether it succeeds or fails.
     */
    private Observable<Track> mCompleteObservable;

    /**
     * This is used to get a blank {@link #Track} that the incoming data will be stored over.
     *
     * @param id the ID of this track.
     */
    private Track(long id) {
        // Only the parse factories call this. The remaining fields are filled afterwards from
        // JSON.
        super(id);
    }

    /**
     * This creates a track from a {@link #TrackBean}.
     *
     * @param bean an {@link #TrackBean} containing all the data that this {@link #Track} represents.
     */
    public Track(@NotNull TrackBean bean) {
        super(bean);
    }

    /**
     * This creates a new track with a specified {@link #Song} parent.
     *
     * @param id   the {@link #id()} of the {@link #Track} to be created
     * @param song the {@link #Song} which owns this {@link #Track}
     */
    public Track(long id, Song song) {
        super(id);
        // setSong also overwrites the bean's song id with the song's own id.
        setSong(song);
    }

    /**
     * Returns this {@link #Track}'s {@link #TrackBean}.
     *
     * @return this {@link #Track}'s {@link #TrackBean}.
     */
    @NotNull
    @Override
    public TrackBean bean() {
        return (TrackBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new TrackBean(id);
    }

    @NotNull
    @Override
    public SearchResult.SearchResultType type() {
        return SearchResult.SearchResultType.INVALID;
    }

    @Override
    public String name() {
        // The name is the decimal id, so a track with id 42 is named "42".
        return String.format("%d", id());
    }

    public String instrumentType() {
        return bean().instrumentType();
    }

    public long instrumentId() {
        return bean().instrumentId();
    }

    @Override
    public String imageUrl() {
        return null;
    }

    @Override
    public boolean hasVideo() {
        return false;
    }

    public long songId() {
        return bean().songId();
    }

    /**
     * Returns whether or not this is the original version of the track. May be false if this track is an alternate version.
     *
     * @return whether this {@link Track} is the original version or an alternative version
     */
    public boolean isOriginalVersion() {
        return bean().isOriginalVersion();
    }

    /**
     * Returns whether this track is unlockable.
     *
     * @return whether this {@link Track} is unlockable.
     */
    public boolean unlockable() {
        return bean().isUnlockable();
    }

    /**
     * Returns a string representation of the number of times this this track has been recorded by users.
     *
     * @return A string containing the number of recordings/performances for this {@link Track}
     */
    @NotNull
    public String recordingsCount() {
        return bean().recordingsCount();
    }

    /**
     * Returns a string representation of the number of times this track has been listened to.
     *
     * @return A string containing the number of playbacks of this {@link Track}.
     */
    @NotNull
    public String playCount() {
        return bean().listensCount();
    }

    /**
     * Returns the filename containing the XmlLyrics file for this local {@link Track} on disk.
     *
     * @return the filename containing the XmlLyrics file for this local {@link Track} on disk.
     */
    public String xmlLyricsFilename() {
        // The result is cached on the bean. While the bean is incomplete the cached value is "",
        // and it is worked out again once the bean is complete.
        if (bean().mXmlLyricsFilename == null || bean().mXmlLyricsFilename.isEmpty()) {
            bean().mXmlLyricsFilename = bean().isComplete() ? getLocalPath(bean().mXmlLyricsUrl) : "";
        }
        return bean().mXmlLyricsFilename;
    }

    /**
     * Returns the filename of the vocals file for this local {@link Track}.
     *
     * @return the filename containing the vocals file for this local {@link Track} on disk.
     */
    public String vocalsFilename() {
        if (bean().mVocalsFilename == null || bean().mVocalsFilename.isEmpty()) {
            bean().mVocalsFilename = bean().isComplete() ? getLocalPath(bean().mVocalVideoUrl) : "";
        }
        return bean().mVocalsFilename;
    }

    /**
     * This utility method takes a url string and converts it to the path for storing the corresponding file on disk.
     *
     * @param url a url string pointing to a file that needs to be downloaded (eg. lyrics, instruments, etc.)
     * @return containing the local disk representation of this {@link Track}'s counterpart on the server
     */
    @NotNull
    private String getLocalPath(String url) {
        // Keeps the text from the last '/' up to the last '.'. For ".../abc/take7.xml" this gives
        // "<external>/DorviRa/Songs/Lyrics/take7". A '.' must follow the last '/', otherwise
        // substring throws StringIndexOutOfBoundsException. URLs that differ only in extension map
        // to the same path.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DorviRa/Songs/Lyrics"
                + url.substring(url.lastIndexOf('/'), url.lastIndexOf('.'));
    }

    /**
     * This is the url pointing to the xml file for this {@link Track}.
     *
     * @return the url pointing to the xml file for this {@link Track}.
     */
    @NotNull
    public String xmlLyricsUrl() {
        return bean().xmlLyricsUrl();
    }

    /**
     * This is the url pointing to the vocal track for this {@link Track}.
     *
     * @return the url pointing to the vocal track for this {@link Track}.
     */
    @NotNull
    public String vocalsUrl() {
        return bean().mVocalVideoUrl;
    }

    /**
     * This checks for whether or not XML lyrics exist for this {@link Track}.
     *
     * @return whether XML lyrics exist for this {@link Track}.
     */
    public boolean hasXmlLyrics() {
        return bean().hasXmlLyrics();
    }

    /**
     * This checks for whether or not the {@link Track} has vocals at all.
     *
     * @return whether this {@link Track} has vocals that can be used with it.
     */
    public boolean hasVocals() {
        return bean().hasVocals();
    }

    /**
     * This determines whether or not this {@link Track} is explicit.
     *
     * @return whether this {@link Track} is explicit.
     */
    public boolean isExplicit() {
        return bean().isExplicit();
    }

    /**
     * This returns the free version start position for this {@link Track}, from the server.
     *
     * @return the start position for the free portion of this {@link Track}.
     */
    public long getFreeStartPosition() {
        return bean().mFreeVersionStart;
    }

    /**
     * This returns the suggested end position for this {@link Track}. It will be the start position plus 30 seconds
     * if the server-specified end position is not after the designated start position.
     *
     * @return the suggested end position for the free portion of this {@link Track}.
     */
    public long getFreeEndPosition() {
        // An end equal to the start also uses the fallback. For example, start 10000 and end 10000
        // give 40000.
        return bean().mFreeVersionEnd > bean().mFreeVersionStart
                ? bean().mFreeVersionEnd
                : bean().mFreeVersionStart + 30000L;
    }

    @NotNull
    @Override
    public Observable<Track> fetchDetails() {
        synchronized (mFetchDetailsSyncObject) {
            // Once details are marked present, no stream is built and callers get this instance
            // immediately.
            if (hasDetails()) {
                return Observable.just(this);
            }

            if (mFetchDetailsObservable == null) {
                // Details count as fetched once the parent song is loaded.
                // publish().refCount().cache() lets concurrent callers share one fetch, and late
                // subscribers get the result replayed.
                mFetchDetailsObservable = fetchSong()
                        .map(new Func1<Song, Track>() {
                            @Override
                            public Track call(Song song) {
                                return Track.this;
                            }
                        })
                        .doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                // Marking details present here means the next call takes the early
                                // return above.
                                synchronized (mFetchDetailsSyncObject) {
                                    setHasDetails();
                                    mFetchDetailsObservable = null;
                                }
                            }
                        })
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Clearing the field on error lets a later call try again instead
                                // of replaying the failure.
                                synchronized (mFetchDetailsSyncObject) {
                                    mFetchDetailsObservable = null;
                                }
                            }
                        })
                        .publish()
                        .refCount()
                        .cache();
            }

            return mFetchDetailsObservable;
        }
    }

    /**
     * Parses the /tracks/{id} response into this instance rather than into a new Track. It then
     * emits this instance.
     */
    private class JSONToTrackDetails implements Func1<ServerResponse, Observable<Track>> {

        @Override
        public Observable<Track> call(ServerResponse response) {
            try {
                JSONObject jsonObject;

                // Below API version 3 the whole response is the track object. From version 3 the
                // track sits in a "tracks" array, with its song bundled in a "songs" array.
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    jsonObject = response.jsonObject();
                } else {
                    // A parent song that is already set is kept. The bundled song is only parsed
                    // when there is none.
                    if (mSong == null) {
                        // Get the track's bundled song details
                        SongList songs = new SongList();
                        JSONArray songArray = response.jsonObject().getJSONArray("songs");
                        assert (songArray.length() == 1);
                        Song.parse(songArray.getJSONObject(0), response.mustRevalidate(), formatExpiryTime(response.maxAge()))
                                .doOnNext(new Action1<Song>() {
                                    @Override
                                    public void call(Song song) {
                                        setSong(song);
                                    }
                                })
                                .subscribe(DorviRaEngine.errorCatcher());
                    }

                    // We should have a "tracks" JSON array out of this request - collect the track JSON object from it
                    JSONArray tracks = response.jsonObject().getJSONArray("tracks");
                    // Only the first element is read, so any further tracks in the response are
                    // ignored.
                    assert (tracks.length() == 1);
                    jsonObject = tracks.getJSONObject(0);
                }

                extractAllElementsFromJSON(jsonObject, formatExpiryTime(response.maxAge()));
                return Observable.just(Track.this);
            } catch (JSONException e) {
                e.printStackTrace();
                // JSON failures reach subscribers as an error emission instead of being thrown out
                // of flatMap.
                return Observable.error(e);
            }
        }

    }

    @NotNull
    @Override
    public Observable<Integer> fetchFiles() {
        Observable<Integer> observable;

        synchronized (mFetchDetailsSyncObject) {
            // The map is shared by id, so a second Track object with the same id joins the
            // download already running.
            if (mFetchFilesObservables.containsKey(id())) {
                // If there is already a "FetchFiles" Observable for this track, return it
                observable = mFetchFilesObservables.get(id());
            } else if (bean().isComplete()) {
                // If we need to download some files, create a download for the corresponding files, as necessary
                boolean needsXmlLyrics = bean().hasXmlLyrics() && !fileExists(xmlLyricsFilename());
                // Each file is only requested when it is not already on disk.
                boolean needsBackingTrack = !fileExists(mediaFilename());
                boolean needsVocalsTrack = bean().hasVocals() && !fileExists(vocalsFilename());

                // Any missing file, vocals included, starts a download of the missing files.
                if (needsBackingTrack || needsXmlLyrics || needsVocalsTrack) {
                    // Download and decrypt (if necessary) all files required to be downloaded from the server
                    List<String> urlStrings = new ArrayList<>();
                    // urlStrings and outputFilePaths are parallel lists. Entry i of one pairs with
                    // entry i of the other, so they must be appended in the same order.
                    List<String> outputFilePaths = new ArrayList<>();
                    if (needsBackingTrack) {
                        urlStrings.add(mediaUrl());
                        outputFilePaths.add(mediaFilename());
                    }
                    if (needsXmlLyrics) {
                        urlStrings.add(xmlLyricsUrl());
                        outputFilePaths.add(xmlLyricsFilename());
                    }
                    if (needsVocalsTrack) {
                        urlStrings.add(vocalsUrl());
                        outputFilePaths.add(vocalsFilename());
                    }
                    observable = downloadAndDecryptFiles(urlStrings, outputFilePaths)
                            .doOnTerminate(new Action0() {
                                @Override
                                public void call() {
                                    synchronized (mFetchDetailsSyncObject) {
                                        if (mFetchFilesObservables.containsKey(id())) {
                                            mFetchFilesObservables.remove(id());
                                        }
                                    }
                                }
                            });

                    // An entry that is already present is kept rather than replaced.
                    if (!mFetchFilesObservables.containsKey(id())) {
                        mFetchFilesObservables.put(id(), observable);
                    }
                } else {
                    // The monitor is reentrant, so taking the same lock again here does not block.
                    // Nothing needs downloading, so any leftover entry is dropped and the stream
                    // completes empty.
                    synchronized (mFetchDetailsSyncObject) {
                        if (mFetchFilesObservables.containsKey(id())) {
                            mFetchFilesObservables.remove(id());
                        }
                    }
                    observable = Observable.empty();
                }
            } else {
                // If we need to complete the track, do so now
                observable = Observable.create(new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(@NotNull final Subscriber<? super Integer> subscriber) {
                        complete()
                                .doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        synchronized (mFetchDetailsSyncObject) {
                                            if (mFetchFilesObservables.containsKey(id())) {
                                                mFetchFilesObservables.remove(id());
                                            }
                                        }

                                        // Errors are forwarded only while the caller is still
                                        // subscribed.
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onError(throwable);
                                        }
                                    }
                                })
                                .doOnNext(new Action1<Track>() {
                                    @Override
                                    public void call(Track track) {
                                        // Drop this pending entry so the completed track starts its own download
                                        synchronized (mFetchDetailsSyncObject) {
                                            mFetchFilesObservables.remove(id());
                                        }
                                        // The same subscriber is passed on, so it receives the
                                        // download's emissions directly.
                                        track.fetchFiles().subscribe(subscriber);
                                    }
                                })
                                .subscribe(new Action1<Track>() {
                                    @Override
                                    public void call(Track track) {
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // Already passed to the subscriber in doOnError above.
                                    }
                                });
                    }
                });

                // Stored before anyone subscribes, so concurrent callers receive this same
                // deferred stream.
                mFetchFilesObservables.put(id(), observable);
            }
        }
        return observable;
    }

    /**
     * This call is identical to {#link #fetchDetails} except that it returns the full {@link #Song} that this
     * {@link #Track} belongs to.
     *
     * @return an observable which yields the full {@link #Song} that this {@link #Track} belongs to
     */
    @NotNull
    public Observable<Song> fetchSong() {
        synchronized (mFetchSongSyncObject) {
            // The cached parent avoids a network request.
            if (mSong != null) {
                return Observable.just(mSong);
            }

            // A new request is made on each call until a song is set, because pending requests are
            // not shared. The second argument is true only below API version 3.
            return Song.fetch(bean().songId(), DorviRaEngine.engine().dorviRaAPIVersion() < 3)
                    .doOnNext(new Action1<Song>() {
                        @Override
                        public void call(Song song) {
                            synchronized (mFetchSongSyncObject) {
                                setSong(song);
                            }
                        }
                    });
        }
    }

    @NotNull
    public Observable<Track> complete() {
        synchronized (mFetchDetailsSyncObject) {
            // A complete bean needs no request.
            if (bean().isComplete()) {
                return Observable.just(this);
            }

            if (mCompleteObservable == null) {
                String baseUrlString = DorviRaEngine.engine().dorviRaAPIURL();
                long trackId = bean().id();
                // Requests base URL + "/tracks/" + id on the io scheduler. JSONToTrackDetails
                // writes the response into this instance.
                mCompleteObservable = DorviRaEngine.engine().serverRequestManager()
                        .executeAPIGet(baseUrlString + "/tracks/" + trackId)
                        .subscribeOn(Schedulers.io())
                        .flatMap(new JSONToTrackDetails())
                        .doOnTerminate(new Action0() {
                            @Override
                            public void call() {
                                // Cleared on success and on error alike, so any later call while
                                // incomplete issues a new request.
                                synchronized (mFetchDetailsSyncObject) {
                                    mCompleteObservable = null;
                                }
                            }
                        })
                        .publish()
                        .refCount()
                        .cache();
            }

            return mCompleteObservable;
        }
    }

    /**
     * This call determines the label which should be applied to the "Record" button. If all tracks are free, or the
     * {@link User} owns this {@link #Track} or has a free track available, a fixed label is used; otherwise the
     * price of the {@link #Song} decides the label.
     *
     * @return a String that should be displayed on the record button on any relevant screen
     */
    public Observable<String> fetchRecordButtonLabel() {
        // The order of precedence is: all tracks free, then the user owns this track, then the
        // user has a free track, and finally the song price.
        if (DorviRaEngine.engine().allTracksAreFree()) {
            return Observable.just(DorviRaEngine.engine().buttonLabelRecordText());
        }

        String labelOverride = null;
        User currentUser;
        try {
            // These user checks run when the method is called, not when the result is subscribed
            // to. With no logged-in user the result is an error.
            currentUser = UserManager.loggedInUser();
            if (currentUser.hasTrack(this)) {
                labelOverride = DorviRaEngine.engine().buttonLabelRecordText();
            } else if (currentUser.hasFreeTrack()) {
                labelOverride = DorviRaEngine.engine().buttonLabelFreeText();
            }
        } catch (BadLoginException e) {
            e.printStackTrace();
            return Observable.error(e);
        }

        if (labelOverride != null) {
            return Observable.just(labelOverride);
        }

        // Only if there are no labels that can be applied this way do we check the Song for pricing.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                fetchSong()
                        .subscribe(new Subscriber<Song>() {

                            @Override
                            public void onCompleted() {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(Song song) {
                                if (!subscriber.isUnsubscribed()) {
                                    // A price of 0 shows the same label as an owned track.
                                    if (song.price() == 0) {
                                        subscriber.onNext(DorviRaEngine.engine().buttonLabelRecordText());
                                    } else {
                                        subscriber.onNext(song.getFormattedPrice());
                                    }
                                }
                            }
                        });
            }
        });
    }

    public boolean hasSong() {
        return mSong != null;
    }

    /**
     * Keeps mSong, the bean's song bean and the bean's song id in step. The song must not be null,
     * because song.bean() is dereferenced.
     */
    public void setSong(@NotNull Song song) {
        mSong = song;
        bean().mSongBean = song.bean();
        bean().mSongId = song.id();
    }

    @Override
    public String getMediaFilename() {
        // Returns null until the track is complete.
        return bean().isComplete() ? super.getMediaFilename() : null;
    }

    @Override
    protected void doExtractMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {
        // Only the two counts are treated as mutable. They are stored as strings exactly as
        // received.
        bean().mRecordingsCount = getString(jsonObject, RECORDING_COUNT);
        bean().mPlayCount = getString(jsonObject, LISTENS_COUNT);
    }

    @Override
    protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {
        // This uses JSONObject.getLong directly, so a missing song id throws JSONException and
        // aborts extraction.
        bean().mSongId = jsonObject.getLong(SONG_ID);
        // Below API version 3 the instrument is a string, and from version 3 it is a numeric id.
        // Only one of the two fields is set.
        if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
            bean().mInstrumentType = getString(jsonObject, INSTRUMENT);
        } else {
            bean().mInstrumentId = getLong(jsonObject, INSTRUMENT);
        }
        bean().mHasXmlLyrics = getBoolean(jsonObject, HAS_XML_LYRICS);
        bean().mHasVocals = getBoolean(jsonObject, HAS_VOCALS);
        bean().setMediaUrl(getString(jsonObject, ENC_BACKING_URL));
        bean().mXmlLyricsUrl = getString(jsonObject, ENC_XML_LYRICS_URL);
        bean().mVocalVideoUrl = getString(jsonObject, VOCAL_VIDEO_URL);
        bean().mUnlockable = getBoolean(jsonObject, IS_UNLOCKABLE);
        bean().mFreeVersionStart = getLong(jsonObject, FREE_VERSION_START);
        bean().mFreeVersionEnd = getLong(jsonObject, FREE_VERSION_END);
    }

    /**
     * This factory call returns a shared observable for the {@link #Track} that corresponds to a specific id.
     * It may be called on any thread.
     *
     * @param id              the {@link #id()} of the {@link #Track} requested.
     * @param fetchFromServer currently unused; the {@link #Track} is always requested from the server.
     * @return an observable which yields the requested {@link #Track}.
     */
    @NotNull
    public static Observable<Track> fetch(final long id, boolean fetchFromServer) {
        // All callers asking for the same id while a request is in flight get the same Observable.
        // After it terminates, the next call makes a new request.
        synchronized (mFetchTrackSyncObject) {
            Observable<Track> trackObservable;

            if (mTrackObservables.containsKey(id)) {
                trackObservable = mTrackObservables.get(id);
            } else {
                trackObservable = fetchRemotely(id);
                mTrackObservables.put(id, trackObservable);
            }

            return trackObservable;
        }
    }

    @NotNull
    private static Observable<Track> fetchRemotely(final long id) {
        final String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/tracks/" + id;
        // The URL has the form base + "/tracks/" + id. The response may hold a track array or a
        // single track object; JSONToTracks handles both.
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString)
                .flatMap(new JSONToTracks())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        synchronized (mFetchTrackSyncObject) {
                            if (mTrackObservables.containsKey(id)) {
                                mTrackObservables.remove(id);
                            }
                        }
                    }
                });
    }

    @NotNull
    private static Observable<Track> parse(@NotNull final JSONObject jsonObject, final boolean mustRevalidate, final String formattedExpiryTime) {
        // Parsing is deferred until subscription and emits exactly one track or one error.
        return Observable.create(new Observable.OnSubscribe<Track>() {
            @Override
            public void call(Subscriber<? super Track> subscriber) {
                try {
                    Track track = new Track(jsonObject.getLong("id"));
                    track.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(track);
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

    @NotNull
    public static Track parse(@NotNull JSONObject jsonObject, @NotNull Song parent) throws JSONException {
        // Builds a minimal track from a song's track listing. Both "id" and "name" are required,
        // and either being absent throws JSONException.
        Track track = new Track(jsonObject.getLong("id"));
        track.bean().mInstrumentString = jsonObject.getString("name");
        track.setSong(parent);
        track.bean().mSongId = parent.bean().id();
        return track;
    }

    /**
     * Turns a server response into a stream of tracks. Each track is given its parent song when a
     * song with a matching id was parsed from the same response.
     */
    public static class JSONToTracks implements Func1<ServerResponse, Observable<Track>> {
        private boolean parseSongs = true;

        public JSONToTracks(boolean parseSongs) {
            this.parseSongs = parseSongs;
        }

        public JSONToTracks() {
        }

        @Override
        public Observable<Track> call(final ServerResponse response) {
            final SongList songList = new SongList();
            final JSONArray jsonArray;

            try {
                // Below API version 3 the response is itself the array. From version 3 the array
                // sits under "tracks", and songs are bundled alongside it.
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    jsonArray = response.jsonArray();
                } else {
                    jsonArray = response.jsonObject().getJSONArray(JSON_TYPE);
                    // Passing false to the constructor skips song parsing, and tracks are then
                    // emitted without a parent.
                    if (parseSongs) {
                        Observable.just(response)
                                .flatMap(new Song.JSONToSongs())
                                .doOnNext(new Action1<Song>() {
                                    @Override
                                    public void call(Song song) {
                                        songList.add(song);
                                    }
                                })
                                .subscribe(DorviRaEngine.errorCatcher());
                    }
                }
            } catch (JSONException e) {
                // With no array available, the response is treated as a single track object.
                try {
                    final JSONObject object = response.jsonObject();
                    return parse(object, response.mustRevalidate(), formatExpiryTime(response.maxAge()))
                            .doOnNext(new Action1<Track>() {
                                @Override
                                public void call(Track track) {
                                    for (Song song : songList) {
                                        if (track.songId() == song.id()) {
                                            track.setSong(song);
                                        }
                                    }
                                }
                            });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return Observable.error(e1);
                }
            }

            try {
                // Each element is parsed only when the merged stream is subscribed to. An empty
                // array gives a stream that completes with no tracks.
                List<Observable<Track>> trackObservables = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    Observable<Track> trackObservable = parse(jsonArray.getJSONObject(i), response.mustRevalidate(), formatExpiryTime(response.maxAge()));
                    trackObservables.add(trackObservable);
                }

                // Merge all of the observables and interject the correct "Song" objects
                return Observable.merge(trackObservables)
                        .doOnNext(new Action1<Track>() {
                            @Override
                            public void call(Track track) {
                                // A track whose song id matches none of the parsed songs keeps no
                                // parent, so fetchSong() requests it later.
                                for (Song song : songList) {
                                    if (track.songId() == song.id()) {
                                        track.setSong(song);
                                    }
                                }
                            }
                        });

            } catch (JSONException e) {
                e.printStackTrace();
                return Observable.error(e);
            }
        }
    }
}
