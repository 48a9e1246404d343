/*
 * Represents one pack fetched from the API as a category, reported to search as a genre. Instances
 * come from two places. Pack.fetch builds one from an id and name, then loads its details in the
 * background. JSONToPack turns a list response into a stream of parsed packs through parse and the
 * JSON extraction hooks. fetchDetails keeps at most one details request in flight per pack,
 * guarded by mFetchDetailsSyncObject. fetchPackSongs pages through the pack's songs.
 */
package com.dorvira.model.data.packs;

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

public class Pack extends DorviRaCategoryDBData {
	public static final String ICON = "icon";
	public static final String PACK_NAME = "name";

	/**
	 * Holds the most recent song-page request. Each fetchPackSongs call overwrites it, and the
	 * request clears it when it ends.
	 */
	private Observable<Song> mFetchSongsObservable;

	/**
	 * Serves both as the key of the array in list responses and as a URL path segment in
	 * PackManager.
	 */
	public static final String JSON_TYPE = "packs";

	private Pack(long id, String name) {
		super(id, name);
	}

	public Pack(PackBean bean) {
		super(bean);
	}

	@Override
	public PackBean bean() {
		return (PackBean) mBean;
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new PackBean(id);
	}

	@Override
	public SearchResult.SearchResultType type() {
		return SearchResult.SearchResultType.GENRE;
	}

	@Override
	public String imageUrl() {
		return bean().imageUrl();
	}

	/**
	 * Returns this pack at once when details are present. Otherwise every caller shares one
	 * request: publish().refCount() joins concurrent subscribers to a single call, and cache()
	 * replays the result to late ones. doOnTerminate clears the field under the same lock, so a
	 * call made after the request ends, whether it succeeded or failed, starts a new one.
	 */
	@Override
	public Observable<Pack> fetchDetails() {
		synchronized (mFetchDetailsSyncObject) {
			if (hasDetails()) {
				return Observable.just(this);
			} else {
				if (mFetchDetailsObservable == null) {
					String url = DorviRaEngine.engine().dorviRaAPIURL() + "/batch_requests/packs/" + id();
					mFetchDetailsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(url)
							.flatMap(new JSONToCategory()).cast(Pack.class)
							.doOnTerminate(new Action0() {
								@Override
								public void call() {
									synchronized (mFetchDetailsSyncObject) {
										mFetchDetailsObservable = null;
									}
								}
							}).publish().refCount().cache();
				}
				// The stored observable has a wider type. The cast relies on the cast(Pack.class)
				// applied when the observable was built.
				return (Observable<Pack>) mFetchDetailsObservable;
			}
		}
	}

	/**
	 * Page numbers go straight into the query. For page 2 with 20 items per page the request
	 * carries per_page=20 and page=2. Locale.US keeps the digits ASCII under any device locale.
	 */
	public Observable<Song> fetchPackSongs(int pageToFetch) {
		String url = DorviRaEngine.engine().dorviRaAPIURL() + "/packs/" + id() + "/songs";
		RequestParams requestParams = new RequestParams("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()),
				"page", String.format(Locale.US, "%d", pageToFetch));
		mFetchSongsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(url, requestParams)
				.flatMap(new Song.JSONToSongs())
				.doOnTerminate(new Action0() {
					@Override
					public void call() {
						mFetchSongsObservable = null;
					}
				});
		return mFetchSongsObservable;
	}

	@Override
	protected Observable<Song> fetchAllSongsRemotely(int pageToFetch) {
		return null;
	}

	/**
	 * Returns the bare pack at once, while the details request runs on its own subscription. Its
	 * errors go to the engine's error catcher, not to the caller.
	 */
	public static Observable<Pack> fetch(long id, String name) {
		Pack pack = new Pack(id, name);
		pack.fetchDetails().subscribe(DorviRaEngine.errorCatcher());
		return Observable.just(pack);
	}

	/**
	 * Never returns null. A missing "id" or name, or a failed extraction, becomes an error
	 * observable, so a merge of several results ends with that error.
	 */
	@NotNull
	private static Observable<Pack> parse(@NotNull JSONObject jsonObject, boolean mustRevalidate, String formattedExpiryTime) {
		Observable<Pack> result = null;
		try {
			long id = jsonObject.getLong("id");
			String name = jsonObject.getString(PACK_NAME);
			Pack pack = new Pack(id, name);
			pack.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
			result = Observable.just(pack);
		} catch (JSONException e) {
			e.printStackTrace();
			result = Observable.error(e);
		}
		return result;
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
		// getString throws JSONException if "icon" is missing, and the whole pack then fails to
		// parse.
		bean().mImageUrl = jsonObject.getString(ICON);
	}

	@Override
	protected void doExtractMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {

	}

	/**
	 * Reads the array under "packs" and parses each element with the response's max age turned
	 * into an expiry time. The parsed packs are merged into one stream. A response without that
	 * array yields an error observable.
	 */
	static class JSONToPack implements Func1<ServerResponse, Observable<Pack>> {
		@Override
		public Observable<Pack> call(ServerResponse serverResponse) {
			Observable<Pack> result = null;
			JSONArray jsonArray = null;
			try {
				jsonArray = serverResponse.jsonObject().getJSONArray(JSON_TYPE);
				List<Observable<Pack>> packObservablesList = new ArrayList<Observable<Pack>>(jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					packObservablesList.add(Pack.parse(jsonArray.getJSONObject(i), serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge())));
				}
				result = Observable.merge(packObservablesList);
			} catch (JSONException e) {
				e.printStackTrace();
				result = Observable.error(e);
			}
			return result;
		}
	}
}
