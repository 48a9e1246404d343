/*
 * Models a user account as a search result backed by a UserBean, filling its profile from server
 * JSON and loading its related lists (tracks, followers, following, recordings, ratings, battles,
 * intro recording) through RxJava observables. Most lists are held twice, as wrapper objects in
 * this class and as beans inside the UserBean, and the add, remove and clear helpers change both
 * copies together. Each fetch keeps its in-flight observable in a field guarded by
 * mFetchDetailsSyncObject and shares it with publish().refCount().cache(); most fetches clear that
 * field when the request ends, so concurrent callers join one request and later callers start a
 * new one. Calls that change the account first check that this instance is the logged-in user and
 * attach its token through userNameValuePairs. Static fetch methods look users up by id or by
 * name, and persist and checkPassword keep a salted PBKDF2 hash of the password in the login
 * preferences.
 */
package com.dorvira.model.data.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.audio.playback.PlaybackEngine;
import com.dorvira.model.billing.Purchase;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.battle.Battle;
import com.dorvira.model.data.battle.BattleBean;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.notification.upload.UploadNotification;
import com.dorvira.model.data.recording.Comment;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.recording.RecordingList;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.song.SongManager;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.followers.UserFollowers;
import com.dorvira.model.data.user.following.UserFollowing;
import com.dorvira.model.data.user.tracks.UserTracks;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;

/**
 * A user as it appears in search results. The wrapper lists below and the matching lists inside
 * bean() are meant to hold the same entries, matched by id. Any new mutator must update both
 * copies, as addTrack, addRecording and the clear methods do, or a User rebuilt from its bean will
 * differ from the one it came from.
 */
public class User extends SearchResult {

    /**
     * Key of the array that wraps user objects in API version 3 responses; JSONToUserDetails reads
     * element 0 of it and JSONToUsers reads the whole array.
     */
    public static final String JSON_TYPE = "users";

    public static final String AVATAR_URL = "avatar";
    public static final String COUNTRY_NAME = "location";
    public static final String APP_NOTIFICATIONS_ENABLED = "mixpanelNotificationsEnabled";

    public static final String USER_NAME = "name";
    /**
     * Keys built with DorviRaEngine.getJSONKey are given two spellings, and the engine picks the
     * one that matches the server in use; the plain string keys are the same for every server.
     */
    public static final String COUNTRY_ID = DorviRaEngine.getJSONKey("country_id", "country");
    public static final String ABOUT = DorviRaEngine.getJSONKey("about_me", "aboutMe");
    public static final String FOLLOWING_COUNT = DorviRaEngine.getJSONKey("following_count", "followingCount");
    public static final String FOLLOWERS_COUNT = DorviRaEngine.getJSONKey("followers_count", "followersCount");
    public static final String RECORDINGS_COUNT = DorviRaEngine.getJSONKey("recordings_count", "recordingsCount");
    public static final String VIEWS_COUNT = DorviRaEngine.getJSONKey("views_count", "playCount");
    public static final String FAVOURITE_COUNT = "favouriteCount";
    public static final String AVERAGE_RATING = DorviRaEngine.getJSONKey("average_rating", "averageRating");
    public static final String FACEBOOK_ENABLED = DorviRaEngine.getJSONKey("facebook_activity_enabled", "facebookActivityEnabled");
    public static final String PUSH_NOTIFICATIONS_ENABLED = DorviRaEngine.getJSONKey("push_notifications_enabled", "pushNotificationsEnabled");
    public static final String BATTLE_LEVEL = "battleLevel";
    public static final String WINS = "wins";
    public static final String CARD = "card";
    public static final String CARDIS_ENABLED = "cardis_enabled";
    public static final String CURRENCY = "currency";
    public static final String EMAIL = "email";
    /**
     * A payload that carries this key is read as describing the logged-in user: only then are
     * currency, email, token, redemptions and the notification flags read from it.
     */
    public static final String TOKEN = "token";
    public static final String INTRO_RECORDING_ID = "introRecording";
    public static final String REDEMPTIONS = "redemptions";
	public static final String TRACKS = "tracks";
    public static final String FOLLOWERS = "followers";
    public static final String FOLLOWING = "following";
    public static final String FAVOURITES = "favourites";
    public static final String SHARES = "shares";

    /**
     * Static cache of in-flight lookups, keyed by user id and guarded by mFetchUserSyncObject.
     * fetch puts an entry here and fetchRemotely removes it when its request terminates, so the
     * map holds only requests still running, not loaded users.
     */
    private static Map<Long, Observable<User>> mUserObservables = new HashMap<>();
    private static final Object mFetchUserSyncObject = new Object();
    /** Page size used when fetching a complete list from the server in chunks */
    private static final int mInternalPerPage = 2;

    /**
     * These three wrappers are built on this user's bean in every constructor, so they must be
     * created after super() has set up mBean.
     */
    private final UserTracks mTracks;
    private final UserFollowing mFollowing;
    private final UserFollowers mFollowers;

    /**
     * Wrapper lists that parallel bean().mRatings, bean().mBattles and bean().mRecordings; the
     * UserBean constructor rebuilds them from the bean lists so both copies start out matching.
     */
    private final DorviRaDataList<Rating> mRatings = new DorviRaDataList<>();
    private final DorviRaDataList<Battle> mBattles = new DorviRaDataList<>();
    private final RecordingList mRecordings = new RecordingList();
    /**
     * Loaded intro recording; set by fetchIntroRecording and setIntroRecording and reset to null
     * after a battling user uploads a new one.
     */
    private Recording mIntroRecording;

    /**
     * Each field holds the shared observable of a request in flight, and null means none is
     * running. Reads and writes take place under mFetchDetailsSyncObject. All of them except
     * mFetchRecommendedSongsObservable are reset to null when their request completes or fails.
     */
    private Observable<User> mCompleteObservable;
    private Observable<User> mFetchDetailsObservable;
    private Observable<Song> mFetchSongsObservable;
    private Observable<User> mFetchFollowingObservable;
    private Observable<User> mFetchFollowersObservable;
    private Observable<Rating> mFetchRatingObservable;
    private Observable<Recording> mFetchRecordingsObservable;
    private Observable<Track> mFetchTracksObservable;
    private Observable<Song> mFetchRecommendedSongsObservable;
    private Observable<Recording> mFetchRecommendedRecordingsObservable;
    private Observable<Battle> mFetchBattlesObservable;
    private Observable<Recording> mFetchIntroObservable;

    /**
     * Bare user with only its id; parse fills it afterwards from JSON through
     * extractAllElementsFromJSON.
     */
    private User(long id) {
        super(id);
        mTracks = new UserTracks(bean());
        mFollowing = new UserFollowing(bean());
        mFollowers = new UserFollowers(bean());
    }

    /**
     * Partial user built from the author fields of a comment: only name, avatar, recordings count
     * and followers count are set, so the other counts stay at their defaults until complete()
     * loads the profile.
     */
    public User(Comment comment) {
		super(comment.userId());
        bean().mName = comment.userName();
        bean().mAvatarUrl = comment.userAvatar();
        bean().mRecordingsCount = comment.userRecordingsCount();
        bean().mFollowersCount = comment.userFollowersCount();

        mTracks = new UserTracks(bean());
        mFollowing = new UserFollowing(bean());
        mFollowers = new UserFollowers(bean());
    }

    /**
     * Partial user holding only the uploader's name and avatar from a recording; counts stay at
     * their defaults until complete() is called.
     */
    public User(Recording recording) {
        super(recording.userId());
        bean().mName = recording.userName();
        bean().mAvatarUrl = recording.userAvatarUrl();

        mTracks = new UserTracks(bean());
        mFollowing = new UserFollowing(bean());
        mFollowers = new UserFollowers(bean());
    }

    /**
     * Restores a user from a stored bean. The bean's recording, rating and battle beans are
     * wrapped one by one so the wrapper lists begin in step with the bean lists.
     */
    public User(UserBean bean) {
        super(bean);
        mTracks = new UserTracks(bean());
        mFollowing = new UserFollowing(bean());
        mFollowers = new UserFollowers(bean());
        for (RecordingBean b : bean().mRecordings) {
            mRecordings.add(new Recording(b));
        }
        for (RatingBean b : bean().mRatings) {
            mRatings.add(new Rating(b));
        }
        for (BattleBean b : bean().mBattles) {
            mBattles.add(new Battle(b));
        }
    }

    /**
     * The cast holds as long as mBean was made by createBean below or passed in as a UserBean
     * through the bean constructor.
     */
    @Override
    public UserBean bean() {
        return (UserBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new UserBean(id);
    }

    @Override
    public SearchResultType type() {
        return SearchResultType.USER;
    }

    @Override
    public String name() {
        return bean().mName;
    }
    @Override
    public String imageUrl() {
        return bean().avatarUrl();
    }
    public String aboutMe() {
        return bean().mAboutMe;
    }
    public String avatarUrl() {
        return bean().mAvatarUrl;
    }
    public long countryId() {
        return bean().mCountryId;
    }
    public String countryName() {
        return bean().mCountryName;
    }
    public int followingCount() {
        return bean().mFollowingCount;
    }
    public int followersCount() {
        return bean().mFollowersCount;
    }
    public int recordingsCount() {
        return bean().mRecordingsCount;
    }
    public long viewsCount() {
        return bean().mViewsCount;
    }
    public int favouriteCount() {
        return bean().mFavouriteCount;
    }
    public String averageRating() {
        return bean().mAverageRating;
    }
    public String email() {
        return bean().mEmail;
    }
    public String token() {
        return bean().mToken;
    }
    public boolean isSelected() {
        return bean().mSelected;
    }
    public void setSelected(boolean selected) {
        bean().mSelected = selected;
    }
    /**
     * The count comes from the REDEMPTIONS field and is only read when the payload carries a
     * token, so for anyone but the logged-in user it stays at its default.
     */
    public boolean hasFreeTrack() {
        return bean().mFreeTracks > 0;
    }
    /**
     * Changes only the local count and sends no request. Nothing here stops it going below zero;
     * hasFreeTrack treats zero and below alike as no free track.
     */
    public void redeemFreeTrack() {
        bean().mFreeTracks--;
    }
    public boolean facebookActivityEnabled() {
        return bean().mFacebookActivityEnabled;
    }
    public boolean pushNotificationsEnabled() {
        return bean().mPushNotificationsEnabled;
    }
    public boolean appNotificationsEnabled() {
        return bean().mAppNotificationsEnabled;
    }
    public int tracksCount() {
        return bean().mTracksCount;
    }

    /**
     * Decides whether fetchDetails also loads battles and the intro recording, whether
     * fetchBattles and fetchIntroRecording return an error, and which upload fields and
     * post-upload steps uploadRecordingDetails uses.
     */
    boolean isBattlingUser() {
        return bean().mIsBattlingUser;
    }
    public Battle.Level battleLevel() {
        return bean().mBattleLevel;
    }
    public int wins() {
        return bean().mWins;
    }
    public long introRecordingId() {
        return bean().mIntroRecordingId;
    }
    public CardBean card() {
        return bean().mCard;
    }
    public boolean cardisEnabled() {
        return bean().mCardisEnabled;
    }
    public String currency() {
        return bean().mCurrency;
    }
    /**
     * doExtractMutableElementsFromJSON sets this to true once an intro recording id and a defined
     * battle level are both present; nothing in this class sets it back to false.
     */
    public boolean isReadyToBattle() {
        return bean().mIsReadyToBattle;
    }

    /**
     * Loads every related list in parallel and returns this user when they finish. If details are
     * already loaded it returns this user at once. Otherwise all callers share one zipped
     * observable, so concurrent callers do not start duplicate requests. Completion, not emission,
     * marks the details as loaded: zip pairs the nth item of every source, so it emits this user
     * once per index that all sources reach, and emits nothing if any source is empty, such as an
     * intro fetch for id 0.
     */
    @Override
    public Observable<User> fetchDetails() {
        synchronized (mFetchDetailsSyncObject) {
            if (hasDetails()) {
                return Observable.just(this);
            }
            if (mFetchDetailsObservable == null) {
                List<Observable<? extends DorviRaData>> observables = new ArrayList<>();
                try {
                    // Tracks and ratings are private to the account, so they are only requested
                    // for the logged-in user. With nobody logged in the exception is printed and
                    // only the public lists are requested.
                    if (id() == UserManager.loggedInUser().id()) {
                        observables.add(fetchTracks(true));
                        observables.add(fetchRatings(true));
                    }
                } catch (BadLoginException e) {
                    e.printStackTrace();
                }
                // Each fetch is called with fetchFromServer true, so each list is reloaded from
                // the server even if some of it is already held locally.
                observables.add(fetchRecordings(true));
                observables.add(fetchFollowers(true));
                observables.add(fetchFollowing(true));
                // Battles and the intro recording are added only for battling users; for anyone
                // else those two fetches would return an error and fail the whole zip.
                if (isBattlingUser()) {
                    observables.add(fetchBattles(true));
                    observables.add(fetchIntroRecording(true));
                }
                // The zip function ignores the values it receives; it exists only to wait for all
                // the sources and hand back this user.
                mFetchDetailsObservable = Observable.zip(observables, new FuncN<User>() {
                    @Override
                    public User call(Object... args) {
                        return User.this;
                    }
                }).doOnCompleted(new Action0() {
                    // Marks details as loaded before clearing the field, so the next call takes
                    // the hasDetails shortcut and does not start another zip.
                    @Override
                    public void call() {
                        synchronized (mFetchDetailsSyncObject) {
                            setHasDetails();
                            mFetchDetailsObservable = null;
                        }
                    }
                }).doOnError(new Action1<Throwable>() {
                    // On failure only the field is cleared and details stay unmarked, so the next
                    // call builds a new zip and retries every list.
                    @Override
                    public void call(Throwable throwable) {
                        synchronized (mFetchDetailsSyncObject) {
                            mFetchDetailsObservable = null;
                        }
                    }
                }).publish().refCount().cache();
            }
            return mFetchDetailsObservable;
        }
    }

    public Observable<User> complete() {
        return complete(false);
    }

    /**
     * Loads the profile fields of this user, not a new instance. If the bean is already complete
     * and no refresh is forced, it starts a background fetchDetails, with errors sent to the
     * engine's error catcher, and returns this user at once. Otherwise a shared GET of the user
     * resource feeds JSONToUserDetails, which fills this instance. The field is cleared when the
     * request terminates, so a later call asks the server again.
     */
    public Observable<User> complete(boolean forceRefresh) {
        synchronized (mFetchDetailsSyncObject) {
            if (!forceRefresh && bean().isComplete()) {
                fetchDetails().subscribe(DorviRaEngine.errorCatcher());
                return Observable.just(this);
            }

            if (mCompleteObservable == null) {
                final String urlString = userAPIDirectory();
                // JSONToUserDetails writes into this instance, so every caller of this method sees
                // the same User object updated, whatever the response contains.
                mCompleteObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, userNameValuePairs()).flatMap(
                        new JSONToUserDetails()).doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        try {
                            // After a network load the detail lists are fetched only for the
                            // logged-in user, whereas the early return above starts fetchDetails
                            // for any user whose bean is complete.
                            if (id() == UserManager.loggedInUser().id()) {
                                fetchDetails().subscribe(DorviRaEngine.errorCatcher());
                            }
                        } catch (BadLoginException e) {
                            e.printStackTrace();
                        }
                    }
                }).doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        synchronized (mFetchDetailsSyncObject) {
                            mCompleteObservable = null;
                        }
                    }
                }).publish().refCount().cache();
            }
            return mCompleteObservable;
        }
    }

    /**
     * Chooses followUser or unfollowUser; both require this instance to be the logged-in user.
     */
    @NotNull
    public Observable<User> setFollowing(@NotNull final User user, boolean following) {
        return (following ? followUser(user) : unfollowUser(user));
    }

    /**
     * Makes the logged-in user (this instance) stop following the given user. It sends DELETE to
     * /users/{this id}/followers/{other id}, and only after the server answers does
     * removeFollowing update the local list, ids and count. A server error reaches the subscriber
     * and leaves local state unchanged. It emits the user that was unfollowed.
     */
    @NotNull
    public Observable<User> unfollowUser(@NotNull final User user) {
        try {
            // Both a different user and no login at all produce the same not-logged-in error
            // observable, so no request is made.
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        String apiUrl = DorviRaEngine.engine().dorviRaAPIURL();
        String userPath = "/" + Long.toString(this.id());
        String followPath = "/" + Long.toString(user.id());
        String urlString = apiUrl + "/users" + userPath + "/followers" + followPath;
        return DorviRaEngine.engine().serverRequestManager().executeAPIDelete(urlString, userNameValuePairs()).map(new Func1<ServerResponse,
                User>() {
            @Override
            public User call(ServerResponse serverResponse) {
                removeFollowing(user);
                return user;
            }
        });
    }

    /**
     * Makes the logged-in user follow the given user by sending POST to /users/{other
     * id}/followers with this user's token. addFollowing then records the user locally, but only
     * on success, and the followed user is emitted.
     */
    @NotNull
    public Observable<User> followUser(@NotNull final User user) {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + user.id() + "/followers";
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, userNameValuePairs()).map(new Func1<ServerResponse,
                User>() {
            @Override
            public User call(ServerResponse serverResponse) {
                addFollowing(user);
                return user;
            }
        });
    }

    /**
     * Updates profile fields of the logged-in user with one PUT. Null arguments are left out, so
     * only the fields given change on the server. The users parsed from the response are passed to
     * UserManager.updateLoggedInUser along with the password, which may be null.
     */
    @NotNull
    public Observable<User> update(@Nullable String name, @Nullable String email, @Nullable final String password, @Nullable String aboutMe, @Nullable
    Battle.Level battleLevel) {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        String urlString = userAPIDirectory();
        // Starts from userNameValuePairs so the request carries the token; the guard above makes
        // sure this is the logged-in user.
        RequestParams nameValuePairs = userNameValuePairs();
        addIfNotNull(nameValuePairs, "user[name]", name);
        addIfNotNull(nameValuePairs, "user[email]", email);
        addIfNotNull(nameValuePairs, "user[password]", password);
        addIfNotNull(nameValuePairs, "user[about_me]", aboutMe);
        addIfNotNull(nameValuePairs, "user[name]", name);
        addIfNotNull(nameValuePairs, "user[name]", name);
        // The level is sent as its JSON key, the same form findByJSONKey reads back in
        // doExtractMutableElementsFromJSON.
        if (battleLevel != null) {
            nameValuePairs.add("user[battle_level]", battleLevel.jsonKey());
        }
        return DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, nameValuePairs).flatMap(new JSONToUsers()).doOnNext(new
                                                                                                                                  Action1<User>() {
                                                                                                                                      @Override
                                                                                                                                      public void call(User user) {
                                                                                                                                          UserManager.updateLoggedInUser(user, password);
                                                                                                                                      }
                                                                                                                                  });
    }

    /**
     * Only null is skipped; an empty string is still sent and so clears that field on the server.
     */
    private void addIfNotNull(RequestParams nameValuePairs, String name, String value) {
        if (value != null) {
            nameValuePairs.add(name, value);
        }
    }

	/**
	 * Sends social service keys and tokens for the logged-in user in one PUT, leaving out null
	 * arguments. The parsed users are emitted as they are; unlike update, UserManager is not told
	 * about them here.
	 */
	@NotNull
	public Observable<User> updateTokens(@Nullable String twitterKey, @Nullable String twitterSecret, @Nullable String youtubeKey, @Nullable
String facebookKey, @Nullable String soundcloudAccessToken, @Nullable String soundcloudRefreshToken) {
		try {
			if (UserManager.loggedInUser().id() != id()) {
				return userNotLoggedInError();
			}
		} catch (BadLoginException e) {
			return userNotLoggedInError();
		}
		String urlString = userAPIDirectory();
		RequestParams nameValuePairs = userNameValuePairs();
		addIfNotNull(nameValuePairs, "user[twitter_key]", twitterKey);
		addIfNotNull(nameValuePairs, "user[twitter_secret]", twitterSecret);
		addIfNotNull(nameValuePairs, "user[youtube_key]", youtubeKey);
		addIfNotNull(nameValuePairs, "user[facebook_key]", facebookKey);
		addIfNotNull(nameValuePairs, "user[soundcloud_access_token]", soundcloudAccessToken);
		addIfNotNull(nameValuePairs, "user[soundcloud_refresh_token]", soundcloudRefreshToken);
		return DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, nameValuePairs).flatMap(new JSONToUsers()).doOnNext(new
																																					Action1<User>() {
																																						@Override
																																						public void call(User user) {
																																						}
																																					});
	}

	/**
	 * Sets the in-app notification preference of the logged-in user; for anyone else it does
	 * nothing. It records the choice as an analytics user property and sets the local flag before
	 * a PUT that is subscribed here and not returned. So the caller gets no result, errors go to
	 * the engine's error catcher, and the local flag is not set back if the request fails.
	 */
	public void enableAppNotifications(boolean enable) {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return;
            }
        } catch (BadLoginException e) {
            return;
        }
        Analytics.setUserProperty("Mixpanel notifications enabled", enable);
        String urlString = userAPIDirectory();
        RequestParams nameValuePairs = userNameValuePairs();
        nameValuePairs.add("user[mixpanel_notifications_enabled]", (enable ? "1" : "0"));
        bean().mAppNotificationsEnabled = enable;
        DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, nameValuePairs).subscribe(DorviRaEngine.errorCatcher());
    }

    /**
     * Same pattern as enableAppNotifications for the push notification flag, without the analytics
     * property: the local flag changes first and the PUT runs on its own.
     */
    public void enableSocialNotifications(final boolean enable) {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return;
            }
        } catch (BadLoginException e) {
            return;
        }
        String urlString = userAPIDirectory();
        RequestParams nameValuePairs = userNameValuePairs();
        nameValuePairs.add("user[push_notifications_enabled]", (enable ? "1" : "0"));
        bean().mPushNotificationsEnabled = enable;
        DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, nameValuePairs).subscribe(DorviRaEngine.errorCatcher());
    }

    /**
     * Uploads a new avatar image file for the logged-in user as the multipart field user[avatar],
     * sent by POST to /users/{id}/images. The users parsed from the response go to
     * UserManager.updateLoggedInUser with a null password.
     */
    @NotNull
    public Observable<User> updateAvatar(@NotNull String avatarFilename) {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        String urlString = userAPIDirectory() + "/images";
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, userNameValuePairs(), null, "user[avatar]",
                                                                             avatarFilename).flatMap(new JSONToUsers()).doOnNext(new
                                                                                                                                   Action1<User>() {
                                                                                                                                       @Override
                                                                                                                                       public void call(User user) {
                                                                                                                                           UserManager.updateLoggedInUser(user, null);
                                                                                                                                       }
                                                                                                                                   });
    }

    /**
     * Logs the logged-in user out. The local logout happens at once, before the returned DELETE
     * /sessions/{id} is subscribed, so the app is logged out even if the request fails or is never
     * subscribed. A successful response is mapped to a fixed message string.
     */
    @NotNull
    public Observable<String> logout() {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        String apiUrl = DorviRaEngine.engine().dorviRaAPIURL();
        long userId = this.id();
        // The params must be built before setUserLoggedOut, because userNameValuePairs adds the
        // token only while UserManager.loggedInUser still matches this user.
        RequestParams nameValuePairs = userNameValuePairs();
        UserManager.setUserLoggedOut();
        return DorviRaEngine.engine().serverRequestManager().executeAPIDelete(apiUrl + "/sessions/" + userId, nameValuePairs).map(new
                                                                                                                                          Func1<ServerResponse, String>() {
                                                                                                                                              @Override
                                                                                                                                              public
                                                                                                                                              String
                                                                                                                                              call(
                                                                                                                                                ServerResponse
                                                                                                                                                serverResponse) {
                                                                                                                                                  return "Logout successful";
                                                                                                                                              }
                                                                                                                                          });
    }

    /**
     * Deletes the logged-in user's account with DELETE /users/{id}. As in logout, the token is
     * read and the local logout is done before the request is made. The server response is logged,
     * a fixed message is emitted, and after that the Facebook session is logged out if the flag
     * read here is set.
     */
    @NotNull
    public Observable<String> delete() {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        RequestParams nameValuePairs = userNameValuePairs();
        UserManager.setUserLoggedOut();
        final boolean facebookLogout = UserManager.isUserLoggedInWithFacebook();
        String urlString = userAPIDirectory();
        return DorviRaEngine.engine().serverRequestManager().executeAPIDelete(urlString, nameValuePairs).map(new Func1<ServerResponse, String>()
        {
            @Override
            public String call(ServerResponse serverResponse) {
                logDebug(serverResponse.toString());
                return "User deleted";
            }
        }).doOnNext(new Action1<String>() {
            @Override
            public void call(String s) {
                if (facebookLogout) {
                    DorviRaEngine.engine().facebookManager().logout();
                }
            }
        });
    }

    /**
     * Purchase without a store receipt.
     */
    @NotNull
    public Observable<Track> purchase(final long trackId) {
        return purchase(trackId, null);
    }

    /**
     * Records a purchase of one track by POST to /purchases, then fetches that track again from
     * the server with Track.fetch and adds it to this user's tracks, so hasTrack and tracksCount
     * reflect it. With a Google Play purchase, its original JSON and signature are sent as well.
     */
    @NotNull
    public Observable<Track> purchase(final long trackId, final Purchase purchase) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/purchases";
        RequestParams nameValuePairs = userNameValuePairs();
        nameValuePairs.add("purchase[tracks][]", String.format("%d", trackId));
        if (purchase != null) {
            nameValuePairs.add("purchase[data]", purchase.getOriginalJson());
            nameValuePairs.add("purchase[google_play_receipt]", purchase.getSignature());
        }
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs).flatMap(new Func1<ServerResponse,
                Observable<Track>>() {
            @Override
            public Observable<Track> call(ServerResponse serverResponse) {
                return Track.fetch(trackId, true);
            }
        }).doOnNext(new Action1<Track>() {
            @Override
            public void call(Track track) {
                // addTrack also adds the id to mTrackIds and resets tracksCount from its size.
                addTrack(track);
            }
        });
    }

    /**
     * Unlike the other fetches, this observable is never cleared when its request ends: it stays
     * as a cached result, replayed through cache(), until a call with fetchFromServer true
     * replaces it with a new request.
     */
    @NotNull
    public Observable<Song> fetchRecommendedSongs(boolean fetchFromServer) {
        synchronized (mFetchDetailsSyncObject) {
            if (fetchFromServer || mFetchRecommendedSongsObservable == null) {
                String apiUrl = DorviRaEngine.engine().dorviRaAPIURL();
                String urlString = apiUrl + "/songs/recommended";
                mFetchRecommendedSongsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, userNameValuePairs
                        ()).flatMap(new Song.JSONToSongs()).publish().refCount().cache();
            }
            return mFetchRecommendedSongsObservable;
        }
    }

    /**
     * Has no fetchFromServer flag and keeps no local list: the field is cleared on termination, so
     * callers share only a request in flight and each later call asks the server again.
     */
    @NotNull
    public Observable<Recording> fetchRecommendedRecordings() {
        synchronized (mFetchDetailsSyncObject) {
            if (mFetchRecommendedRecordingsObservable == null) {
                String apiUrl = DorviRaEngine.engine().dorviRaAPIURL();
                String urlString = apiUrl + "/recordings/recommended";
                mFetchRecommendedRecordingsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString,
                                                                                                                     userNameValuePairs())
                                                                        .flatMap(
                        new Recording.JSONToRecordings()).doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        synchronized (mFetchDetailsSyncObject) {
                            mFetchRecommendedRecordingsObservable = null;
                        }
                    }
                }).publish().refCount().cache();
            }
            return mFetchRecommendedRecordingsObservable;
        }
    }

    /**
     * Collects the requested page of tracks into one list and turns it into songs with
     * SongManager.TracksToSongs, so nothing is emitted until the track fetch completes.
     */
    @NotNull
    public Observable<Song> fetchSongs(int page, boolean fetchFromServer) {
        return fetchTracks(page, fetchFromServer).toList().flatMap(new SongManager.TracksToSongs());
    }

    /**
     * Page 0 means the whole list and page n above 0 means the nth block of itemsPerPage users. It
     * answers from the local list when that already holds enough users, joins a full fetch already
     * in flight, or asks the server. Only a page 0 fetch from the server adds users to the local
     * list; a single page fetched from the server is returned without being stored.
     */
    @NotNull
	public Observable<User> fetchFollowers(int page, boolean fetchFromServer) {
		 synchronized (mFetchDetailsSyncObject) {
			// Required local size is min(page*itemsPerPage, followersCount), or followersCount for
			// page 0. With itemsPerPage 20 and followersCount 45, page 3 needs min(60, 45) = 45
			// users, and the slice skips 40 and takes 5. From this cache path, page 0 yields only
			// the first itemsPerPage entries.
			if (!fetchFromServer && mFollowers.size() >= Math.min(page == 0 ? followersCount() : page * DorviRaEngine.engine().itemsPerPage(), followersCount())) {
				return Observable.from(mFollowers.bean().list()).skip(page != 0 ? (page-1) * DorviRaEngine.engine().itemsPerPage() : 0).take(DorviRaEngine.engine().itemsPerPage());
			}
			String urlString = userAPIDirectory() + "/followers";
			if (page != 0) {
				// While a full fetch is running, a page request slices its shared observable;
				// cache() replays users already received, so the slice comes out the same whenever
				// the caller subscribes.
				if (mFetchFollowersObservable != null) {
					return mFetchFollowersObservable.skip((page - 1) * DorviRaEngine.engine().itemsPerPage()).take(DorviRaEngine.engine().itemsPerPage());
				}

				// A single page is requested with only page and per_page, without the user token.
				RequestParams nameValuePairs = new RequestParams("page", String.format(Locale.US, "%d", page), "per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
				return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new JSONToUsers());
			} else if (mFetchFollowersObservable == null) {
				clearFollowers();

				List<Observable<ServerResponse>> observables = new ArrayList<Observable<ServerResponse>>();
				// Requests pages of mInternalPerPage while (i-1)*mInternalPerPage <=
				// followersCount. With a count of 5 that is pages 1 to 3 (offsets 0, 2, 4); with a
				// count of 0 it is page 1 alone. The count must already be loaded, for example by
				// complete(), or only one page is requested. merge subscribes to all pages at
				// once, so users are added in the order responses arrive, not in page order.
				for (int i = 1; (i -1)* mInternalPerPage <= followersCount(); i++) {
					RequestParams nameValuePairs = new RequestParams("page", String.format(Locale.US, "%d", i), "per_page", String.format(Locale.US, "%d", mInternalPerPage));
					Observable<ServerResponse> apiObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs);
					observables.add(apiObservable);
				}
				// Each parsed user is stored through addFollower as it arrives, so the local list
				// grows while the fetch is still running.
				mFetchFollowersObservable = Observable.merge(observables).flatMap(new JSONToUsers()).doOnNext(new Action1<User>() {
					@Override
					public void call(User user) {
						addFollower(user);
					}
				}).doOnCompleted(new Action0() {
					@Override
					public void call() {
						synchronized (mFetchDetailsSyncObject) {
							mFetchFollowersObservable = null;
						}
					}
				}).doOnError(new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						synchronized (mFetchDetailsSyncObject) {
							mFetchFollowersObservable = null;
						}
					}
				}).publish().refCount().cache();
			}
			return mFetchFollowersObservable;
		}
	}

    /**
     * Whole following list, the page 0 case.
     */
    @NotNull
	public Observable<User> fetchFollowing(boolean fetchFromServer) {
		return fetchFollowing(0, fetchFromServer);
	}

    /**
     * Same logic as fetchFollowers(page, fetchFromServer), applied to the following list,
     * followingCount and the /following path; users loaded in full go through addFollowing, which
     * also updates the following ids and count.
     */
    @NotNull
	public Observable<User> fetchFollowing(int page, boolean fetchFromServer) {
		 synchronized (mFetchDetailsSyncObject) {
			if (!fetchFromServer && mFollowing.size() >= Math.min(page == 0 ? followingCount() : page * DorviRaEngine.engine().itemsPerPage(), followingCount())) {
				return Observable.from(mFollowing.bean().list()).skip(page != 0 ? (page-1) * DorviRaEngine.engine().itemsPerPage() : 0).take(DorviRaEngine.engine().itemsPerPage());
			}

			String urlString = userAPIDirectory() + "/following";
			if (page != 0) {
				if (mFetchFollowingObservable != null) {
					return mFetchFollowingObservable.skip((page - 1) * DorviRaEngine.engine().itemsPerPage()).take(DorviRaEngine.engine().itemsPerPage());
				}

				RequestParams nameValuePairs = new RequestParams("page", String.format(Locale.US, "%d", page), "per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
				return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new JSONToUsers());
			} else if (mFetchFollowingObservable == null) {
				clearFollowing();

				List<Observable<ServerResponse>> observables = new ArrayList<Observable<ServerResponse>>();
				for (int i = 1; (i -1)* mInternalPerPage <= followingCount(); i++) {
					RequestParams nameValuePairs = new RequestParams("page", String.format(Locale.US, "%d", i), "per_page", String.format(Locale.US, "%d", mInternalPerPage));
					Observable<ServerResponse> apiObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs);
					observables.add(apiObservable);
				}
				mFetchFollowingObservable = Observable.merge(observables).flatMap(new JSONToUsers()).doOnNext(new Action1<User>() {
					@Override
					public void call(User user) {
						addFollowing(user);
					}
				}).doOnCompleted(new Action0() {
					@Override
					public void call() {
						synchronized (mFetchDetailsSyncObject) {
							mFetchFollowingObservable = null;
						}
					}
				}).doOnError(new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						synchronized (mFetchDetailsSyncObject) {
							mFetchFollowingObservable = null;
						}
					}
				}).publish().refCount().cache();

			}
			return mFetchFollowingObservable;
		}
	}

    /**
     * Whole recordings list with no filter.
     */
    @NotNull
    Observable<Recording> fetchRecordings(boolean fetchFromServer) {
        return fetchRecordings(0, null, fetchFromServer);
    }

    /**
     * Same paging scheme as fetchFollowers, but every request carries the user token and
     * include_processing=true, and merged results go through addRecording. A non-empty filter only
     * makes the call skip the local list.
     */
    @NotNull
	public Observable<Recording> fetchRecordings(int page, String filter, boolean fetchFromServer) {
		synchronized (mFetchDetailsSyncObject) {
			boolean noFilter = (filter == null || filter.equals(""));
			// With itemsPerPage 20 and recordingsCount 30, page 2 needs min(40, 30) = 30 local
			// recordings before the cache is used, and then yields the 10 after the first 20.
			if (!fetchFromServer && noFilter && mRecordings.size() >= Math.min(page == 0 ? recordingsCount() : page * DorviRaEngine.engine().itemsPerPage(), recordingsCount())) {
				return Observable.from(mRecordings).skip(page != 0 ? (page-1) * DorviRaEngine.engine().itemsPerPage() : 0).take(DorviRaEngine.engine().itemsPerPage());
			}

			String urlString = userAPIDirectory() + "/recordings";
			if (page != 0) {
				if (mFetchRecordingsObservable != null) {
					return mFetchRecordingsObservable.skip((page - 1) * DorviRaEngine.engine().itemsPerPage()).take(DorviRaEngine.engine().itemsPerPage());
				}

				RequestParams nameValuePairs = userNameValuePairs();
				nameValuePairs.add("page", String.format(Locale.US, "%d", page));
				nameValuePairs.add("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
                nameValuePairs.add("include_processing", "true");
                return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new Recording.JSONToRecordings());
			} else if (mFetchRecordingsObservable == null) {
				// Clearing both copies here is what lets addRecording rebuild the list; the stored
				// recordingsCount is not touched, and it drives the page loop below.
				clearRecordings();

				List<Observable<ServerResponse>> observables = new ArrayList<Observable<ServerResponse>>();
				// Same page loop as fetchFollowers, bounded by recordingsCount; the page number,
				// page size and include_processing flag are added to a fresh token-bearing params
				// object for each page.
				for (int i = 1; (i - 1) * mInternalPerPage <= recordingsCount(); i++) {
					RequestParams nameValuePairs = userNameValuePairs();
					nameValuePairs.add("page", String.format(Locale.US, "%d", i));
					nameValuePairs.add("per_page", String.format(Locale.US, "%d", mInternalPerPage));
                    nameValuePairs.add("include_processing", "true");
                    Observable<ServerResponse> apiObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs);
					observables.add(apiObservable);
				}
				mFetchRecordingsObservable = Observable.merge(observables).flatMap(new Recording.JSONToRecordings()).doOnNext(new Action1<Recording>() {
					@Override
					public void call(Recording recording) {
						addRecording(recording);
					}
				}).doOnTerminate(new Action0() {
					@Override
					public void call() {
						synchronized (mFetchDetailsSyncObject) {
							mFetchRecordingsObservable = null;
						}
					}
				}).publish().refCount().cache();
			}
			return mFetchRecordingsObservable;
		}
	}

    /**
     * Always asks the server for the given page of favourited recordings, with the token; nothing
     * is cached locally and the favourite ids in the bean are not changed.
     */
    @NotNull
    public Observable<Recording> fetchFavourites(final int page) {
        String urlString = userAPIDirectory() + "/favourites";
        RequestParams nameValuePairs = userNameValuePairs();
        nameValuePairs.add("page", String.format(Locale.US, "%d", page));
        nameValuePairs.add("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new Recording.JSONToRecordings());
    }

    /**
     * Same paging scheme as fetchFollowers for the user's tracks. Here the local list is used only
     * when the bean is complete, and tracks loaded in full are stored through addTrack. Requests
     * send only page and per_page.
     */
    @NotNull
	Observable<Track> fetchTracks(int page, boolean fetchFromServer) {
        synchronized (mFetchDetailsSyncObject) {
            if (!fetchFromServer && bean().isComplete()) {
                logDebug("fetchTracks - can we return what we have - we have " + mTracks.size() + " items and we need " + (page == 0 ? 0 :
                        (page - 1) * DorviRaEngine.engine().itemsPerPage()) + tracksCount() % DorviRaEngine.engine().itemsPerPage());
                // Required local size is min(page*itemsPerPage, tracksCount), or tracksCount for
                // page 0, as in fetchFollowers.
                if (mTracks.size() >= Math.min(page == 0 ? tracksCount() : page * DorviRaEngine.engine().itemsPerPage(), tracksCount())) {
                    logDebug("fetchTracks - return what we have");
                    return Observable.from(mTracks.bean().list()).skip(page != 0 ? (page - 1) * DorviRaEngine.engine().itemsPerPage() : 0).take
                            (DorviRaEngine.engine().itemsPerPage());
                }
            }
            String urlString = userAPIDirectory() + "/tracks";
            if (page != 0) {
                if (mFetchTracksObservable != null) {
                    logDebug("fetchTracks - attach to the available observable");
                    return mFetchTracksObservable.skip((page - 1) * DorviRaEngine.engine().itemsPerPage()).take(DorviRaEngine.engine()
                                                                                                                       .itemsPerPage());
                }
                logDebug("fetchTracks - query the server for page " + page);
                RequestParams nameValuePairs = new RequestParams("page", String.format(Locale.US, "%d", page), "per_page", String.format(Locale.US, "%d", DorviRaEngine
                        .engine().itemsPerPage()));
                return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new Track.JSONToTracks());
            } else {
                if (mFetchTracksObservable == null) {
                    logDebug("fetchTracks - make a new observable");
                    // clearTracks empties the track objects but keeps mTrackIds, so tracksCount
                    // and hasTrack stay valid during the refetch; addTrack sets tracksCount from
                    // the ids again for each track that comes in.
                    clearTracks();

                    List<Observable<ServerResponse>> observables = new ArrayList<Observable<ServerResponse>>();
                    // Same page loop as fetchFollowers, bounded by tracksCount.
                    for (int i = 1; (i - 1) * mInternalPerPage <= tracksCount(); i++) {
                        RequestParams nameValuePairs = new RequestParams("page", String.format(Locale.US, "%d", i), "per_page", String.format(Locale.US, "%d",
                                                                                                                                   mInternalPerPage));
                        Observable<ServerResponse> apiObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString,
                                                                                                                                nameValuePairs);
                        observables.add(apiObservable);
                    }
                    // doOnTerminate sits before doOnNext in the chain, but it only fires on the
                    // terminal event, so every track is still added before the field is cleared.
                    mFetchTracksObservable = Observable.merge(observables).flatMap(new Track.JSONToTracks()).doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            synchronized (mFetchDetailsSyncObject) {
                                mFetchTracksObservable = null;
                            }
                        }
                    }).doOnNext(new Action1<Track>() {
                        @Override
                        public void call(Track track) {
                            addTrack(track);
                        }
                    }).publish().refCount().cache();
                }
                return mFetchTracksObservable;
            }
        }
    }

    /**
     * Loads the logged-in user's ratings, and returns the not-logged-in error for anyone else.
     * Held ratings are returned when there are some, no fetch is running and no refresh is asked
     * for; an empty list always goes to the server. Ratings are not cleared before a refetch, and
     * addRating skips ids already held, so a refetch only adds ratings that are new.
     */
    @NotNull
	private Observable<Rating> fetchRatings(boolean fetchFromServer) {
		 try {
			if (UserManager.loggedInUser().id() != id()) {
				return userNotLoggedInError();
			}
		} catch (BadLoginException e) {
			return userNotLoggedInError();
		}

		 synchronized (mFetchDetailsSyncObject) {
			if (!fetchFromServer && mFetchRatingObservable == null && mRatings.size() > 0) {
				return Observable.from(mRatings);
			}
			if (mFetchRatingObservable == null) {
                String urlString = userAPIDirectory() + "/ratings";
                mFetchRatingObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, userNameValuePairs()).flatMap
                        (new Rating.JSONToRatings()).doOnNext(new Action1<Rating>() {
					@Override
					public void call(Rating rating) {
						addRating(rating);
					}
				}).doOnTerminate(new Action0() {
					@Override
					public void call() {
						synchronized (mFetchDetailsSyncObject) {
							mFetchRatingObservable = null;
						}
					}
				}).publish().refCount().cache();
			}
			return mFetchRatingObservable;
		}
	}

    /**
     * Whole followers list, the page 0 case; used by fetchDetails.
     */
    @NotNull
    private Observable<User> fetchFollowers(boolean fetchFromServer) {
        return fetchFollowers(0, fetchFromServer);
    }

    /**
     * Whole tracks list, the page 0 case; used by fetchDetails.
     */
    @NotNull
	private Observable<Track> fetchTracks(boolean fetchFromServer) {
        return fetchTracks(0, fetchFromServer);
    }

    /**
     * Creates a battle at this user's current battle level by POST to /battles and stores the
     * returned battles through addBattle. battleLevel() must be set, because its jsonKey is read
     * before the request is built.
     */
    public Observable<Battle> createNewBattle() {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/battles";
        RequestParams params = userNameValuePairs();
        params.add("battle[level]", battleLevel().jsonKey());
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, params).flatMap(new Battle.JSONToBattles()).doOnNext(new
                                                                                                                                Action1<Battle>() {
                                                                                                                                    @Override
                                                                                                                                    public void
                                                                                                                                    call(
                                                                                                                                      Battle
                                                                                                                                      battle) {
                                                                                                                                        addBattle(battle);
                                                                                                                                    }
                                                                                                                                });
    }

    /**
     * Whole battles list, the page 0 case.
     */
    @NotNull
	public Observable<Battle> fetchBattles(boolean fetchFromServer) {
		return fetchBattles(0, fetchFromServer);
	}

    /**
     * Returns an error for users who do not battle. Paging follows fetchFollowers, but a page 0
     * load from the server is a single request without paging instead of many small pages.
     */
    @NotNull
	public Observable<Battle> fetchBattles(int page, boolean fetchFromServer) {
		 synchronized (mFetchDetailsSyncObject) {
			if (!isBattlingUser()) {
				return Observable.error(new IllegalArgumentException("User is not a battling user"));
			}
            // The required local size is (page-1)*itemsPerPage plus recordingsCount %
            // itemsPerPage, or just that remainder for page 0. With itemsPerPage 20 and
            // recordingsCount 45, page 2 needs 20 + 5 = 25 battles and page 0 needs 5.
            if (!fetchFromServer && mBattles.size() >= ((page == 0 ? 0 : (page - 1) * DorviRaEngine.engine().itemsPerPage()) + recordingsCount() %
                    DorviRaEngine.engine().itemsPerPage())) {
                return Observable.from(mBattles).skip(page != 0 ? (page - 1) * DorviRaEngine.engine().itemsPerPage() : 0).take(DorviRaEngine
                                                                                                                                     .engine().itemsPerPage());
			}
			String urlString = userAPIDirectory() + "/battles";
			if (page != 0) {
				if (mFetchBattlesObservable != null) {
					return mFetchBattlesObservable.skip((page - 1) * DorviRaEngine.engine().itemsPerPage()).take(DorviRaEngine.engine().itemsPerPage());
				}

				RequestParams nameValuePairs = userNameValuePairs();
				nameValuePairs.add("page", String.format(Locale.US, "%d", page));
				nameValuePairs.add("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
                return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new Battle.JSONToBattles());
			} else if (mFetchBattlesObservable == null) {
				clearBattles();
				RequestParams nameValuePairs = userNameValuePairs();
				// page is 0 in this branch, so this check never adds paging and the list is
				// requested in one call.
				if (page != 0) {
					nameValuePairs.add("page", String.format(Locale.US, "%d", page));
					nameValuePairs.add("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
				}
				mFetchBattlesObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new
																																						Battle.JSONToBattles()).doOnNext(new
				Action1<Battle>() {
					@Override
					public void call(Battle battle) {
						addBattle(battle);
					}
				}).doOnTerminate(new Action0() {
					@Override
					public void call() {
						synchronized (mFetchDetailsSyncObject) {
							mFetchBattlesObservable = null;
						}
					}
				}).publish().refCount().cache();
			}
			return mFetchBattlesObservable;
		}
	}

    /**
     * Returns an error for users who do not battle and an empty observable when there is no intro
     * recording id (0). A loaded intro is returned unless a refresh is asked for. Otherwise one
     * shared Recording.fetch stores its result in mIntroRecording, and the field is cleared when
     * that fetch ends.
     */
    @NotNull
	public Observable<Recording> fetchIntroRecording(boolean fetchFromServer) {
		 synchronized (mFetchDetailsSyncObject) {
			if (!isBattlingUser()) {
				return Observable.error(new IllegalArgumentException("User is not a battling user"));
			}
			if (introRecordingId() == 0) {
				return Observable.empty();
			}
			if (!fetchFromServer && mIntroRecording != null) {
				return Observable.just(mIntroRecording);
			}
			if (mFetchIntroObservable == null) {
				mFetchIntroObservable = Recording.fetch(introRecordingId(), true, false).doOnNext(new Action1<Recording>() {
					@Override
					public void call(Recording recording) {
						mIntroRecording = recording;
					}
				}).doOnTerminate(new Action0() {
					@Override
					public void call() {
						synchronized (mFetchDetailsSyncObject) {
							mFetchIntroObservable = null;
						}
					}
				}).publish().refCount().cache();
			}
			return mFetchIntroObservable;
		}
	}

    /**
     * Uploads a recording file, with an optional thumbnail, to the Amazon S3 bucket set in the
     * engine, and shows an upload notification while it runs. The work starts only when the result
     * is subscribed. The observable emits no recording: it completes when the transfer completes
     * and errors otherwise, and uploadRecordingDetails is a separate call. notificationBundle must
     * be non-null; its message entry is overwritten with the engine's starting-upload text.
     */
    @NotNull
    public Observable<Recording> uploadRecording(final String rec, final String thumbnail, final Bundle notificationBundle) {
        try {
            if (UserManager.loggedInUser().id() != id()) {
                return userNotLoggedInError();
            }
        } catch (BadLoginException e) {
            return userNotLoggedInError();
        }
        return Observable.create(new Observable.OnSubscribe<Recording>() {
            @Override
            public void call(final Subscriber<? super Recording> subscriber) {
                final File recordingFile = new File(rec);
                final File thumbFile = (thumbnail != null ? new File(thumbnail) : null);

                BasicAWSCredentials credentials = new BasicAWSCredentials(DorviRaEngine.engine().amazonS3Key(),
                                                                          "YOUR_AWS_SECRET_KEY");
                // A new TransferManager is made for each upload, and every end path below shuts it
                // down with shutdownNow.
                final TransferManager tx = new TransferManager(credentials);

                // A one-element array lets the inner listener read the notification that is set
                // later in onNext, since captured locals must be final.
                final UploadNotification[] notification = new UploadNotification[1];
                notificationBundle.putString("message", DorviRaEngine.engine().startingUploadText());
                // The upload starts only after the bundle has been parsed into a notification; if
                // parsing fails, the transfer manager is shut down and the error goes to the
                // subscriber.
                DorviRaNotification.parse(notificationBundle).subscribe(new Subscriber<DorviRaNotification>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        tx.shutdownNow();
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(DorviRaNotification dorviRaNotification) {
                        // The parsed notification must be an UploadNotification, otherwise the
                        // cast throws.
                        notification[0] = (UploadNotification) dorviRaNotification;
                        notification[0].postNotification();

                        final ArrayList<File> files = new ArrayList<>();
                        files.add(recordingFile);
                        if (thumbFile != null) {
                            files.add(thumbFile);
                        }

                        // uploadFileList derives each S3 key from the file's path relative to the
                        // recording's parent directory, with no key prefix, so a thumbnail is
                        // expected in the same directory.
                        final MultipleFileUpload myUpload = tx.uploadFileList(DorviRaEngine.engine().amazonS3BucketName(), null,
                                                                              recordingFile.getParentFile(), files);

                        myUpload.addProgressListener(new ProgressListener() {
                            @Override
                            public void progressChanged(ProgressEvent progressEvent) {
                                // Lifecycle events are ignored; failure events print the
                                // transfer's exception and mark the notification as failed; any
                                // other event, such as bytes transferred, updates the notification
                                // with the rounded percentage done.
                                switch (progressEvent.getEventCode()) {
                                    case ProgressEvent.PREPARING_EVENT_CODE:
                                    case ProgressEvent.STARTED_EVENT_CODE:
                                    case ProgressEvent.COMPLETED_EVENT_CODE:
                                    case ProgressEvent.RESET_EVENT_CODE:
                                    case ProgressEvent.PART_STARTED_EVENT_CODE:
                                    case ProgressEvent.PART_COMPLETED_EVENT_CODE:
                                        break;
                                    case ProgressEvent.FAILED_EVENT_CODE:
                                    case ProgressEvent.CANCELED_EVENT_CODE:
                                    case ProgressEvent.PART_FAILED_EVENT_CODE: {
                                        try {
                                            myUpload.waitForException().printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        notification[0].updateNotificationError();
                                        tx.shutdownNow();
                                        break;
                                    }
                                    default: {
                                        double progress = myUpload.getProgress().getPercentTransferred();
                                        logDebug("Upload progress : " + progress);
                                        notification[0].updateNotification((int) Math.round(progress));
                                        break;
                                    }
                                }
                                // Checked after every event: once the transfer is done, the
                                // listener removes itself and shuts the manager down, then the
                                // final state decides between completing the subscriber and
                                // raising an error naming that state.
                                if (myUpload.isDone()) {
                                    myUpload.removeProgressListener(this);
                                    tx.shutdownNow();
                                    if (myUpload.getState() == Transfer.TransferState.Completed) {
                                        notification[0].completeNotification();
                                        subscriber.onCompleted();
                                    } else {
                                        notification[0].updateNotificationError();
                                        subscriber.onError(new IllegalStateException("Upload " + myUpload.getState()));
                                    }
                                }
                            }

                        });
                    }
                });
            }
        });
    }

    /**
     * Registers an uploaded recording with the API by POST to /recordings, in the field format of
     * the server's API version. On success a battling user's upload becomes its intro recording;
     * anyone else's is added to the recordings list and recordingsCount goes up by one. Either way
     * a local ACTION_UPLOAD_FINISHED broadcast is then sent.
     */
    public Observable<Recording> uploadRecordingDetails(final long trackId, final String s3Key, final boolean plugged, final boolean make_public,
                                                        final long battleId, final String caption, final boolean processed, final boolean
                                                                postToFacebook, final boolean postToTwitter) {
        DorviRaLog.e(DorviRaEngine.LOG_IO, "UploadRecording");
        StringBuilder uriApi = new StringBuilder();
        uriApi.append(DorviRaEngine.engine().dorviRaAPIURL());
        uriApi.append("/recordings");
        RequestParams nameValuePairs = userNameValuePairs();

        // Versions below 3 take flat field names and also get the mime type, headset state,
        // loopback flag and the battle fields; version 3 takes nested recording[...] names and
        // none of the battle fields.
        if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
            nameValuePairs.add("track_id", Long.toString(trackId));
            nameValuePairs.add("s3_key", s3Key);
            // The mime type is chosen from the format PlaybackEngine finds for the S3 key: a video
            // format gives video/mp4, anything else audio/aac.
            nameValuePairs.add("mime_type", PlaybackEngine.getFormat(s3Key).isVideoFormat() ? "video/mp4" : "audio/aac");
            nameValuePairs.add("headset_plugged_in", Boolean.toString(plugged));
            nameValuePairs.add("loopback", "1");
            nameValuePairs.add("caption", caption);
            // A locally processed recording sends processed_locally as 1 and an explicit state. An
            // unprocessed one sends only private=true when it is not public, and nothing when it
            // is public.
            if (processed) {
                nameValuePairs.add("processed_locally", (processed ? "1" : "0"));
                nameValuePairs.add("state", (make_public ? "public" : "private"));
            } else if (!make_public) {
                nameValuePairs.add("private", "true");
            }

            nameValuePairs.add("post_to_facebook", (postToFacebook ? "1" : "0"));
            nameValuePairs.add("post_to_twitter", (postToTwitter ? "1" : "0"));

            if (isBattlingUser()) {
                if (battleId != 0) {
                    nameValuePairs.add("battle_id", Long.toString(battleId));
                }
                nameValuePairs.add("type", "rap");
            }
        } else {
            nameValuePairs.add("recording[track_id]", Long.toString(trackId));
            // Version 3 wants the key without its extension: "take.mp4" becomes "take" and
            // "a.b.m4a" becomes "a.b", while a key with no dot is sent as it is.
            nameValuePairs.add("recording[s3_key]", s3Key.contains(".") ? s3Key.substring(0, s3Key.lastIndexOf(".")) : s3Key);
            nameValuePairs.add("recording[caption]", caption);
            if (processed) {
                nameValuePairs.add("recording[processed_locally]", (processed ? "1" : "0"));
                nameValuePairs.add("recording[state]", (make_public ? "public" : "private"));
            } else if (!make_public) {
                nameValuePairs.add("recording[private]", "true");
            }

            nameValuePairs.add("recording[post_to_facebook]", (postToFacebook ? "1" : "0"));
            nameValuePairs.add("recording[post_to_twitter]", (postToTwitter ? "1" : "0"));
        }
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(uriApi.toString(), nameValuePairs).flatMap(new Recording.JSONToRecordings())
                                                                                                                .doOnNext(new Action1<Recording>
                                                                                                                        () {
                                                                                                                              @Override
                                                                                                                              public void call(
                                                                                                                                Recording
                                                                                                                                recording) {
                                                                                                                                  // For a battling user the new recording becomes the
                                                                                                                                  // intro: the id is stored and the loaded intro is
                                                                                                                                  // cleared, so the next fetchIntroRecording loads the
                                                                                                                                  // new one instead of returning the old.
                                                                                                                                  if (isBattlingUser()) {
                            bean().mIntroRecordingId = recording.id();
                            setIntroRecording(null);
                        } else {
                            addRecording(recording);
                            bean().mRecordingsCount++;
                        }

                        Intent intent = new Intent("com.dorvira.android.ACTION_UPLOAD_FINISHED");
                        LocalBroadcastManager.getInstance(DorviRaEngine.engine().context()).sendBroadcast(intent);
                                                                                                                              }
                                                                                                                          });
    }

    /**
     * Replaces the recording with the same id in both the wrapper list and the bean list, or
     * appends it when there is none. The new entry always goes to the end, so the order changes,
     * and recordingsCount is left as it is.
     */
    public synchronized void updateRecording(Recording recording) {
		Recording oldRecording = null;
		for (Recording r : mRecordings) {
			if (r.id() == recording.id()) {
				oldRecording = r;
				break;
			}
		}
		if (oldRecording != null) {
			mRecordings.remove(oldRecording);
		}
		mRecordings.add(recording);

		RecordingBean oldRecordingBean = null;
		for (RecordingBean bean : bean().mRecordings) {
			if (bean.id() == recording.id()) {
				oldRecordingBean = bean;
				break;
			}
		}
		if (oldRecordingBean != null) {
			bean().mRecordings.remove(oldRecordingBean);
		}
		bean().mRecordings.add(recording.bean());
	}

    /**
     * Checks the id list rather than loaded track objects, so it gives the right answer after
     * clearTracks and before the tracks are fetched again.
     */
    public boolean hasTrack(Track track) {
		for (long id : bean().mTrackIds) {
			if (track.id() == id) {
				return true;
			}
		}
		return false;
	}

    /**
     * Recomputes the PBKDF2 hash of the given password with the stored salt and compares it with
     * the stored hash. It returns false when there are no login preferences or no salt. The
     * fallback "***invalid***" contains '*', which Base64 output never does, so a missing stored
     * hash never matches. password must be non-null, because passwordHash calls toCharArray on it.
     */
    public boolean checkPassword(String password) {
		SharedPreferences prefs = DorviRaEngine.engine().loginPreferences();
		if (prefs != null) {
			String salt = prefs.getString("password_salt", null);
			return salt != null && prefs.getString("password", "***invalid***").equals(passwordHash(salt, password));
		}
		return false;
	}

    /**
     * Looks only at ratings loaded by fetchRatings, so it returns false until they have been
     * fetched.
     */
    public boolean hasRated(Recording recording) {
		for (Rating rating : mRatings) {
			if (recording.id() == rating.recordingId()) {
				return true;
			}
		}
		return false;
	}

    /**
     * Forces a fresh ratings fetch that is not returned; a non-logged-in instance gets the
     * not-logged-in error, which goes to the engine's error catcher like any failure.
     */
    public void updateRatings() {
		fetchRatings(true).subscribe(DorviRaEngine.errorCatcher());
    }

    /**
     * The wrapper add takes no duplicate check here, while the bean list is checked by id. Neither
     * the follower ids nor followersCount change; incrementFollowers adjusts the count on its own.
     */
    public synchronized void addFollower(User user) {
        mFollowers.add(user);

        for (UserBean u : bean().mFollowers) {
            if (u.id() == user.id()) {
                return;
            }
        }
        bean().mFollowers.add(user.bean());
    }

    /**
     * Changes only the local count; no request is sent and the follower lists are not touched.
     */
    public void incrementFollowers() {
        bean().mFollowersCount++;
    }

    /**
     * Writes username, user id, email, token and the API URL to the login preferences. apply()
     * commits in the background, so a read right after this call may not see the new values yet.
     */
    void persist(String password) {
		SharedPreferences prefs = DorviRaEngine.engine().loginPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("username", name());
			// Only a salted hash of the password is kept. A call without a password keeps the
			// hash of the last one given.
			if (password != null) {
				// Each stored password gets a fresh random 16-byte salt, which Base64 without line
				// wrapping turns into 24 characters.
				byte[] saltBytes = new byte[16];
				new SecureRandom().nextBytes(saltBytes);
				String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
				editor.putString("password_salt", salt);
				editor.putString("password", passwordHash(salt, password));
			}
			// The id is stored as a decimal string, not as a long preference.
			editor.putString("user_id", String.format("%d", id()));
			editor.putString("email", email());
			editor.putString("token", token());
			editor.putString("api_url", DorviRaEngine.engine().dorviRaAPIURL());
            editor.apply();
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key, so the result is 32 bytes, 44
     * characters in Base64. The salt is decoded from the same Base64 form that persist stores, so
     * one salt string always gives the same hash for one password. A missing algorithm surfaces as
     * an unchecked IllegalStateException.
     */
    private static String passwordHash(String salt, String password) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

    /**
     * Asks the server for a card registration URL, sending the billing details with the token.
     * Without a stored card it creates one with POST to /cards, and adds the country only when a
     * non-empty id is given. With a card it updates it with PUT to /cards/{card id} and sends no
     * country. The registration_url from the response is emitted.
     */
    public Observable<String> fetchCardRegistrationUrl(String name, String address_1, String address_2,
                                                       String city, String state, String zipcode, String phone, String countryId) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/cards";
        RequestParams requestParams = userNameValuePairs();
        requestParams.add("card[billing_name]", name);
        requestParams.add("card[address_1]", address_1);
        requestParams.add("card[address_2]", address_2);
        requestParams.add("card[city]", city);
        requestParams.add("card[state]", state);
        requestParams.add("card[zipcode]", zipcode);
        requestParams.add("card[phone]", phone);
        Observable<ServerResponse> observable;
        if (card() == null) {
            if (countryId != null && countryId.length() > 0) {
                requestParams.add("card[country_id]", countryId);
            }
            observable = DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, requestParams);
        } else {
            urlString += ("/" + card().id());
            observable = DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, requestParams);
        }
        return observable.map(new Func1<ServerResponse, String>() {
            @Override
            public String call(ServerResponse serverResponse) {
                String url = "";

                try {
                    // A response without registration_url throws out of map, and RxJava passes
                    // that exception to the subscriber as onError.
                    url = serverResponse.jsonObject().getString("registration_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

                return url;
            }
        });
    }

	public boolean hasRated(Battle battle) {
		return false;
	}

	/**
	 * Fills this same User from the server's JSON instead of making a new one, which is why
	 * complete() can emit this user. The expiry time is formatted from the response's max-age.
	 */
	private class JSONToUserDetails implements Func1<ServerResponse, Observable<User>> {
        @Nullable
        @Override
        public Observable<User> call(ServerResponse serverResponse) {
            try {
                JSONObject json = serverResponse.jsonObject();
                // Version 3 wraps the user in an array under JSON_TYPE, so its first element is
                // used; older versions return the user object itself.
                if (DorviRaEngine.engine().dorviRaAPIVersion() == 3) {
                    json = json.getJSONArray(JSON_TYPE).getJSONObject(0);
                }
                extractAllElementsFromJSON(json, formatExpiryTime(serverResponse.maxAge()));
                return Observable.just(User.this);
            } catch (JSONException e) {
                e.printStackTrace();
                return Observable.error(e);
            }
        }
    }

    /**
     * Turns a response into one new User per user object it contains, merged into one stream.
     * Below version 3 the top level is read as an array, and if it is a single object that object
     * is parsed instead. Version 3 needs an object holding a JSON_TYPE array, and anything else
     * becomes an error. An empty array gives a stream that completes with no users.
     */
    public static class JSONToUsers implements Func1<ServerResponse, Observable<User>> {
        @Nullable
        @Override
        public Observable<User> call(ServerResponse serverResponse) {
            JSONArray array = null;
            try {
                if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                    array = serverResponse.jsonArray();
                } else {
                    array = serverResponse.jsonObject().getJSONArray(JSON_TYPE);
                }
            } catch (JSONException e) {
                try {
                    JSONObject json = serverResponse.jsonObject();
                    if (DorviRaEngine.engine().dorviRaAPIVersion() < 3) {
                        return User.parse(json, serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge()));
                    }
                    return Observable.error(e);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return Observable.error(e1);
                }
            }
            try {
                // array cannot be null here: every path in the catch above returns, so reaching
                // this point means one of the two reads succeeded.
                List<Observable<User>> observables = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    observables.add(parse(array.getJSONObject(i), serverResponse.mustRevalidate(), formatExpiryTime(serverResponse.maxAge())));
                }
                // merge lets each parse run on subscription; parse builds a new User per element,
                // so these are separate from any User already held.
                return Observable.merge(observables);
            } catch (JSONException e) {
                e.printStackTrace();
                return Observable.error(e);

            }
        }
    }

    /**
     * Checks the following ids read from JSON and kept up to date by addFollowing and
     * removeFollowing.
     */
    public boolean follows(long userId) {
        return bean().mFollowingIds.contains(userId);
    }

    /**
     * Checks the follower ids read from JSON; addFollower does not add to this list.
     */
    public boolean isFollowedBy(long userId) {
        return bean().mFollowersIds.contains(userId);
    }

    /**
     * Checks share ids from JSON together with those added or removed by addShare and removeShare.
     */
    public boolean hasShared(long recordingId) {
        return bean().mSharesIds.contains(recordingId);
    }

    public boolean hasFavourited(long recordingId) {
        return bean().mFavouritesIds.contains(recordingId);
    }

    /**
     * Keeps the loaded intro and its bean in the UserBean in step; null clears both.
     */
    void setIntroRecording(Recording recording) {
        mIntroRecording = recording;
        bean().mIntroRecordingBean = (recording != null ? recording.bean() : null);
    }

    /**
     * Ratings are matched by their own id, not by recording, so hasRated depends on the server not
     * returning two ratings for one recording.
     */
    private void addRating(Rating newRating) {
		for (Rating rating : mRatings) {
			if (rating.id() == newRating.id()) {
				return;
			}
		}
		mRatings.add(newRating);
    }

    /**
     * Adds to the wrapper without a check, then adds the bean and id only when the id is new, and
     * sets tracksCount from the id list. With ids [5, 7], adding track 9 makes the ids [5, 7, 9]
     * and the count 3; adding 7 again returns early once its bean is found.
     */
    private void addTrack(Track track) {
		mTracks.add(track);
		for (TrackBean b : bean().mTracks) {
			if (b.id() == track.id()) {
				return;
            }
        }
        bean().mTracks.add(track.bean());
        if (!bean().mTrackIds.contains(track.id())) {
            bean().mTrackIds.add(track.id());
        }
        bean().mTracksCount = bean().mTrackIds.size();
    }

    /**
     * Base URL of this user's resource, such as the API URL followed by /users/42; the list
     * endpoints add their own suffix.
     */
    private String userAPIDirectory() {
        return DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + id();
    }

    /** Add the user's token if this user corresponds to the logged in user */
    private RequestParams userNameValuePairs() {
        // For the logged-in user an empty token is first copied from UserManager, so token() is
        // set from here on. For any other user, or when nobody is logged in, the params come back
        // empty and requests are made without a token.
        RequestParams returnPairs = new RequestParams();
        try {
            User loggedInUser = UserManager.loggedInUser();
            if (loggedInUser.id() == id()) {
                if (token() == null || token().equals("")) {
                    bean().mToken = loggedInUser.token();
                }
                returnPairs.add("user_token", token());
            }
        } catch (BadLoginException ignored) {
        }
        return returnPairs;
    }

    /**
     * The bean list, the following ids and followingCount are changed only when the user is not
     * yet in the bean list, so the count never goes up twice for the same user.
     */
    private synchronized void addFollowing(User user) {
        mFollowing.add(user);
        for (UserBean u : bean().mFollowing) {
            if (u.id() == user.id()) {
                return;
            }
        }
        bean().mFollowing.add(user.bean());
        bean().mFollowingIds.add(user.id());
        bean().mFollowingCount++;
    }

    /**
     * removeAll with a singleton drops every copy of the id, not just the first. The count drops
     * by one on every call, whether or not the user was listed.
     */
    private synchronized  void removeFollowing(User user) {
        mFollowing.remove(user);
        for (UserBean u : bean().mFollowing) {
            if (u.id() == user.id()) {
                bean().mFollowing.remove(u);
                break;
            }
        }
        bean().mFollowingIds.removeAll(Collections.singleton(user.id()));
        bean().mFollowingCount--;
    }

    /**
     * The whole wrapper list is scanned before adding, and the bean list is checked on its own, so
     * the two copies each end up with one entry per battle id even when they start out different.
     */
    private synchronized void addBattle(Battle battle) {
		boolean add = true;
		for (Battle b : mBattles) {
			if (b.id() == battle.id()) {
				add = false;
			}
		}
		if (add) {
			mBattles.add(battle);
		}
		for (BattleBean battleBean : bean().mBattles) {
			if (battleBean.id() == battle.id()) {
				return;
			}
		}
		bean().mBattles.add(battle.bean());
    }

    /**
     * Same two-copy check as addBattle, for recordings. recordingsCount is not changed here;
     * callers such as uploadRecordingDetails raise it themselves.
     */
    private synchronized void addRecording(Recording recording) {
		boolean add = true;
		for (Recording existing : mRecordings) {
			if (existing.id() == recording.id()) {
				add = false;
			}
		}
		if (add) {
			mRecordings.add(recording);
		}
		for (RecordingBean r : bean().mRecordings) {
			if (r.id() == recording.id()) {
				return;
			}
		}
		bean().mRecordings.add(recording.bean());
	}

    /**
     * Removes the first match by id from both copies; recordingsCount drops only when a bean entry
     * was found. Removing inside the for-each is followed at once by break, so the loop never
     * steps on after the list has changed.
     */
    public synchronized void deleteRecording(Recording recording) {
		for (Recording existing : mRecordings) {
			if (existing.id() == recording.id()) {
				mRecordings.remove(existing);
				break;
			}
		}
		for (RecordingBean r : bean().mRecordings) {
			if (r.id() == recording.id()) {
				bean().mRecordings.remove(r);
				bean().mRecordingsCount--;
				break;
			}
		}
    }

    /**
     * Changes only the local favourite ids; the server is not told.
     */
    public synchronized void addFavourite(long recordingId) {
        bean().mFavouritesIds.add(recordingId);
    }

    /**
     * r is the boxed element itself, so remove takes the Object overload and removes that value,
     * not an index.
     */
    public synchronized void removeFavourite(long recordingId) {
        for (Long r : bean().mFavouritesIds) {
            if (r == recordingId) {
                bean().mFavouritesIds.remove(r);
                return;
            }
        }
    }

    public synchronized void addShare(long recordingId) {
        bean().mSharesIds.add(recordingId);
    }

    /**
     * s is a primitive long, which cannot convert to int, so remove takes the Object overload
     * after boxing and removes by value, not by index.
     */
    public synchronized void removeShare(long recordingId) {
        for (long s : bean().mSharesIds) {
            if (s == recordingId) {
                bean().mSharesIds.remove(s);
                return;
            }
        }
    }

    /**
     * Each clear empties both the wrapper and the bean copy so they stay matched; counts and id
     * lists are kept, since the page loops rely on the counts.
     */
    private void clearFollowing() {
        mFollowing.clear();
        bean().mFollowing.clear();
    }

    private void clearFollowers() {
        mFollowers.clear();
        bean().mFollowers.clear();
    }

    private void clearRecordings() {
        mRecordings.clear();
        bean().mRecordings.clear();
    }

    private void clearTracks() {
        mTracks.clear();
        bean().mTracks.clear();
    }

    private void clearBattles() {
        mBattles.clear();
        bean().mBattles.clear();
    }

    /**
     * Returns a user by id, with id 0 rejected by an exception. A lookup already running for that
     * id is returned as it is, and the logged-in user is returned directly without a request.
     * Otherwise a lazy, shared lookup is stored in mUserObservables and returned; no User objects
     * are cached here, so a call after the lookup ends requests the user again.
     */
    @NotNull
    public static Observable<User> fetch(final long id, boolean fetchFromServer) {
        if (id == 0) {
            throw new RuntimeException("USER DBID IS 0 WRONG WRONG WRONG");
        }
        synchronized (mFetchUserSyncObject) {
            if (mUserObservables.containsKey(id)) {
                return mUserObservables.get(id);
            }

            try {
                User user = UserManager.loggedInUser();
                if (id == user.id()) {
                    return Observable.just(user);
                }
            } catch (BadLoginException e) {
                e.printStackTrace();
            }

            // The request starts only when the first subscriber arrives;
            // publish().refCount().cache() then shares it and replays the user to later
            // subscribers.
            Observable<User> userObservable = Observable.create(new Observable.OnSubscribe<User>() {

                @Override
                public void call(Subscriber<? super User> subscriber) {
                    fetchRemotely(id).subscribe(subscriber);
                }
            }).publish().refCount().cache();
            // The entry stays until fetchRemotely's request terminates, so callers in the meantime
            // get this same observable.
            mUserObservables.put(id, userObservable);

            return userObservable;
        }
    }

    /**
     * GET of /users/{id} without params, parsed by JSONToUsers. On completion or error it removes
     * the map entry under the same lock that fetch uses.
     */
    @NotNull
    private static Observable<User> fetchRemotely(final long id) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/users/" + id;
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString).flatMap(new JSONToUsers()).doOnTerminate(new Action0() {
            @Override
            public void call() {
                synchronized (mFetchUserSyncObject) {
                    mUserObservables.remove(id);
                }
            }
        });
    }

    /**
     * Searches users by name and keeps the first match only. With no match, RxJava's first()
     * signals NoSuchElementException instead of completing empty.
     */
    @NotNull
    public static Observable<User> fetch(String username) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/users";
        RequestParams nameValuePairs = new RequestParams("name", username);
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs).flatMap(new JSONToUsers()).first();
    }

    /**
     * Lazy: each subscription builds a new User from the same JSON object. A missing id or a field
     * that fails to read reaches the subscriber as onError, and nothing is emitted once the
     * subscriber has unsubscribed.
     */
    @NotNull
    public static Observable<User> parse(@NotNull final JSONObject jsonObject, final boolean mustRevalidate, final String formattedExpiryTime) {
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
					long id = jsonObject.getLong("id");
					User user = new User(id);
					user.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(user);
                        subscriber.onCompleted();
                    }
                } catch (JSONException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Currency is read only for a payload that carries a token, meaning the logged-in user, and
     * then the key must be present or a JSONException is thrown. Country and avatar are read for
     * every user.
     */
    @Override
    protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(TOKEN)) {
            bean().mCurrency = jsonObject.getString(CURRENCY);
        }
        bean().mCountryId = getLong(jsonObject, COUNTRY_ID);
		bean().mCountryName = getString(jsonObject, COUNTRY_NAME);
		bean().mAvatarUrl = getString(jsonObject, AVATAR_URL);
	}

    /**
     * About-me is normalised from null to an empty string. Private settings are read only when a
     * token is present. Counts, battle data and id lists are read for every user.
     */
    @Override
    protected void doExtractMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
        bean().mName = getString(jsonObject, USER_NAME);
        bean().mAboutMe = getString(jsonObject, ABOUT);
        if (bean().mAboutMe == null) {
            bean().mAboutMe = "";
        }
		if (jsonObject.has(TOKEN)) {
			bean().mEmail = getString(jsonObject, EMAIL);
			bean().mToken = getString(jsonObject, TOKEN);
            bean().mFreeTracks = getInt(jsonObject, REDEMPTIONS);
            bean().mFacebookActivityEnabled = getBoolean(jsonObject, FACEBOOK_ENABLED);
            bean().mPushNotificationsEnabled = getBoolean(jsonObject, PUSH_NOTIFICATIONS_ENABLED);
            bean().mAppNotificationsEnabled = getBoolean(jsonObject, APP_NOTIFICATIONS_ENABLED);
        }
        bean().mFollowersCount = getInt(jsonObject, FOLLOWERS_COUNT);
        bean().mFollowingCount= getInt(jsonObject, FOLLOWING_COUNT);
        bean().mRecordingsCount= getInt(jsonObject, RECORDINGS_COUNT);
        bean().mAverageRating = getString(jsonObject, AVERAGE_RATING);
        bean().mViewsCount = getInt(jsonObject, VIEWS_COUNT);
        bean().mFavouriteCount = getInt(jsonObject, FAVOURITE_COUNT);

        // Ids are appended to mTrackIds without clearing it first, while tracksCount is set to
        // this array's length; addTrack later resets the count from the id list.
        if (jsonObject.has(TRACKS)) {
            JSONArray userTracks = jsonObject.getJSONArray(TRACKS);
            bean().mTracksCount = userTracks.length();
            for (int j = 0; j < userTracks.length(); j++) {
                bean().mTrackIds.add(userTracks.getLong(j));
            }
        }

        // The stored level is left as it is when the key is absent, so a partial payload does not
        // reset it.
        if (jsonObject.has(BATTLE_LEVEL)) {
            bean().mBattleLevel = Battle.Level.findByJSONKey(getString(jsonObject, BATTLE_LEVEL));
        }

        bean().mWins = getInt(jsonObject, WINS);
        // The intro id is read as an int and widened into the long field; 0 means no intro, which
        // fetchIntroRecording turns into an empty result.
        bean().mIntroRecordingId = getInt(jsonObject, INTRO_RECORDING_ID);
        if (introRecordingId() != 0 && battleLevel() != Battle.Level.UNDEFINED) {
            bean().mIsReadyToBattle = true;
        }

        // These id lists are replaced as a whole on each extraction, so ids added locally by
        // addFavourite or addShare are dropped when fresh JSON arrives.
        bean().mFollowersIds = getLongArray(jsonObject, FOLLOWERS);
        bean().mFollowingIds = getLongArray(jsonObject, FOLLOWING);
        bean().mFavouritesIds = getLongArray(jsonObject, FAVOURITES);
        bean().mSharesIds = getLongArray(jsonObject, SHARES);
    }

}
