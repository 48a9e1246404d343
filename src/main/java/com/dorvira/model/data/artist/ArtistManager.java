package com.dorvira.model.data.artist;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Manages all artists in the system.
 */
public class ArtistManager extends DorviRaDataManager {
    /**
     * Null until one fetch completes; after that every call is served from memory. A failed
     * fetch leaves it null, so the next call asks again.
     */
    @Nullable private static ArtistList mArtists = null;

    private static Observable<Artist> mFetchArtistsObservable;

    // Returns an observable that produces all artists known in the system
    public static Observable<Artist> fetchArtists() {
        Observable<Artist> observable;

        // No request is made once the list is held.
        if (mArtists != null) {
            // We have all artists, just produce the artist list
            observable = Observable.from(mArtists);
        } else {
            // The list is filled as artists arrive but only stored in mArtists when the request
            // completes, never mid-stream.
            final ArtistList tempArtists = new ArtistList();

            // Get the URL for getting all artists
            String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/artists";

            // The observable is cold; nothing is requested until subscribed, and calls made before
            // a fetch finishes each build their own.
            mFetchArtistsObservable =
                    DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString).
                            flatMap(new Artist.JSONToArtists()).
                            doOnNext(new Action1<Artist>() {
                                @Override
                                public void call(Artist artist) {
                                    // Add artists to a temporary list
                                    tempArtists.add(artist);
                                }
                            }).
                            doOnCompleted(new Action0() {
                                @Override
                                public void call() {
                                    // When done, save artists on the class
                                    mArtists = tempArtists;
                                }
                            });

            observable = mFetchArtistsObservable;
        }

        return observable;
    }
}
