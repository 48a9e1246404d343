/*
 * Models one comment on a recording, with the author's name, avatar and counts copied in from the
 * same JSON. JSONToComments parses the server's response, a list or a single object, through parse
 * and doExtractNonMutableElementsFromJSON. Each comment is linked to a User: the logged-in user if
 * the ids match, a User built from the comment's own fields otherwise, or a matching user from the
 * same response when there is one. setUser keeps mUser and the bean's user bean in step.
 * reportAbuse and delete send requests under the recording's comments path and map a success to a
 * fixed message from the engine.
 */
package com.dorvira.model.data.recording;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class Comment extends DorviRaData {
	public static final String BODY = "body";
	/**
	 * Key names built with getJSONKey take one of two spellings, as DorviRaEngine decides.
	 */
	public static final String RECORDING_ID = DorviRaEngine.getJSONKey("recording_id", "recording");
	public static final String USER_NAME = "user_name";
	public static final String USER_AVATAR_URL = "user_avatar";
	public static final String CREATED_AT = DorviRaEngine.getJSONKey("created_at", "createdAt");
	public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
	public static final String USER_FOLLOWERS_COUNT = "user_followers_count";
	public static final String USER_RECORDING_COUNT = "user_recordings_count";
	public static final String JSON_TYPE = "comments";
	/**
	 * Set only through setUser, so it always matches bean().mUserBean.
	 */
	private User mUser;

	private Comment(long id) {
		super(id);
	}

	@Override
	public CommentBean bean() {
		return (CommentBean) mBean;
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new CommentBean(id);
	}

	public long userId() {
		return bean().userId();
	}

	public String body() {
		return bean().body();
	}

	long recordingId() {
		return bean().recordingId();
	}

	public String userName() {
		return bean().userName();
	}

	public String userAvatar() {
		return bean().userAvatar();
	}

	public String createdAt() {
		return bean().createdAt();
	}

	public int userFollowersCount() {
		return bean().userFollowersCount();
	}

	public int userRecordingsCount() {
		return bean().userRecordingsCount();
	}

	/**
	 * For recording 7 and comment 3 the request goes to
	 * ".../recordings/7/comments/3/abuse_reports". Both ids are sent again as form parameters. The
	 * body of the reply is ignored, and any successful response becomes the engine's
	 * abuse-reported message.
	 */
	@NotNull
	public Observable<String> reportAbuse() {
		String url = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + recordingId() + "/" + Comment.JSON_TYPE + "/" + id() + "/abuse_reports";
		RequestParams requestParams = new RequestParams("recording_id", Long.toString(recordingId()), "comment_id", Long.toString(id()));
		return DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, requestParams).map(new Func1<ServerResponse, String>() {
			@Override
			public String call(ServerResponse serverResponse) {
				return DorviRaEngine.engine().commentAbuseReportedMessage();
			}
		});
	}

	/**
	 * A complete cached user is emitted as it is. An incomplete one is completed through its own
	 * complete(). With no user, one is fetched by id and cached through setUser as it arrives.
	 */
	@NotNull
	public Observable<User> fetchUser() {
		if (mUser != null) {
			if (mUser.isComplete()) {
				return Observable.just(mUser);
			} else {
				return mUser.complete();
			}
		} else {
			return User.fetch(bean().userId(), true).doOnNext(new Action1<User>() {
				@Override
				public void call(User user) {
					setUser(user);
				}
			});
		}
	}

	/**
	 * Needs a logged-in user, whose token authorises the DELETE. Without a logged-in user, no
	 * request is sent and the not-logged-in error observable is returned.
	 */
	@NotNull
	public Observable<String> delete() {
		User user;
		try {
			user = UserManager.loggedInUser();
		} catch (BadLoginException e) {
			e.printStackTrace();
			return userNotLoggedInError();
		}

		String url = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + recordingId() + "/" + Comment.JSON_TYPE + "/" + id();
		RequestParams requestParams = new RequestParams("user_token", user.token());
		return DorviRaEngine.engine().serverRequestManager().executeAPIDelete(url, requestParams).map(new Func1<ServerResponse, String>() {
			@Override
			public String call(ServerResponse serverResponse) {
				return DorviRaEngine.engine().commentDeletedMessage();
			}
		});
	}

	private void setUser(User user) {
		mUser = user;
		bean().mUserBean = user.bean();
	}

	/**
	 * Unlike Pack.parse, this one prints nothing. A bad object becomes an error observable.
	 */
	@NotNull
	private static Observable<Comment> parse(@NotNull JSONObject jsonObject) {
		Observable<Comment> result = null;
		try {
			long id = jsonObject.getLong("id");
			Comment comment = new Comment(id);
			comment.extractAllElementsFromJSON(jsonObject);
			result = Observable.just(comment);
		} catch (JSONException e) {
			result = Observable.error(e);
		}
		return result;
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {
		bean().mBody = getString(jsonObject, BODY);
		bean().mRecordingId = getLong(jsonObject, RECORDING_ID);
		// A date the engine cannot parse leaves createdAt as an empty string, never null.
		Date date = DorviRaEngine.engine().parseDate(getString(jsonObject, CREATED_AT));
		if (date == null) {
			bean().mCreatedAt = "";
		} else {
			bean().mCreatedAt = DorviRaEngine.engine().formatDateSimple(date);
		}
		bean().mUserId = getLong(jsonObject, USER_ID);
		bean().mUserName = getString(jsonObject, USER_NAME);
		bean().mUserAvatarURL = getString(jsonObject, Comment.USER_AVATAR_URL);
		bean().mUserFollowersCount = getInt(jsonObject, USER_FOLLOWERS_COUNT);
		bean().mUserRecordingCount = getInt(jsonObject, USER_RECORDING_COUNT);
		// Every comment gets a user here, even before any fetch. The author is the logged-in user
		// object itself when the ids match, and a User built from this comment otherwise. No login
		// counts as no match.
		User loggedInUser = null;
		try {
			loggedInUser = UserManager.loggedInUser();
			if (userId() == loggedInUser.id()) {
				setUser(loggedInUser);
			} else {
				setUser(new User(this));
			}
		} catch (BadLoginException e) {
			e.printStackTrace();
			setUser(new User(this));
		}
	}

	/**
	 * Reads the comment array from the top level before API version 3, and from the "comments" key
	 * from version 3 on. Users are parsed from the same response and gathered into userList, so
	 * each comment can later take the first user whose id matches its userId.
	 */
	static class JSONToComments implements Func1<ServerResponse, Observable<Comment>> {
		@Override
		public Observable<Comment> call(ServerResponse serverResponse) {
			final List<User> userList = new ArrayList<>();
			Observable<Comment> result = null;
			JSONArray jsonArray = null;
			try {
				if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
					jsonArray = serverResponse.jsonArray();
				} else {
					jsonArray = serverResponse.jsonObject().getJSONArray(JSON_TYPE);
				}
				// collect the users contained in the same response so they can be matched with each comment's userId
				Observable.just(serverResponse).flatMap(new User.JSONToUsers()).toList().doOnNext(new Action1<List<User>>() {
					@Override
					public void call(List<User> users) {
						userList.addAll(users);
					}
				}).subscribe(DorviRaEngine.errorCatcher());
			} catch (JSONException e) {
				// The catch is reached when no array can be read. The response is then treated as
				// one comment object, and the user collection is skipped for it.
				try {// response is only one comment object
					JSONObject jsonObject = serverResponse.jsonObject();
					result = Comment.parse(jsonObject);
				} catch (JSONException e1) {
					e1.printStackTrace();
					result = Observable.error(e1);
				}
				return result;
			}
			// response is array of many comments
			try {
				List<Observable<Comment>> observableList = new ArrayList<Observable<Comment>>(jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					Observable<Comment> commentObservable = Comment.parse(jsonArray.getJSONObject(i));
					observableList.add(commentObservable);
				}
				// Matching runs as each comment is emitted, and uses whatever userList holds at
				// that moment. A comment with no matching user keeps the user set during
				// extraction.
				result = Observable.merge(observableList).doOnNext(new Action1<Comment>() {
					@Override
					public void call(Comment comment) {
						for (User u : userList) {
							if (comment.userId() == u.id()) {
								comment.setUser(u);
								break;
							}
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				result = Observable.error(e);
			}
			return result;
		}
	}
}
