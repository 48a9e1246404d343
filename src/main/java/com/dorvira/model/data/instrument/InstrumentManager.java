/*
 * Fetches the instrument list once and shares it. Instruments from a finished request are kept in
 * a static list and replayed, while calls made during a request get the same in-flight Observable.
 * The in-flight reference is checked, set and cleared under mFetchInstrumentsSyncObject.
 */
package com.dorvira.model.data.instrument;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.DorviRaDataManager;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

class InstrumentManager extends DorviRaDataManager
{

	/**
	 * Non-null from when a request chain is built until that chain terminates; doOnTerminate
	 * resets it.
	 */
	private static Observable<Instrument>	mFetchInstrumentsObservable;
	private static DorviRaDataList<Instrument>	mInstruments			= new DorviRaDataList<Instrument>();
	private static final Object				mFetchInstrumentsSyncObject	= new Object();

	public static Observable<Instrument> fetchInstruments() {

		synchronized (mFetchInstrumentsSyncObject)
		{
			final Observable observable;
			// Once a request has finished and stored instruments, later calls replay the stored
			// list without a request.
			if (mFetchInstrumentsObservable == null && mInstruments.size() > 0)
			{
				observable = Observable.from(mInstruments);
			}
			else
			{
				StringBuilder builder = new StringBuilder();
				builder.append(DorviRaEngine.engine().dorviRaAPIURL());

				builder.append("/instruments");
				if (mFetchInstrumentsObservable == null)
				{
					mFetchInstrumentsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(builder.toString())
							.flatMap(new Instrument.JSONToInstruments())
							.doOnNext(new Action1<Instrument>() {
								@Override
								public void call(Instrument instrument) {
									// Each emitted instrument is appended, building the list that
									// later calls replay.
									mInstruments.add(instrument);
								}
							})
							.doOnTerminate(new Action0() {
								@Override
								public void call() {
									// Taking the same lock keeps this reset from racing a caller
									// that is deciding whether to reuse the in-flight Observable.
									synchronized (mFetchInstrumentsSyncObject) {
										mFetchInstrumentsObservable = null;
									}
								}
							})
							.publish()
							.refCount()
							.cache();
				}

				observable = mFetchInstrumentsObservable;
			}
			return observable;
		}

	}
}
