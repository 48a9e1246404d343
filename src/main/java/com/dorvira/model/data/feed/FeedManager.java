/*
 * Builds authenticated, paged GET requests for the feed and activity endpoints and converts the
 * responses into model streams. Both methods read the logged-in user's token and send it with the
 * page number through the engine's server request manager. Each response is flatMapped through a
 * converter that emits one object per array element. When no user is logged in, the
 * BadLoginException becomes an error observable, so callers see every failure through onError.
 */
package com.dorvira.model.data.feed;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;
import com.dorvira.model.data.recording.FeedRecording;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.http.RequestParams;

import rx.Observable;

public class FeedManager extends DorviRaDataManager {

	public static Observable<Recording> fetchRecordings(int page) {
		Observable<Recording> result;

        StringBuilder urlString = new StringBuilder();
        urlString.append(DorviRaEngine.engine().dorviRaFeedURL());

		try {
			// loggedInUser can throw BadLoginException; the catch below turns it into the returned
			// error.
			User loggedInUser = UserManager.loggedInUser();
			RequestParams params = new RequestParams("user_token", loggedInUser.token(),
					                                 "page",       "" + page);
			result = DorviRaEngine.engine().serverRequestManager()
					.executeAPIGet(urlString.toString(), params)
					.flatMap(new FeedRecording.JSONToRecording());
		} catch (BadLoginException e) {
			e.printStackTrace();
			result = Observable.error(e);
		}

		return result;
	}

	public static Observable<FeedActivity> fetchActivity(int page) {
		Observable<FeedActivity> result = null;

        StringBuilder urlString = new StringBuilder();
        urlString.append(DorviRaEngine.engine().dorviRaActivityURL());

		try {
			User loggedInUser = UserManager.loggedInUser();
			RequestParams params = new RequestParams("user_token", loggedInUser.token(),
					                                 "page",       "" + page);
			result = DorviRaEngine.engine().serverRequestManager()
					.executeAPIGet(urlString.toString(), params)
					.flatMap(new FeedActivity.JSONToFeedActivity());
		} catch (BadLoginException e) {
			e.printStackTrace();
			result = Observable.error(e);
		}

		return result;
	}
}
