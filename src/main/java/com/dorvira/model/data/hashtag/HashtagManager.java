/*
 * Fetches the server's hashtag list with a GET to the API base URL plus /hashtags, and
 * JSONToHashtags flattens the response into one Hashtag emission per array element.
 */
package com.dorvira.model.data.hashtag;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;

import rx.Observable;

public class HashtagManager extends DorviRaDataManager
{

	/**
	 * Fetch a list of hashtags.
	 */
	public static Observable<Hashtag> fetchTags() {

		String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/hashtags";

		return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString).flatMap(new Hashtag.JSONToHashtags());
	}

}
