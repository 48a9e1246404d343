/*
 * Turns the "activities" array of a server response into a stream of FeedActivity objects.
 * JSONToFeedActivity is flatMapped onto a response and hands each array element to parse. parse
 * builds an instance keyed by the element's objectId and fills its FeedActivityBean with the
 * acting user, the target object and the activity type. Each element becomes its own observable,
 * and the observables are merged, so a bad element or a missing array reaches subscribers through
 * onError instead of a thrown exception.
 */
package com.dorvira.model.data.feed;

import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.io.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class FeedActivity extends DorviRaData {

	public static final String ACTIVITY_TYPE_COMMENT = "comment";
	public static final String ACTIVITY_TYPE_FAVOURITE = "favourite";
	public static final String ACTIVITY_TYPE_SHARE = "share";
	public static final String ACTIVITY_TYPE_FOLLOW = "follow";

	/**
	 * JSON keys read from each activity object; OBJECT_ID also supplies the instance id in parse.
	 */
	public static final String OBJECT_TYPE = "objectType";
	public static final String OBJECT_ID = "objectId";
	public static final String USER_NAME = "userName";
	public static final String USER_ID = "userId";

	/**
	 * Key of the array inside the response's JSON object that JSONToFeedActivity iterates.
	 */
	public static final String JSON_TYPE = "activities";

	/**
	 * Used only by parse, with the element's objectId as the id.
	 */
	private FeedActivity(long id) {
		super(id);
	}

	public FeedActivity(FeedActivityBean bean) {
		super(bean);
	}

	@Override
	public FeedActivityBean bean() {
		// The cast relies on the bean being a FeedActivityBean, which createBean returns for
		// id-based construction.
		return (FeedActivityBean) mBean;
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new FeedActivityBean(id);
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject json) throws JSONException {
		bean().mUserId         = getInt(json, USER_ID);
		bean().mUserName       = getString(json, USER_NAME);
		bean().mObjectId       = getLong(json, OBJECT_ID);
		bean().mType           = getString(json, OBJECT_TYPE);
	}

	@NotNull
	private static Observable<FeedActivity> parse(@NotNull JSONObject json, boolean mustRevalidate, String formattedExpiryTime) {
		Observable<FeedActivity> result;

		try {
			// getLong throws JSONException when objectId is absent or not numeric, so such an
			// element yields an error observable.
			FeedActivity feedActivity = new FeedActivity(json.getLong(OBJECT_ID));
			feedActivity.extractAllElementsFromJSON(json);
			result = Observable.just(feedActivity);
		} catch (JSONException e) {
			result = Observable.error(e);
		}

		return result;
	}

	public static class JSONToFeedActivity implements Func1<ServerResponse, Observable<FeedActivity>> {

		@Override
		public Observable<FeedActivity> call(ServerResponse serverResponse) {
			Observable<FeedActivity> result;
				try {
					// getJSONArray throws if "activities" is missing or not an array, which is
					// caught below.
					JSONArray jsonArray = serverResponse.jsonObject().getJSONArray(JSON_TYPE);

					List<Observable<FeedActivity>> feedActivityObservableList = new ArrayList<>(jsonArray.length());

					for (int i = 0; i < jsonArray.length(); i++) {
						feedActivityObservableList.add(FeedActivity.parse(jsonArray.getJSONObject(i), serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge())));
					}

					// Every merged source is either a single item or an error, so a response with
					// 3 valid elements emits 3 activities and then completes.
					result = Observable.merge(feedActivityObservableList);
				} catch (JSONException e) {
					e.printStackTrace();
					result = Observable.error(e);
				}

			return result;
		}
	}
}
