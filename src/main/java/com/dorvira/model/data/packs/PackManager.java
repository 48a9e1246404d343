/*
 * Fetches the full list of packs and keeps a static cache, filled once a list request completes.
 */
package com.dorvira.model.data.packs;

import android.support.annotation.Nullable;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

public class PackManager extends DorviRaDataManager {
	@Nullable
	private static PackList mPacks = null;
	private static Observable<Pack> mFetchPacksObservable;

	/**
	 * Once mPacks is set, packs are replayed from memory. Until then every call builds a new
	 * request to the "/packs" endpoint. Each pack emitted is added to a temporary list, and the
	 * cache is assigned only in doOnCompleted. So a request that fails, or one nobody subscribes
	 * to, leaves the cache empty and the next call requests again.
	 */
	public static Observable<Pack> fetchPacks() {
		if (mPacks != null) {
			return Observable.from(mPacks);
		} else {
			final PackList tempPacks = new PackList();
			String url = DorviRaEngine.engine().dorviRaAPIURL() + "/" + Pack.JSON_TYPE;
			mFetchPacksObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(url)
			.flatMap(new Pack.JSONToPack())
			.doOnNext(new Action1<Pack>() {
				@Override
				public void call(Pack pack) {
					tempPacks.add(pack);
				}
			})
			.doOnCompleted(new Action0() {
				@Override
				public void call() {
					mPacks = tempPacks;
				}
			});
			return mFetchPacksObservable;
		}
	}
}
