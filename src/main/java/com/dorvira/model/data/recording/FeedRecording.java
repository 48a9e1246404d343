/*
 * Parses feed entries, read from the "notifications" array, into Recording objects whose data
 * lives in a RecordingBean. JSONToRecording builds one deferred parse per array element and merges
 * them. Each parse creates a FeedRecording and fills its bean from camelCase keys through
 * doExtractNonMutableElementsFromJSON.
 */
package com.dorvira.model.data.recording;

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

public class FeedRecording extends Recording {

	/**
	 * These keys are camelCase, unlike the snake_case keys Comment reads.
	 */
	public static final String USER_ID = "userId";
	public static final String USER_NAME = "userName";
	public static final String NAME = "name";
	public static final String CAPTION = "caption";
	public static final String TRACK_ID = "trackId";
	public static final String FAVOURITES_COUNT = "favouritesCount";
	public static final String COMMENTS_COUNT = "commentsCount";
	public static final String SHARE_COUNT = "sharesCount";
	public static final String PLAYS_COUNT = "playsCount";
	public static final String STATE = "state";
	public static final String JSON_TYPE = "notifications";

	private FeedRecording(long id) {
		super(id);
	}

	public FeedRecording(RecordingBean parent) {
		super(parent);
	}

	@Override
	public RecordingBean bean() {
		return (RecordingBean) mBean;
	}

	/**
	 * The work runs inside Observable.create, so nothing is parsed until subscription. Each
	 * subscription parses again and emits a new FeedRecording. A JSONException goes to onError
	 * rather than being thrown.
	 */
	@NotNull
	protected static Observable<Recording> parse(@NotNull final JSONObject jsonObject, final boolean mustRevalidate, final String formattedExpiryTime) {
		return Observable.create(new Observable.OnSubscribe<Recording>() {
			@Override
			public void call(Subscriber<? super Recording> subscriber) {
				try {
					long id = jsonObject.getLong("id");
					FeedRecording feedRecording = new FeedRecording(id);
					feedRecording.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
					subscriber.onNext(feedRecording);
					subscriber.onCompleted();
				} catch (JSONException e) {
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {
		bean().mUserId = getInt(jsonObject, USER_ID);
		bean().mUserName = getString(jsonObject, USER_NAME);
		bean().mName = getString(jsonObject, NAME);
		bean().mCaption = getString(jsonObject, CAPTION);
		bean().mTrackId = getInt(jsonObject, TRACK_ID);
		bean().mFavouriteCount = getInt(jsonObject, FAVOURITES_COUNT);
		bean().mCommentCount = getInt(jsonObject, COMMENTS_COUNT);
		bean().mShareCount = getInt(jsonObject, SHARE_COUNT);
		bean().mPlayCount = getInt(jsonObject, PLAYS_COUNT);
		String state = getString(jsonObject, STATE);
		// The comparison ignores case. "private" or "PRIVATE" gives false, and any other state,
		// including an empty one, gives true.
		bean().mPublic = !state.equalsIgnoreCase("private") ? true : false;

	}

	/**
	 * Every element of the "notifications" array gets the same expiry, derived from the response's
	 * max age. A response without that array yields an error observable.
	 */
	public static class JSONToRecording implements Func1<ServerResponse, Observable<Recording>> {
		@Override
		public Observable<Recording> call(ServerResponse serverResponse) {
			Observable<Recording> recordingObservable = null;
			JSONArray jsonArray = null;
			try {
				jsonArray = serverResponse.jsonObject().getJSONArray(JSON_TYPE);
				List<Observable<Recording>> recordingObservablesList = new ArrayList<Observable<Recording>>(jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					recordingObservablesList.add(FeedRecording.parse(jsonArray.getJSONObject(i), serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge())));
				}
				recordingObservable = Observable.merge(recordingObservablesList);
			} catch (JSONException e) {
				e.printStackTrace();
				recordingObservable = Observable.error(e);
			}
			return recordingObservable;
		}
	}

}
