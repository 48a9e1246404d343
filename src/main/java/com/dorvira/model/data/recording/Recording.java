/*
 * Represents one recording on the server, keeps its fields in a RecordingBean, and fetches the
 * related song, user, track, comments and media file as RxJava observables. Server JSON flows from
 * fetch through fetchRemotely and JSONToRecordings into parse, which builds a Recording by id and
 * fills its bean. JSONToRecordings then links each recording to the tracks, songs and users sent
 * in the same response. In-flight requests are shared: per id in static maps (fetch, fetchFiles)
 * or per instance in fields (details, comments). Each is dropped when it ends, so a later call
 * starts a fresh request. Most write calls need a logged-in user's token.
 */
package com.dorvira.model.data.recording;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaAudioDBData;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.song.SongList;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserList;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class Recording extends DorviRaAudioDBData
{
	/**
	 * Key of the recordings array inside a version 3 or later response object (see
	 * JSONToRecordings).
	 */
	public static final String JSON_TYPE = "recordings";

	/**
	 * Resolved once at class load by DorviRaEngine.getJSONKey from the two spellings given.
	 */
	public static final String TRACK_ID = DorviRaEngine.getJSONKey("track_id", "track");
	public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
	public static final String NOTIFIED_USER_ID = DorviRaEngine.getJSONKey("notified_user_id", "notifiedUser");
	public static final String VIDEO_STILL_URL = DorviRaEngine.getJSONKey("video_still", "videoStill");
	public static final String CREATION_DATE = DorviRaEngine.getJSONKey("created_at", "createdAt");
	public static final String YOUTUBE_ID = DorviRaEngine.getJSONKey("youtube_id", "youtubeId");
	public static final String RATING_COUNT = DorviRaEngine.getJSONKey("rating_count", "ratingCount");
	public static final String LISTEN_COUNT = DorviRaEngine.getJSONKey("play_count", "playCount");
	public static final String YOUTUBE_STATE = DorviRaEngine.getJSONKey("youtube_state", "youtubeState");
	public static final String SONG_ID = DorviRaEngine.getJSONKey("song_id", "song");
	public static final String ARTIST_ID = DorviRaEngine.getJSONKey("artist_id", "artist");

	/**
	 * Unlike the keys above, these keys have a single spelling and are used as written.
	 */
	public static final String RECORDING_NAME = "name";
	public static final String SONG_TITLE = "title";
	public static final String SONG_ARTIST = "artist";
	public static final String USER_NAME = "user_name";
	public static final String USER_AVATAR = "user_avatar";
	public static final String ISOLATED = "isolated";
	public static final String HAS_VIDEO = "video";
	public static final String RECORDING_URL = "url";
	public static final String PARENT_ID = "parentId";
	public static final String CHILD_ID = "childId";
	public static final String RATING = "rating";
	public static final String SHARE_COUNT = "shareCount";
	public static final String SONG_COVER_URL = "cover_url";
	/**
	 * Also compared against the state value in doExtractMutableElementsFromJSON, where it counts
	 * as public.
	 */
	public static final String FEATURED = "featured";
	public static final String FAVOURITE_COUNT = "favouriteCount";
	public static final String COMMENT_COUNT = "commentCount";
	public static final String STATE = "state";
	public static final String IN_COMPETITION = "inCompetition";
	public static final String CAPTION = "caption";

	/**
	 * A state value rather than a key; a recording whose state equals it is treated as public.
	 */
	public static final String PUBLIC = "public";

	static enum Type { VIDEO, AUDIO }

	/**
	 * Parsed from the youtube_state field by find.
	 */
	public static enum YouTubeState
	{
		INVALID(""),
		/**
		 * Matches the literal four-letter text "null", not a Java null.
		 */
		NONE("null"),
		PROCESSING("processing"),
		PROCESSED("processed");
		
		private final String mStateString;
		
		YouTubeState(final String stateString) { mStateString = stateString; }
		
		/**
		 * Linear scan over the constants; a null or unmatched input fails every equals test and
		 * falls back to INVALID.
		 */
		static YouTubeState find(final String stateString)
		{
			for (YouTubeState state : YouTubeState.values())
				if (state.mStateString.equals(stateString)) return state;
			return YouTubeState.INVALID;
		}
	}

	/**
	 * Shared by every Recording instance, so two objects with the same id reuse one download. Each
	 * entry removes itself when its download terminates.
	 */
	private static final Map<Long, Observable<Integer>> mFetchFilesObservables = new HashMap<Long, Observable<Integer>>();

	// Recording fetch Observable
	private static Map<Long, Observable<Recording>> mRecordingObservables = new HashMap<Long, Observable<Recording>>();
	/**
	 * Guards mRecordingObservables across all instances.
	 */
	private static final Object mFetchRecordingSyncObject = new Object();

	/**
	 * Filled by setUser, either from a fetch or during JSON extraction.
	 */
	protected User mUser;
	
	// Track state
	private final Object mFetchTrackSyncObject = new Object();
	/**
	 * Set by the bean constructor or setTrack; fetchTrack returns it only once it reports itself
	 * complete.
	 */
	private Track mTrack;
	
	private final Object mFetchUserSyncObject = new Object();

	// Complete Recording fetch Observable
	private Observable<Recording> mFetchDetailsObservable;

	// Comments fetch Observable
	private Observable<Comment> mFetchCommentsObservable;
	/**
	 * Newest-first: addComment inserts at index 0 while the bean's list appends, so the two lists
	 * hold the same comments in opposite orders.
	 */
	private DorviRaDataList<Comment> mComments = new DorviRaDataList<Comment>();
	private final Object mFetchCommentsSyncObject = new Object();

	// Song state
	private final Object mFetchSongSyncObject = new Object();
	private Song mSong;

	/**
	 * Used by parse; the fields are filled afterwards from JSON.
	 */
	protected Recording(long id) {
		super(id);
	}

	public Recording(final RecordingBean bean)
	{
		super(bean);
		// Only the track is rebuilt from the bean here; user and song stay null, so fetchUser and
		// fetchSong will go to the server.
		if (bean.track() != null) mTrack = new Track(bean.track());
	}

	@Override
	public RecordingBean bean()
	{
		return (RecordingBean) mBean;
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new RecordingBean(id);
	}

	@Override
	public SearchResult.SearchResultType type()
	{
		return SearchResult.SearchResultType.RECORDING;
	}

	@Override
	public String name()
	{
		return bean().mName;
	}

	@Override
	public String imageUrl() { return bean().mVideoStillUrl; }

	@Override
	public boolean hasVideo()
	{
		return bean().mHasVideo;
	}

	public String creationDateString()
	{
		return bean().mCreationDateString;
	}

	public long notifiedUserId()
	{
		return bean().mNotifiedUserId;
	}

	public String songTitle()
	{
		return bean().mSongTitle;
	}

	public long trackId()
	{
		return bean().mTrackId;
	}

	public String songArtist()
	{
		return bean().mSongArtist;
	}

	public long userId()
	{
		return bean().mUserId;
	}

	public String userName()
	{
		return bean().mUserName;
	}

	public String userAvatarUrl()
	{
		return bean().mUserAvatarUrl;
	}

	public boolean isIsolated()
	{
		return bean().mIsolated;
	}

	public boolean isPublic()
	{
		return bean().mPublic;
	}

	public boolean isFeatured()
	{
		return bean().mFeatured;
	}

	public String state()
	{
		return bean().mState;
	}

	public YouTubeState youTubeState()
	{
		return bean().mYouTubeState;
	}

	public String youTubeId()
	{
		return bean().mYouTubeId;
	}

	public long parentId()
	{
		return bean().mParentId;
	}

	public long childId()
	{
		return bean().mChildId;
	}

	public String rating()
	{
		return bean().mRating;
	}

	public int ratingCount()
	{
		return bean().mRatingCount;
	}

	public int shareCount()
	{
		return bean().mShareCount;
	}

	public int favouriteCount()
	{
		return bean().mFavouriteCount;
	}

	public int commentCount()
	{
		return bean().mCommentCount;
	}

	public int playCount()
	{
		return bean().mPlayCount;
	}

	public String videoStillUrl()
	{
		return bean().mVideoStillUrl;
	}

	public String isInCompetition()
	{
		return bean().mInCompetition;
	}

	public Date creationDate()
	{
		return bean().mCreationDate;
	}

	public String songCoverUrl()
	{
		return bean().mSongCoverUrl;
	}

	/**
	 * mVisible is false only when the state is "pending", so only that state reports as
	 * processing.
	 */
	public boolean isProcessing()
	{
		return !bean().mVisible;
	}
	
	public long songId()
	{
		return bean().mSongId;
	}
	
	public long artistId()
	{
		return bean().mArtistId;
	}
	
	public String caption()
	{
		return bean().mCaption;
	}

	@Override
	@NotNull
	public Observable<Recording> fetchDetails()
	{
		// Returns this recording at once if details are already held. Otherwise every caller
		// shares one zipped request until it completes or fails.
		synchronized (mFetchDetailsSyncObject)
		{
			if (hasDetails()) return Observable.just(this);
			if (mFetchDetailsObservable == null)
			{
				List<Observable<? extends DorviRaData>> observables = new ArrayList<Observable<? extends DorviRaData>>();
				observables.add(fetchSong());
				observables.add(fetchUser());
				// zip finishes without emitting if any source is empty, so a recording with no
				// comments would never emit; the null default gives zip one item to pair.
				observables.add(fetchComments(true).defaultIfEmpty(null));
				// The zipped values are ignored; the song, user and comment fetches store their
				// results through their own doOnNext side effects.
				mFetchDetailsObservable = Observable.zip(observables,
					new FuncN<Recording>()
					{
						@Override
						public Recording call(Object... args)
						{
							return Recording.this;
						}
					}).doOnCompleted(new Action0() {
						@Override
						public void call() {
							synchronized(mFetchDetailsSyncObject){
								setHasDetails();
								mFetchDetailsObservable = null;
							}
						}
					}).doOnError(new Action1<Throwable>() {
						@Override
						public void call(Throwable t1) {
							synchronized (mFetchDetailsSyncObject) {
								// Clearing on error lets the next call retry instead of replaying
								// the failure.
								mFetchDetailsObservable = null;
							}
						}
					}).publish().refCount().cache();
			}
			return mFetchDetailsObservable;
		}
	}
	
	@Override
	@NotNull
	public Observable<Integer> fetchFiles()
	{
		// Returns the download already running for this id, if any; otherwise it starts one unless
		// the media file is already on disk.
		synchronized(mFetchDetailsSyncObject)
		{
			Observable<Integer> observable;
			if (mFetchFilesObservables.containsKey(id()))
				observable = mFetchFilesObservables.get(id());
			else
			{
				try
				{
					// A file already present gives an empty observable, which completes with no
					// items.
					if (fileExists(mediaFilename()))
						observable = Observable.empty();
					else
					{
						ArrayList<String> urlStrings = new ArrayList<String>();
						ArrayList<String> filenames = new ArrayList<String>();
						urlStrings.add(mediaUrl());
						filenames.add(mediaFilename());

						// Downloads the single media URL into the single media filename; the two
						// lists are parallel, index 0 for both.
						observable = downloadAndDecryptFiles(urlStrings, filenames)
							.doOnTerminate(new Action0() {
								@Override
								public void call() {
									synchronized (mFetchDetailsSyncObject) {
										if (mFetchFilesObservables.containsKey(id()))
											mFetchFilesObservables.remove(id());
									}
								}
							});

						// Re-checked under the lock so a download registered in the meantime is
						// not replaced.
						synchronized (mFetchDetailsSyncObject) {
							if (!mFetchFilesObservables.containsKey(id()))
								mFetchFilesObservables.put(id(), observable);
						}
					}
				} catch (Exception e)
				{
					// A failure while setting up the download is logged, any map entry for this id
					// is dropped, and the error is returned as an observable.
					e.printStackTrace();
					synchronized (mFetchDetailsSyncObject)
					{
						if (mFetchFilesObservables.containsKey(id()))
							mFetchFilesObservables.remove(id());
					}
					return Observable.error(e);
				}
			}
			return observable;
		}
	}
	
	@NotNull
	public Observable<Song> fetchSong()
	{
		// Not shared: while mSong is null each call starts its own Song.fetch, and each result
		// replaces mSong through setSong.
		synchronized (mFetchSongSyncObject)
		{
			Observable<Song> observable;
			if (mSong != null) observable = Observable.just(mSong);
			else
				observable = Song.fetch(bean().mSongId, DorviRaEngine.engine().dorviRaAPIVersion() < 3)
					.doOnNext(new Action1<Song>()
					{
						@Override
						public void call(Song song)
						{
							setSong(song);
						}
					});
			return observable;
		}
	}
	
	@NotNull
	public Observable<Track> fetchTrack()
	{
		synchronized (mFetchTrackSyncObject)
		{
			// A complete track is returned directly. For an incomplete one, complete() is called
			// and its result discarded, and a server fetch still follows; that result replaces
			// mTrack.
			if (mTrack != null)
			{
				if (mTrack.isComplete())
					return Observable.just(mTrack);
				else
					mTrack.complete();
			}
			
			return Track.fetch(bean().mTrackId, DorviRaEngine.engine().dorviRaAPIVersion() < 3)
				.doOnNext(new Action1<Track>()
				{
					@Override
					public void call(Track track)
					{
						setTrack(track);
					}
				});
		}
	}

	@NotNull
	public Observable<User> fetchUser() {
		// A complete user is returned as is. An incomplete user is completed through its own
		// complete(), which does not pass through setUser. With no user, the user is fetched by
		// userId() and stored.
		synchronized (mFetchUserSyncObject)
		{
			Observable<User> observable;
			if (mUser != null)
			{
				if (mUser.isComplete())
					observable = Observable.just(mUser);
				else
					observable = mUser.complete();
			} else
				observable = User.fetch(userId(), false).doOnNext(new Action1<User>() {
					@Override
					public void call(User user) {
						setUser(user);
					}
				});
			return observable;
		}
	}

	/**
	 * Goes to the server when asked to, when no comments are held or while a request is in flight;
	 * otherwise replays the local list. An in-flight request is reused, and its list is cleared
	 * before the new results arrive.
	 */
	@NotNull
	public Observable<Comment> fetchComments(boolean fetchFromServer)
	{
		synchronized (mFetchCommentsSyncObject)
		{
			Observable<Comment> observable;
			// A request is also made while one is in flight, so callers join it rather than replay
			// a partly filled local list.
			if (fetchFromServer || mComments.size() == 0 || mFetchCommentsObservable != null)
			{
				if (mFetchCommentsObservable == null)
				{
					// Cleared before the request so the lists afterwards hold only the server's
					// results, with no duplicates of earlier ones.
					clearComments();
					String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id() + "/comments";

					// Runs on the IO scheduler; JSONToComments turns the response into individual
					// comments, and each is stored as it arrives.
					mFetchCommentsObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString)
						.subscribeOn(Schedulers.io())
						.flatMap(
                            new Comment.JSONToComments())
						.doOnNext(new Action1<Comment>()
						{
							@Override
							public void call(Comment comment)
							{
								addComment(comment);
							}
						}).doOnTerminate(new Action0()
						{
							@Override
							public void call()
							{
								// Cleared on completion or error, so the next call with a
								// non-empty list and no server flag replays locally.
								synchronized (mFetchCommentsSyncObject) {
									mFetchCommentsObservable = null;
								}
							}
						}).publish().refCount().cache();
				}
				observable = mFetchCommentsObservable;
			} else
				observable = Observable.from(mComments);
			return observable;
		}
	}

	/**
	 * Posts the comment body with the user's token and returns the comments parsed from the reply.
	 * The local comment lists are left unchanged, so a later fetchComments(true) is needed to show
	 * it.
	 */
	@NotNull
	public Observable<Comment> postComment(@NotNull String comment)
	{
		User user;
		try
		{
			user = UserManager.loggedInUser();
		} catch (BadLoginException e)
		{
			e.printStackTrace();
			return userNotLoggedInError();
		}

		String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id() + "/comments";

		RequestParams nameValuePairs =
			new RequestParams("user_token", user.token(),
				"comment[body]", comment);

		return DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs)
			.subscribeOn(Schedulers.io())
			.flatMap(new Comment.JSONToComments());
	}

	/**
	 * Sends an HTTP DELETE carrying the id and the user's token. Any response is mapped to a fixed
	 * string, so the item carries no server data and success is known only from the emission.
	 */
	@NotNull
	public Observable<String> delete()
	{
		User user;
		try
		{
			user = UserManager.loggedInUser();
		} catch (BadLoginException e)
		{
			e.printStackTrace();
			return userNotLoggedInError();
		}
		
		String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id();
	
				
		RequestParams nameValuePairs = new RequestParams(
						"id", "" + id(),
						"user_token", user.token());
	
		return DorviRaEngine.engine().serverRequestManager().executeAPIDelete(urlString, nameValuePairs)
			.map(new Func1<ServerResponse, String>()
				{
					@Override
					public String call(ServerResponse response)
					{
						return "";
					}
				});
	}

	@NotNull
	public Observable<String> rate(int rating)
	{
		User user;
		try
		{
			user = UserManager.loggedInUser();
		} catch (BadLoginException e)
		{
			e.printStackTrace();
			return userNotLoggedInError();
		}

		Observable<String> observable;

		// An identity test. It catches the owner because doExtractMutableElementsFromJSON stores
		// the logged-in user object itself when the ids match.
		if (user == mUser)
			observable = Observable.error(new Exception("You can't rate yourself!"));
		else if (!user.hasRated(this))
		{
			String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id() + "/ratings";
			RequestParams nameValuePairs =
				new RequestParams("rating", Integer.toString(rating),
					"user_token", user.token());
			final User finalUser = user;
			observable = DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs)
				.map(new Func1<ServerResponse, String>()
				{
					@Override
					public String call(ServerResponse response)
					{
						String ratingText = "";
						try
						{
							// If the reply lacks "rating", the empty fallback still reaches
							// doOnNext and replaces the stored rating.
							ratingText = response.jsonObject().getString("rating");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						return ratingText;
					}
				}).doOnNext(new Action1<String>()
				{
					@Override
					public void call(String rating)
					{
						if (rating != null)
							bean().mRating = rating;
					}
				}).doOnCompleted(new Action0()
				{
					@Override
					public void call()
					{
						// Runs only after a successful post, so the user's rating record is
						// refreshed once the server has accepted the rating.
						finalUser.updateRatings();
					}
				});
		} else
			observable = Observable.error(new Exception("Recording Already Rated"));

		return observable;
	}
	
	/**
	 * Reports a play with a duration of 0.
	 */
	@NotNull
	public Observable<String> notifyPlay() { return notifyPlay(0); }
	
	@NotNull
	public Observable<String> notifyPlay(long duration)
	{
		String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id() + "/plays";
		RequestParams nameValuePairs =  new RequestParams();

		try
		{
			// The token is optional, so anonymous plays are reported too; BadLoginException arises
			// only if the login check passes but the user lookup then fails.
			if (UserManager.isUserLoggedIn())
				nameValuePairs.add("user_token", UserManager.loggedInUser().token());
			// Locale.US keeps the number in ASCII digits whatever the device locale, for example
			// 42 becomes "42".
			nameValuePairs.add("play[duration]", String.format(Locale.US, "%d", duration));
		} catch (BadLoginException e)
		{
			e.printStackTrace();
			return Observable.error(e);
		}
			return DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs)
				.map(new Func1<ServerResponse, String>()
				{
					@Override
					public String call(ServerResponse serverResponse)
					{
						return "Notified Play";
					}
				});
	}
	
	@NotNull
	public Observable<Recording> setPublic(boolean isPublic)
	{
		Observable<Recording> observable;
		// Asking for the current value returns this recording without a request.
		if (isPublic == isPublic())
			observable = Observable.just(this);
		else
		{
			final boolean wasPublic = bean().mPublic;
			// Set optimistically when this method runs, even before anyone subscribes; the
			// doOnError below restores wasPublic if the PUT fails.
			bean().mPublic = isPublic;
			
			String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id();
		
			RequestParams nameValuePairs = new RequestParams("recording[public]", isPublic ? "true" : "false");
			User user = null;
			try
			{
				// If no user is logged in, the exception is logged and the request is built
				// without a token.
				user = UserManager.loggedInUser();
				nameValuePairs.add("user_token", user.token());
			} catch (BadLoginException e)
			{
				e.printStackTrace();
			}
			final User finalUser = user;
			observable = DorviRaEngine.engine().serverRequestManager().executeAPIPut(urlString, nameValuePairs)
				.map(new Func1<ServerResponse, Recording>()
				{
					@Override
					public Recording call(ServerResponse serverResponse)
					{
						// On success the logged-in user's copy of this recording is refreshed.
						finalUser.updateRecording(Recording.this);
						return Recording.this;
					}
				})
				.doOnError(new Action1<Throwable>()
				{
					@Override
					public void call(Throwable throwable)
					{
						bean().mPublic = wasPublic;
					}
				});
		}
		return observable;
	}
	
	/**
	 * Adds or removes a share of this recording for the logged-in user and emits the server's new
	 * resolo count.
	 */
	public @NotNull
	Observable<Integer> reSolo(boolean makeShared)
	{
		Observable<Integer> observable;
		try
		{
			final User user = UserManager.loggedInUser();
			String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id() + "/resolos";
			RequestParams nameValuePairs =
				new RequestParams("user_token", user.token());
		
			// Sharing POSTs to /resolos; unsharing sends a DELETE to /resolos/0, with the trailing
			// 0 added at the URL step.
			if (makeShared)
				observable = DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs)
					.subscribeOn(Schedulers.io())
					.flatMap(new Func1<ServerResponse, Observable<Integer>>()
					{
						@Override
						public Observable<Integer> call(ServerResponse serverResponse)
						{
							Observable<Integer> result;
							try
							{
								int resoloCount = Recording.getInt(serverResponse.jsonObject(), "resoloCount");
								// The user's share list changes only after the count has parsed,
								// so a malformed reply leaves local state untouched and emits the
								// JSONException instead.
								user.addShare(id());
								result = Observable.just(resoloCount);
							} catch (JSONException e)
							{
								e.printStackTrace();
								result = Observable.error(e);
							}
							return result;
						}
					});
			else
			{
				urlString += "/0";
				observable = DorviRaEngine.engine().serverRequestManager().executeAPIDelete(urlString, nameValuePairs)
					.subscribeOn(Schedulers.io())
					.flatMap(new Func1<ServerResponse, Observable<Integer>>()
					{
						@Override
						public Observable<Integer> call(ServerResponse serverResponse)
						{
							Observable<Integer> result;
							try
							{
								int resoloCount = Recording.getInt(serverResponse.jsonObject(), "resoloCount");
								user.removeShare(id());
								result = Observable.just(resoloCount);
							} catch (JSONException e)
							{
								e.printStackTrace();
								result = Observable.error(e);
							}
							return result;
						}
					});
	
			}
		} catch (BadLoginException e)
		{
			e.printStackTrace();
			observable = userNotLoggedInError();
		}
		return observable;
	}

	/**
	 * Mirrors reSolo for favourites: POST to add, DELETE on /favourites/0 to remove, emitting the
	 * server's favouriteCount and updating the user's favourites only after it parses.
	 */
	@NotNull
	public Observable<Integer> setFavourite(boolean makeFavourite)
	{
		Observable<Integer> observable;
		try
		{
			final User user = UserManager.loggedInUser();
			String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id() + "/favourites";
			RequestParams nameValuePairs =
				new RequestParams("user_token", user.token());
			if (makeFavourite)
				observable = DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs)
					.subscribeOn(Schedulers.io())
					.flatMap(new Func1<ServerResponse, Observable<Integer>>()
					{
						@Override
						public Observable<Integer> call(ServerResponse serverResponse)
						{
							Observable<Integer> result;
							try
							{
								int favouriteCount = Recording.getInt(serverResponse.jsonObject(), "favouriteCount");
								user.addFavourite(id());
								result = Observable.just(favouriteCount);
							} catch (JSONException e)
							{
								e.printStackTrace();
								result =  Observable.error(e);
							}
							return result;
						}
					});
			else
			{
				urlString += "/0";
				observable = DorviRaEngine.engine().serverRequestManager().executeAPIDelete(urlString, nameValuePairs)
					.subscribeOn(Schedulers.io())
					.flatMap(new Func1<ServerResponse, Observable<Integer>>()
					{
						@Override
						public Observable<Integer> call(ServerResponse serverResponse)
						{
							Observable<Integer> result;
							try
							{
								int favouriteCount = Recording.getInt(serverResponse.jsonObject(), "favouriteCount");
								user.removeFavourite(id());
								result = Observable.just(favouriteCount);
							} catch (JSONException e)
							{
								e.printStackTrace();
								result = Observable.error(e);
							}
							return result;
						}
					});
			}
		} catch (BadLoginException e)
		{
			e.printStackTrace();
			observable = userNotLoggedInError();
		}
		return observable;
	}

	@NotNull
	public void reportAbuse()
	{
		// Sends the report without a user token and subscribes at once; the result is discarded
		// and errors go to the engine's error catcher.
		String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/abuse_reports";

		RequestParams nameValuePairs =
			new RequestParams("abuse_report[recording_id]", "" + id());

		DorviRaEngine.engine().serverRequestManager().executeAPIPost(urlString, nameValuePairs)
			.subscribeOn(Schedulers.io())
			.subscribe(DorviRaEngine.errorCatcher());
	}
	
	private void setUser(User user)
	{
		// Stores the user and its bean; a user name already read from JSON is kept, and the user's
		// own name fills in only a null or empty one.
		synchronized (mFetchUserSyncObject)
		{
			mUser = user;
			bean().mUserBean = user.bean();
			
			if (bean().mUserName == null || bean().mUserName.length() == 0)
				bean().mUserName = user.name();
		}
	}
	
	private void setTrack(Track track)
	{
		synchronized (mFetchTrackSyncObject)
		{
			mTrack = track;
			bean().mTrackBean = track.bean();
		}
	}
	
	private void setSong(Song song)
	{
		synchronized (mFetchSongSyncObject)
		{
			mSong = song;
			bean().mSongBean = song.bean();
		}
	}
	
	/**
	 * Both lists change under the comments lock so they keep the same length.
	 */
	private void addComment(Comment comment)
	{
		synchronized (mFetchCommentsSyncObject)
		{
			mComments.add(0, comment);
			bean().mComments.add(comment.bean());
		}
	}

	private void clearComments()
	{
		synchronized (mFetchCommentsSyncObject)
		{
			mComments.clear();
			bean().mComments.clear();
		}
	}

	@NotNull
	public static Observable<Recording> fetch(final long id, final boolean fetchFromServer, final boolean myRecording)
	{
		// Shares one lazily started request per id; nothing is sent until the first subscription,
		// and cache replays the result to every later subscriber of the same observable.
		synchronized (mFetchRecordingSyncObject)
		{
			Observable<Recording> observable;
			if (mRecordingObservables.containsKey(id))
				observable = mRecordingObservables.get(id);
			else
			{
				observable = Observable.create(new Observable.OnSubscribe<Recording>()
				{
					@Override
					public void call(Subscriber<? super Recording> subscriber)
					{
						fetchRemotely(id, myRecording).subscribe(subscriber);
					}
				}).publish().refCount().cache();
				synchronized (mFetchRecordingSyncObject)
				{
					// The entry stays until fetchRemotely's request terminates, so a fetch after
					// that starts a new request.
					mRecordingObservables.put(id, observable);
				}
			}
			return observable;
		}
	}
	
	@NotNull
	private static Observable<Recording> fetchRemotely(final long id, final boolean myRecording)
	{
		String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/" + id;
	
		RequestParams nameValuePairs = new RequestParams();
		
		// A user token is sent only for the caller's own recordings; if the login lookup fails,
		// the request goes without one.
		if (myRecording)
		{
			try
			{
				nameValuePairs.add("user_token", UserManager.loggedInUser().token());
			} catch (BadLoginException e)
			{
				e.printStackTrace();
			}
		}
	
		return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs)
			.flatMap(new JSONToRecordings())
			.doOnTerminate(new Action0()
			{
				@Override
				public void call()
				{
					synchronized (mFetchRecordingSyncObject)
					{
						if (mRecordingObservables.containsKey(id))
							mRecordingObservables.remove(id);
					}
				}
			});
	}
	
	@NotNull
	protected static Observable<Recording> parse(@NotNull final JSONObject jsonObject, final boolean mustRevalidate, final String formattedExpiryTime)
	{
		// Deferred: the Recording is built only on subscription. A missing or invalid id, or any
		// JSON error during extraction, reaches the subscriber as onError.
		return Observable.create(new Observable.OnSubscribe<Recording>()
		{
			@Override
			public void call(Subscriber<? super Recording> subscriber)
			{
				long id;
				try
				{
					id = jsonObject.getLong("id");
					Recording recording = new Recording(id);
					recording.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);
					subscriber.onNext(recording);
					subscriber.onCompleted();
				} catch (JSONException e)
				{
					subscriber.onError(e);
				}
			}
		});
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException
	{
		// The creation date is required; if parseDate returns null, the display string is null
		// too.
		String creationDateString = jsonObject.getString(CREATION_DATE);
		bean().mCreationDate = DorviRaEngine.engine().parseDate(creationDateString);
		if (bean().mCreationDate == null)
			bean().mCreationDateString = null;
		else
			bean().mCreationDateString = DorviRaEngine.engine().formatDateSimple(bean().mCreationDate);

		bean().mName = jsonObject.getString(RECORDING_NAME);
		String notifiedUserId = jsonObject.getString(NOTIFIED_USER_ID);
		// The literal text "null" maps to 0, and so does a missing value read as that text;
		// otherwise the value goes through Integer.parseInt into the long field.
		if (notifiedUserId != null && notifiedUserId.compareTo("null") != 0)
			bean().mNotifiedUserId = Integer.parseInt(notifiedUserId);
		else
			bean().mNotifiedUserId = 0;

		if (!jsonObject.isNull(CAPTION))
		{
			String caption = jsonObject.getString(CAPTION);
			bean().mCaption = caption;
		}
		
		// The title's presence gates the block: when it is present, artist, cover URL and user
		// name are all required.
		if (jsonObject.has(SONG_TITLE))
		{
			bean().mSongTitle = jsonObject.getString(SONG_TITLE);

			bean().mSongArtist = jsonObject.getString(SONG_ARTIST);
			bean().mSongCoverUrl = jsonObject.getString(SONG_COVER_URL);
			bean().mUserName = jsonObject.getString(USER_NAME);
		}

		bean().mVideoStillUrl = jsonObject.getString(VIDEO_STILL_URL);
		bean().mIsolated = jsonObject.getBoolean(ISOLATED);

		bean().mHasVideo = jsonObject.getBoolean(HAS_VIDEO);
		bean().setMediaUrl(jsonObject.getString(RECORDING_URL));
		
		String youTubeState = jsonObject.getString(YOUTUBE_STATE);
		bean().mYouTubeState = YouTubeState.find(youTubeState);
		bean().mYouTubeId = jsonObject.getString(YOUTUBE_ID);

		// The child id is read only when the parent key exists. A "null" value leaves the earlier
		// field value in place, 0 on a fresh bean.
		if (jsonObject.has(PARENT_ID))
		{
			if (!jsonObject.getString(PARENT_ID).equals("null"))
				bean().mParentId = jsonObject.getLong(PARENT_ID);
			
			if (!jsonObject.getString(CHILD_ID).equals("null"))
				bean().mChildId = jsonObject.getLong(CHILD_ID);
		}
		
		if (jsonObject.has(SONG_ID))
		{
			bean().mSongId = jsonObject.getLong(SONG_ID);
		}
		
		// Track and user ids are required, unlike the optional song and artist ids.
		bean().mTrackId = jsonObject.getLong(TRACK_ID);
		bean().mUserId = jsonObject.getLong(USER_ID);
		
		if (jsonObject.has(ARTIST_ID) && !jsonObject.getString(ARTIST_ID).equals("null"))
		{
			bean().mArtistId = jsonObject.getLong(ARTIST_ID);
		}
	}

	@Override
	protected void doExtractMutableElementsFromJSON(@NotNull JSONObject jsonObject) throws JSONException
	{
		bean().mInCompetition = getString(jsonObject, IN_COMPETITION);
		bean().mRating = getString(jsonObject, RATING);
		bean().mRatingCount = getInt(jsonObject, RATING_COUNT);
		bean().mFavouriteCount = getInt(jsonObject, FAVOURITE_COUNT);
		bean().mCommentCount = getInt(jsonObject, COMMENT_COUNT);
		bean().mPlayCount = getInt(jsonObject, LISTEN_COUNT);
		bean().mShareCount = getInt(jsonObject, SHARE_COUNT);

		// An avatar field means the user and song can be built from this recording's own fields.
		// The logged-in user object is reused when the ids match, which the identity test in rate
		// relies on.
		if (jsonObject.has(USER_AVATAR))
		{
			bean().mUserAvatarUrl = jsonObject.getString(USER_AVATAR);
			User loggedInUser;
			try
			{
				loggedInUser = UserManager.loggedInUser();
				if (userId() == loggedInUser.id())
					setUser(loggedInUser);
				else
					setUser(new User(this));
			} catch (BadLoginException e)
			{
				e.printStackTrace();
				setUser(new User(this));
			}
			setSong(new Song(this));
		}
		
		bean().mState = jsonObject.getString(STATE);
		// Public when the state is "public", "profile_moderated" or "featured"; for example,
		// "pending" gives not public and not visible.
		bean().mPublic = bean().mState.equals(PUBLIC) || bean().mState.equals("profile_moderated") || bean().mState.equals(FEATURED);
		bean().mVisible = !bean().mState.equals("pending");
	}
	
	/**
	 * Turns a server response into a stream of recordings, linked where possible to the tracks,
	 * songs and users in the same response.
	 */
	public static class JSONToRecordings implements Func1<ServerResponse, Observable<Recording>>
	{		
		@Override
		public Observable<Recording> call(ServerResponse response)
		{
			final SongList songList = new SongList();
			final DorviRaDataList<Track> trackList = new DorviRaDataList<Track>();
			final UserList userList = new UserList();
			
			JSONArray jsonArray = null;
			try
			{
				// Below API version 3 the response body is a bare array; from version 3 it is an
				// object with named arrays for recordings and related items.
				if (DorviRaEngine.engine().dorviRaAPIVersion() < 3)
				{
					jsonArray = response.jsonArray();
				}
				else {
					jsonArray = response.jsonObject().getJSONArray(JSON_TYPE);
					// Each side list is filled from the same response before the recordings are
					// merged; errors go to the error catcher, so a bad side list does not fail the
					// recordings.
					Observable.just(response).flatMap(new Song.JSONToSongs()).doOnNext(new Action1<Song>()
					{
						@Override
						public void call(Song song)
						{
							songList.add(song);
						}
					}).subscribe(DorviRaEngine.errorCatcher());
					
					Observable.just(response).flatMap(new Track.JSONToTracks()).doOnNext(new Action1<Track>()
					{
						@Override
						public void call(Track track)
						{
							trackList.add(track);
						}
					}).subscribe(DorviRaEngine.errorCatcher());

					Observable.just(response).flatMap(new User.JSONToUsers()).doOnNext(new Action1<User>()
					{
						@Override
						public void call(User user)
						{
							userList.add(user);
						}
					}).subscribe(DorviRaEngine.errorCatcher());
				}
			} catch (JSONException e)
			{
				try
				{
					JSONObject json = response.jsonObject();
										
					// Below API version 3, a body that is not an array is treated as a single
					// recording object.
					if (DorviRaEngine.engine().dorviRaAPIVersion() < 3)
						return Recording.parse(json, response.mustRevalidate(), formatExpiryTime(response.maxAge()));
				} catch (JSONException e1)
				{
					e1.printStackTrace();
					return Observable.error(e1);
				}

			}
			
			Observable<Recording> observable;
			try
			{
				List<Observable<Recording>> recordingObservables = new ArrayList<Observable<Recording>>(jsonArray.length());

				for (int i = 0; i < jsonArray.length(); ++i) {
					// One deferred parse per array element, each given the expiry time worked out
					// from the response's max age.
					recordingObservables.add(parse(jsonArray.getJSONObject(i), response.mustRevalidate(), formatExpiryTime(response.maxAge())));
				}
				// merge emits every parsed recording; a parse error in any element ends the stream
				// with that error.
				observable = Observable.merge(recordingObservables)
					.doOnNext(new Action1<Recording>()
					{
						@Override
						public void call(Recording recording)
						{
							// Matches by id. For example, a recording with track id 7 takes track
							// 7, and if that track's song id is 3, song 3 is set on the track, not
							// on the recording's own song field.
							for (Track track : trackList)
							{
								if (recording.trackId() == track.id())
								{
									recording.setTrack(track);
									
									for (Song song : songList)
										if (track.songId() == song.id())
											recording.mTrack.setSong(song);
								}
							}
							
							// The recording's user is set from the response's users when ids
							// match, replacing any user set during extraction.
							for (User user : userList)
								if (recording.userId() == user.id())
									recording.setUser(user);
						}
					});
			} catch (JSONException e)
			{
				e.printStackTrace();
				observable = Observable.error(e);
			}
			return observable;
		}
		
	}
}
