/*
 * Represents a genre category from the server and parses genre lists. fetchDetails returns the
 * genre itself once details exist; otherwise every caller shares one request, which is created and
 * cleared under mFetchDetailsSyncObject. fetchAllSongsRemotely asks for one page of the genre's
 * songs and parses the "all_songs" part of the response. JSONToGenres reads the array directly for
 * API versions below 3 and from the "genres" key otherwise, and parse builds each Genre from its
 * id and name before extracting the rest. fetch creates a genre, starts its detail request, and
 * returns the genre without waiting for it.
 */
package com.dorvira.model.data.genre;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaCategoryDBData;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

@SuppressWarnings("ClassReferencesSubclass")
public class Genre extends DorviRaCategoryDBData {

    /**
     * JSON keys for the genre's name and its auto-tag flag.
     */
    public static final String GENRE_NAME  = "name";
    public static final String AUTO_TAG = "autoTag";

    /**
     * Key of the genre array in responses from API version 3 and later.
     */
    public static final String JSON_TYPE = "genres";

    /**
     * Used by parse and fetch, which already know the id and name.
     */
    private Genre(long id, String name) {
        super(id, name);
    }

    public Genre(GenreBean bean) {
        super(bean);
    }

    @Override
    public GenreBean bean() {
        return (GenreBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new GenreBean(id);
    }

    @Override
    public SearchResult.SearchResultType type() {
        return SearchResult.SearchResultType.GENRE;
    }

    @Override
    public String imageUrl() {
        // Genres carry no image, so callers get null.
        return null;
    }

	@Override
	public Observable<Genre> fetchDetails() {
		// The lock makes the check and the creation of mFetchDetailsObservable atomic, so
		// concurrent callers receive the same stream.
		synchronized (mFetchDetailsSyncObject) {
			Observable<Genre> result;

			if (hasDetails()) {
				result = Observable.just(this);
			} else {
				// A non-null field means a request is already running, and that stream is reused.
				if (mFetchDetailsObservable == null) {
					StringBuilder urlString = new StringBuilder();
					urlString.append(DorviRaEngine.engine().dorviRaAPIURL());
					urlString.append("/genres/");
					urlString.append(id());

					// JSONToCategory converts the response, and cast turns any item that is not a
					// Genre into an error.
					mFetchDetailsObservable =   DorviRaEngine.engine().serverRequestManager()
							                                  .executeAPIGet(urlString.toString())
							                    .flatMap(new JSONToCategory())
							                    .cast(Genre.class)
							                    .doOnTerminate(new Action0() {
								                    @Override
								                    public void call() {
									                    synchronized (mFetchDetailsSyncObject) {
									                    	mFetchDetailsObservable = null;
									                    }
								                    }
							                    })
							                    // We don't want every subscriber to re-issue a server request
							                    .publish()
                                                .refCount()
                                                .cache();
				}

				result = (Observable<Genre>) mFetchDetailsObservable;
			}

			return result;
		}
	}

	@Override
	protected Observable<Song> fetchAllSongsRemotely(int page) {
		StringBuilder urlString = new StringBuilder();
		urlString.append(DorviRaEngine.engine().dorviRaAPIURL());
		urlString.append("/genres/");
		urlString.append(id());

		// Locale.US keeps the digits ASCII on any device locale, e.g. page 3 is always sent as
		// "3".
		RequestParams params = new RequestParams("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()),
                                                 "page",     String.format(Locale.US, "%d", page));

		return DorviRaEngine.engine().serverRequestManager()
				                      .executeAPIGet(urlString.toString(), params)
				.map(new Func1<ServerResponse, ServerResponse>() {
					@Override
					public ServerResponse call(ServerResponse s) {
						return new ServerResponse(s, "all_songs");
					}
				})
                .flatMap(new Song.JSONToSongs())
				.doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        mFetchAllSongsObservable = null;
                    }
                });
	}

    @SuppressWarnings("SameParameterValue")
    public static Observable<Genre> fetch(long id, String name) {
        // The subscription starts the detail request in the background with errors sent to the
        // engine's error catcher; fetch(5, "Rock") returns the genre with id 5 at once, before its
        // details arrive.
        Genre result = new Genre(id, name);
        result.fetchDetails().subscribe(DorviRaEngine.errorCatcher());

        return Observable.just(result);
    }

    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject json) throws JSONException {
        // Only the auto-tag flag is read here, because the name is already set through the
        // constructor in parse.
        bean().mAutoTag         = getBoolean(json, AUTO_TAG);
    }

	@Override
	protected void doExtractMutableElementsFromJSON(JSONObject json) throws JSONException {
		// Don't want to do anything here
	}

	@NotNull
	private static Observable<Genre> parse(@NotNull JSONObject json, boolean mustRevalidate, String formattedExpiryTime) {
		Observable<Genre> result;

		try {
			// A missing "id" or "name" throws JSONException, which becomes an error observable for
			// this element.
			Genre genre = new Genre(json.getLong("id"), json.getString(GENRE_NAME));
			genre.extractAllElementsFromJSON(json, formattedExpiryTime);

			result = Observable.just(genre);
		} catch (JSONException e) {
			e.printStackTrace();
			result = Observable.error(e);
		}

		return result;
	}

    static class JSONToGenres implements Func1<ServerResponse, Observable<Genre>> {
        @Override
        public Observable<Genre> call(ServerResponse serverResponse) {
            Observable<Genre> result = null;
            try {
                JSONArray jsonArray;

                // Older API versions return a bare array, and version 3 and later wrap it in an
                // object under "genres".
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    jsonArray = serverResponse.jsonArray();
                } else {
                    jsonArray = serverResponse.jsonObject().getJSONArray(JSON_TYPE);
                }

                List<Observable<Genre>> genreObservableList = new ArrayList<>(jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
	                genreObservableList.add(Genre.parse(jsonArray.getJSONObject(i), serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge())));
                }

                // Each source is a single genre or an error, so the merged stream emits the parsed
                // genres or ends with the first failing element's error.
                result = Observable.merge(genreObservableList);
            } catch (JSONException e) {
                e.printStackTrace();
                result = Observable.error(e);
            }

            return result;
        }
    }
}
