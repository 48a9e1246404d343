package com.dorvira.model.data.genre;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class GenreManager extends DorviRaDataManager {

    @Nullable
    private static GenreList         mGenres = null;
	private static Observable<Genre> mFetchGenresObservable;

	public static Observable<Genre> fetchGenres() {
		Observable<Genre> result;

		// Once a fetch has completed, the cached list is served from memory. The cache fills only
		// if someone subscribes to the returned observable.
		if (mGenres != null) {
			result = Observable.from(mGenres);
		} else {
			final GenreList tempGenres = new GenreList();
			StringBuilder urlString = new StringBuilder();
			urlString.append(DorviRaEngine.engine().dorviRaAPIURL());
			urlString.append("/genres");

			mFetchGenresObservable =  DorviRaEngine.engine()
					                                .serverRequestManager()
					                                .executeAPIGet(urlString.toString())
					                  .flatMap(new Genre.JSONToGenres())
					                  .doOnNext(new Action1<Genre>() {
						                  @Override
						                  public void call(Genre genre) {
							                  // Genres are collected into a temporary list.
							                  // mGenres is swapped in only when the stream
							                  // completes, so readers never see a half-filled
							                  // list.
							                  tempGenres.add(genre);
						                  }
					                  })
					                  .doOnCompleted(new Action0() {
						                  @Override
						                  public void call() {
							                  mGenres = tempGenres;
						                  }
					                  });

			result = mFetchGenresObservable;
		}

		return result;
	}

	public static Observable<Genre> fetchGenres(final String startingLetter) {
		return fetchGenres()
                .filter(new Func1<Genre, Boolean>() {

					@Override
					public Boolean call(Genre genre) {
						// The value "number" is special: it matches names that start with a digit.
						// Any other value is a case-sensitive prefix match.
						return (startingLetter.equals("number")) ? genre.name().matches("^[0-9].*") : genre.name().startsWith(startingLetter);
					}
		        });
	}
}
