/*
 * Models a hashtag read from server JSON, keeping its id and name in a HashtagBean. JSONToHashtags
 * takes a ServerResponse, pulls the array stored under the hashtags key and turns each element
 * into a one-item Observable through parse. Merging those yields one Hashtag per array element.
 * parse builds each object from the element's id, then runs the inherited extraction with the
 * formatted expiry time.
 */
package com.dorvira.model.data.hashtag;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaAudioDBData;
import com.dorvira.model.data.database.SearchResult;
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

public class Hashtag extends DorviRaAudioDBData
{

	public static final String	JSON_TYPE	= "hashtags";
	public static final String	ID			= "id";
	public static final String	NAME		= "name";

	/**
	 * Copy constructor
	 * 
	 * @param data HashtagBean
	 */
	public Hashtag(HashtagBean data) {
		super(data);
	}

	/* Private JSON _ID constructor */
	private Hashtag(long id) {
		super(id);
	}

	@NotNull
	private static Observable<Hashtag> parse(@NotNull final JSONObject jsonObject, final boolean mustRevalidate,
			final String formattedExpiryTime) {
		// Nothing is parsed until subscription; each subscriber triggers its own parse and gets a
		// fresh Hashtag, as one onNext followed by onCompleted, or as onError on a JSONException.
		return Observable.create(new Observable.OnSubscribe<Hashtag>() {
			@Override
			public void call(Subscriber<? super Hashtag> subscriber) {
				try
				{
					long id = jsonObject.getLong(ID);
					Hashtag hashtag = new Hashtag(id);
					hashtag.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
					subscriber.onNext(hashtag);
					subscriber.onCompleted();
				}
				catch (JSONException e)
				{
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new HashtagBean(id);
	}

	@Override
	public Observable<Integer> fetchFiles() {
		return null;
	}

	@Override
	public HashtagBean bean() {
		return (HashtagBean) mBean;
	}

	@Override
	public boolean hasVideo() {
		return false;
	}

	@Override
	public String name() {
		return bean().mName;
	}

	/**
	 * name() reads the same bean field, so a change here is visible there at once.
	 */
	public void setName(String name) {
		bean().setName(name);
	}

	@Override
	public String imageUrl() {
		return null;
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {
		// A missing name key makes getString throw JSONException.
		bean().mName = jsonObject.getString(NAME);
	}

	@Override
	protected void doExtractMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {

	}

	@Override
	public SearchResult.SearchResultType type() {
		return null;
	}

	/**
	 * Func1 used with flatMap to turn one server response into a stream of hashtags.
	 */
	public static class JSONToHashtags implements Func1<ServerResponse, Observable<Hashtag>>
	{
		@Override
		public Observable<Hashtag> call(ServerResponse response) {

			JSONArray jsonArray;

			try
			{
				// If the response object has no hashtags array, the result is a failed Observable
				// rather than an exception thrown to the caller.
				jsonArray = response.jsonObject().getJSONArray(JSON_TYPE);
			}
			catch (JSONException e)
			{
				return Observable.error(e);
			}

			Observable observable;
			try
			{
				// For a three-element array this builds three single-item Observables; merge
				// subscribes to all of them, emits three Hashtags and completes after all three
				// complete.
				List<Observable<Hashtag>> hashtagObservables = new ArrayList<Observable<Hashtag>>(jsonArray.length());

				for (int i = 0; i < jsonArray.length(); i++)
					hashtagObservables.add(parse(jsonArray.getJSONObject(i), response.mustRevalidate(), formatExpiryTime(response.maxAge())));

				observable = Observable.merge(hashtagObservables);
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
