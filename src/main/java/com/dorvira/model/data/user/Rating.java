/*
 * Represents one rating: its integer score, its creation date formatted for display, and the id of
 * the rated recording. JSONToRatings is the entry point. It pulls an array of rating objects out
 * of a server response, parses each one into a Rating via parse, and merges the results into one
 * Observable. A failure to parse a single element surfaces as an error in that stream rather than
 * as a thrown exception.
 */
package com.dorvira.model.data.user;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaUniqueDBData;
import com.dorvira.model.io.ServerResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

@SuppressWarnings("unused")
public class Rating extends DorviRaUniqueDBData {

    public static final String RATING = "rating";
    /**
     * Both keys are resolved once, when the class loads, from the two candidate names given here.
     */
    public static final String CREATED_AT = DorviRaEngine.getJSONKey("created_at", "createdAt");
    public static final String RECORDING_ID = DorviRaEngine.getJSONKey("recording_id", "recording");
    public static final String JSON_TYPE = "ratings";

    private Rating(long id) {
        super(id);
    }

	public Rating(RatingBean b) {
		super(b);
	}

    @Override
    public RatingBean bean() {
        return (RatingBean)mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new RatingBean(id);
    }

    long recordingId() {
        return bean().recordingId();
    }

    String ratingDateString() {
        return bean().ratingDateString();
    }

    @NotNull
    private static Observable<Rating> parse(@NotNull JSONObject j, boolean mustRevalidate, String formattedExpiryTime) {
        Observable<Rating> result;
        try {
            long id = j.getLong("id");
            Rating rating = new Rating(id);
            rating.extractAllElementsFromJSON(j, formattedExpiryTime);
            result = Observable.just(rating);
        }
        catch (JSONException jsonE) {
            result = Observable.error(jsonE);
        }
        return result;
    }

    @Override
	protected void doExtractNonMutableElementsFromJSON(JSONObject json) throws JSONException {
        bean().mRating = json.getInt(RATING);

        // A JSON null date arrives here as the text "null". In that case mRatingDateString is left
        // untouched, which means null on a freshly created bean.
        String creationDateString = json.getString(CREATED_AT);

        if (!creationDateString.equals("null")) {
            Date creationDate = DorviRaEngine.engine().parseDate(creationDateString);
            // An unparseable date clears the stored string instead of keeping text from an earlier
            // extraction.
            if (creationDate == null)
                bean().mRatingDateString = null;
            else
                bean().mRatingDateString = DorviRaEngine.engine().formatDateSimple(creationDate);
        }

        // getLong throws on a missing key, so the whole parse becomes an error even though the
        // score and date were already written.
        bean().mRecordingId = json.getLong(RECORDING_ID);
	}

	@Override
	protected void doExtractMutableElementsFromJSON(JSONObject json) throws JSONException {
	}

    public static class JSONToRatings implements Func1<ServerResponse, Observable<Rating>> {

        @Override
        public Observable<Rating> call(ServerResponse response) {
            Observable<Rating> result;
            try {
                JSONArray dataArray;
                // API versions below 3 return a bare array, while version 3 and later wrap that
                // array in an object under the "ratings" key.
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    dataArray = response.jsonArray();
                } else {
                    dataArray = response.jsonObject().getJSONArray(JSON_TYPE);
                }

                // Each element gets its own Observable, all sharing one expiry string derived from
                // the response's max age. For example, with three elements where the second lacks
                // "id", merge first emits the first Rating and then terminates with the second
                // element's error, so the third is never delivered.
                List<Observable<Rating>> list = new ArrayList<>(dataArray.length());
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject json = dataArray.getJSONObject(i);
                    Observable<Rating> ratingObservable = parse(json, response.mustRevalidate(),
                            formatExpiryTime(response.maxAge()));
                    list.add(ratingObservable);
                }
                result = Observable.merge(list);
            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
                result = Observable.error(jsonE);
            }
            return result;
        }

    }
}
