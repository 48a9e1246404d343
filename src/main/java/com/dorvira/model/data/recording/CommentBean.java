/*
 * Holds a comment's parsed values, written directly by Comment in the same package and exposed
 * through read-only getters.
 */
package com.dorvira.model.data.recording;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.user.UserBean;

public class CommentBean extends DorviRaDataBean {
	String mBody;
	/**
	 * Set by Comment.setUser whenever a user is linked, so it stays in step with Comment's mUser.
	 */
	UserBean mUserBean;
	long mRecordingId;
	String mUserName;
	String mUserAvatarURL;
	/**
	 * Holds the engine's simple date format of the server timestamp, or "" when the timestamp
	 * could not be parsed.
	 */
	String mCreatedAt;
	long mUserId;
	int mUserFollowersCount;
	int mUserRecordingCount;

	CommentBean(long id) {
		super(id);
	}

	public String body() {
		return mBody;
	}

	public long recordingId() {
		return mRecordingId;
	}

	public long userId() {
		return mUserId;
	}

	public String userName() {
		return mUserName;
	}

	public String userAvatar() {
		return mUserAvatarURL;
	}

	public String createdAt() {
		return mCreatedAt;
	}

	public int userFollowersCount() {
		return mUserFollowersCount;
	}

	public int userRecordingsCount() {
		return mUserRecordingCount;
	}

	public UserBean user() {
		return mUserBean;
	}
}
