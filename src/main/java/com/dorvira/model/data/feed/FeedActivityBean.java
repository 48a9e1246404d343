/*
 * Holds the fields FeedActivity copies from an activity's JSON and exposes them through getters;
 * the fields are package-private so FeedActivity can assign them directly.
 */
package com.dorvira.model.data.feed;

import com.dorvira.model.data.database.DorviRaAudioDBDataBean;

public class FeedActivityBean extends DorviRaAudioDBDataBean {

	long	mUserId;
	String	mUserName;
	long	mObjectId;
	String	mType;

	public FeedActivityBean(long id) {
		super(id);
	}

	public long getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public long getObjectId() {
		return mObjectId;
	}

	public String getType() {
		return mType;
	}
}
