/*
 * Models a musical instrument from server JSON, with its name held in an InstrumentBean.
 * JSONToInstruments converts a ServerResponse into an Observable of instruments: it reads an array
 * (top-level before API version 3, under the instruments key from version 3 on) and merges one
 * parse Observable per element. parse creates each Instrument from the element's id and fills it
 * through the inherited extraction step. InstrumentManager feeds its request responses into this
 * converter.
 */
package com.dorvira.model.data.instrument;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaUniqueDBData;
import com.dorvira.model.io.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class Instrument extends DorviRaUniqueDBData
{

	public static final String	JSON_TYPE		= "instruments";
	public static final String	INSTRUMENT_NAME	= "name";

	protected Instrument(InstrumentBean bean) {
		super(bean);
	}

	private Instrument(long id) {
		super(id);

	}

	@Override
	public InstrumentBean bean() {
		return (InstrumentBean) mBean;
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new InstrumentBean(id);
	}

	public String name() {
		return bean().name();
	}

	private static Observable<Instrument> parse(final @NotNull JSONObject jsonObject, final boolean mustRevalidate,
			final String formattedExpiryTime) {
		return Observable.create(new Observable.OnSubscribe<Instrument>() {
			@Override
			public void call(Subscriber<? super Instrument> subscriber) {
				try
				{
					long id = jsonObject.getLong("id");
					Instrument instrument = new Instrument(id);
					instrument.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);

					if (!subscriber.isUnsubscribed())
					{
						subscriber.onNext(instrument);
						subscriber.onCompleted();
					}

				}
				catch (JSONException e)
				{
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
		// Throws JSONException when the name key is missing.
		bean().mName = jsonObject.getString(INSTRUMENT_NAME);
	}

	@Override
	protected void doExtractMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {

	}

	static class JSONToInstruments implements Func1<ServerResponse, Observable<Instrument>>
	{

		@Override
		public Observable<Instrument> call(final ServerResponse response) {

			JSONArray jsonArray;

			try
			{
				// Older API versions return the instruments as a bare array; version 3 and later
				// wrap the array in an object under the instruments key.
				if (DorviRaEngine.engine().dorviRaAPIVersion() < 3)
					jsonArray = response.jsonArray();
				else jsonArray = response.jsonObject().getJSONArray(JSON_TYPE);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// If no array can be read, the whole response object is treated as one instrument,
				// so a single-object reply still yields one emission; an error is returned only
				// when the response object itself cannot be read.
				try
				{
					JSONObject json = response.jsonObject();
					return parse(json, response.mustRevalidate(), formatExpiryTime(response.maxAge()));

				}
				catch (JSONException e2)
				{
					e2.printStackTrace();
					return Observable.error(e2);
				}
			}

			Observable observable;
			try
			{
				// One deferred parse per element, merged so the caller sees every instrument; a
				// non-object element turns the whole result into an error.
				List<Observable<Instrument>> observables = new ArrayList<Observable<Instrument>>(jsonArray.length());

				for (int i = 0; i < jsonArray.length(); i++)
					observables.add(parse(jsonArray.getJSONObject(i), response.mustRevalidate(), formatExpiryTime(response.maxAge())));

				observable = Observable.merge(observables);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				observable = Observable.error(e);
			}

			return observable;
		}
	}

}
