/*
 * Models one battle between two users: it reads the battle's server JSON into a BattleBean and
 * lazily loads the related users, their last recordings and the battle's media file. Each fetch
 * returns an RxJava Observable. Observables still in flight are kept in per-instance fields or
 * static id-keyed maps, guarded by lock objects, so that callers arriving at the same time share
 * one result. fetchDetails zips whichever user and recording fetches have a non-zero id.
 * JSONToBattles turns a server response's battles and users arrays into Battle objects and joins
 * each user to a battle by matching ids.
 */
package com.dorvira.model.data.battle;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.NotFoundException;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaAudioDBData;
import com.dorvira.model.data.database.DorviRaAudioDBDataBean;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.recording.Recording;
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

public class Battle extends DorviRaAudioDBData {

    /**
     * Battle life-cycle stages, each paired with the key the server uses in the state field.
     */
    public enum State {
        QUEUED ("queued"),
        IN_PROGRESS ("in_progress"),
        JUDGING ("judging"),
        COMPLETED ("complete");

        String mString = null;

        State(String string) {
            mString = string;
        }

        public String jsonKey() {
            return mString;
        }

        /**
         * Matching ignores case, so "IN_PROGRESS" and "in_progress" both give IN_PROGRESS. An
         * unknown or null key gives null, not a default state.
         */
        public static State find(String jsonKey) {
            for (State state : State.values()) {
                if (state.jsonKey().equalsIgnoreCase(jsonKey)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * A user's battle level. The level names are the server's; UNDEFINED stands for none, or for
     * a name this client doesn't know.
     */
    public enum Level {
        UNDEFINED ("undefined");

        String mString = null;

        Level(String string) {
            mString = string;
        }

        public String jsonKey() {
            return mString;
        }

        /**
         * Matching ignores case. Unknown or missing keys give UNDEFINED, never null.
         */
        public static Level findByJSONKey(String jsonKey) {
            for (Level level : Level.values()) {
                if (level.jsonKey().equalsIgnoreCase(jsonKey)) {
                    return level;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Lock for mBattleObservables, which is static and shared by every Battle.
     */
    private static final Object mFetchBattleSyncObject = new Object();

    /**
     * Battle id to the shared Observable made by fetch. The shown code never removes entries, so
     * every later fetch of the same id gets the first Observable and its cached result.
     */
    private static Map<Long, Observable<Battle>> mBattleObservables = new HashMap<>();

    public static final String JSON_TYPE = "battles";

    /**
     * JSON field names read by the doExtract methods below.
     */
    public static final String DEADLINE_DATE = "deadline";
    public static final String STATE = "state";
    public static final String USER1 = "rapper1";
    public static final String USER2 = "rapper2";
    public static final String CURRENT_USER = "currentRapper";
    public static final String USER1_LAST_RECORDING = "rapper1LastRap";
    public static final String USER2_LAST_RECORDING = "rapper2LastRap";
    public static final String ROUND = "round";
    public static final String VIDEO_URL = "videoUrl";
    public static final String WINNER = "winner";

    /**
     * The detail fetch in progress for this instance, shared by concurrent callers. It is null
     * when no fetch is running.
     */
    private Observable<Battle> mFetchDetailsObservable;

    /**
     * Resolved objects cached by the fetch methods and setUser1 and setUser2. They are kept in
     * step with the matching beans in BattleBean.
     */
    private Recording mUser1LastRecording;
    private Recording mUser2LastRecording;

    private User mUser1;
    private User mUser2;

    /**
     * Used by parse, which fills the battle from JSON afterwards.
     */
    private Battle (long id) {
        super (id);
    }

    public Battle (DorviRaAudioDBDataBean battleInfo) {
        super (battleInfo);
    }

    /**
     * The cast holds because createBean builds a BattleBean.
     */
    @Override
    public BattleBean bean() {
        return (BattleBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new BattleBean(id);
    }

    /**
     * Returns at once with this battle when hasDetails is already set. Otherwise it starts one
     * fetch for each non-zero user id and last-recording id, and emits this battle after all of
     * them have emitted. Concurrent callers get the same cached Observable. On completion,
     * hasDetails is set and the field is cleared, so a later call builds a fresh Observable that
     * takes the fast path. On error, only the field is cleared, so the next call retries.
     */
    @Override
    public Observable<Battle> fetchDetails() {
        synchronized (mFetchDetailsSyncObject) {
            if (mFetchDetailsObservable == null) {
                mFetchDetailsObservable = Observable.
                        create(new Observable.OnSubscribe<Battle>() {
                            @Override
                            public void call(@NotNull final Subscriber<? super Battle> subscriber) {
                                if (hasDetails()) {
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onNext(Battle.this);
                                        subscriber.onCompleted();
                                    }
                                } else {
                                    List<Observable<? extends DorviRaData>> dataObservables = new ArrayList<>();

                                    // An id of 0 means the side is unset. Adding its fetch anyway
                                    // would make the zip fail with NotFoundException.
                                    if (user1Id() != 0) {
                                        dataObservables.add(fetchUser1());
                                    }

                                    if (user1LastRecordingId() != 0) {
                                        dataObservables.add(fetchUser1LastRecording());
                                    }

                                    if (user2Id() != 0) {
                                        dataObservables.add(fetchUser2());
                                    }

                                    if (user2LastRecordingId() != 0) {
                                        dataObservables.add(fetchUser2LastRecording());
                                    }

                                    // zip waits for one item from each fetch. The items themselves
                                    // are ignored, because each fetch stores its result in this
                                    // battle through doOnNext.
                                    Observable.zip(dataObservables, new FuncN<Battle>() {
                                        @Override
                                        public Battle call(Object... objects) {
                                            return Battle.this;
                                        }
                                    })
                                            .doOnCompleted(new Action0() {
                                                @Override
                                                public void call() {
                                                    synchronized (mFetchDetailsSyncObject) {
                                                        setHasDetails();
                                                        mFetchDetailsObservable = null;
                                                    }
                                                }
                                            })
                                            .doOnError(new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    synchronized (mFetchDetailsSyncObject) {
                                                        mFetchDetailsObservable = null;
                                                    }
                                                }
                                            })
                                            .subscribeOn(Schedulers.io()).subscribe(subscriber);
                                }
                            }
                        }).publish().refCount().cache();
            }

            return mFetchDetailsObservable;
        }
    }
    
    /**
     * Battle id to the shared media download, so that two instances with the same id share one
     * download. It is guarded by mFetchDetailsSyncObject.
     */
    private static final Map<Long, Observable<Integer>> mFetchFilesObservables = new HashMap<>();

    /**
     * Emits nothing and completes when the media file is already on disk. Otherwise it downloads
     * and decrypts the single file at mediaUrl into mediaFilename, and relays the progress
     * integers from downloadAndDecryptFiles. A download already running for this id is reused.
     */
    @Override
    public Observable<Integer> fetchFiles() {
        synchronized (mFetchDetailsSyncObject) {
            if (mFetchFilesObservables.containsKey(id())) {
                return mFetchFilesObservables.get(id());
            } else {
                try {
                    if (fileExists(mediaFilename())) {
                        return Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(@NotNull Subscriber<? super Integer> subscriber) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        final ArrayList<String> urlStrings = new ArrayList<>();
                        final ArrayList<String> filenames = new ArrayList<>();

                        urlStrings.add(mediaUrl());
                        filenames.add(mediaFilename());

                        Observable<Integer> fetchFilesObservable = Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(final Subscriber<? super Integer> subscriber) {
                                // drop the shared observable once the download has ended,
                                // so that a later call starts a new one
                                downloadAndDecryptFiles(urlStrings, filenames).doOnTerminate(new Action0() {
                                            @Override
                                            public void call() {
                                                synchronized (mFetchDetailsSyncObject) {
                                                    if (mFetchFilesObservables.containsKey(id())) {
                                                        mFetchFilesObservables.remove(id());
                                                    }
                                                }
                                            }
                                        }
                                ).subscribeOn(Schedulers.io()).subscribe(subscriber);
                            }
                        }).publish().refCount().cache();

                        synchronized (mFetchDetailsSyncObject) {
                            mFetchFilesObservables.put(id(), fetchFilesObservable);
                        }
                        return fetchFilesObservable;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    return Observable.create(new Observable.OnSubscribe<Integer>() {
                        @Override
                        public void call(@NotNull Subscriber<? super Integer> subscriber) {
                            synchronized (mFetchDetailsSyncObject) {
                                if (mFetchFilesObservables.containsKey(id())) {
                                    mFetchFilesObservables.remove(id());
                                }
                            }
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The user ids never change for a battle, so they are read only in this non-mutable pass. A
     * side whose value yields the text "null" keeps its id of 0.
     */
    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.getString(USER1).equals("null")) {
            bean().mUser1Id = jsonObject.getLong(USER1);
        }
        if (!jsonObject.getString(USER2).equals("null")) {
            bean().mUser2Id = jsonObject.getLong(USER2);
        }
    }

    /**
     * Fields are read according to the state. A COMPLETED battle sets the video URL and winner.
     * JUDGING sets only the video URL. IN_PROGRESS sets the current user, the last recordings (a
     * "null" value leaves 0), the round and the deadline parsed by the engine. Fields for other
     * states keep their earlier values.
     */
    @Override
    protected void doExtractMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {
        bean().mState = State.find(jsonObject.getString(STATE));

        switch (bean().mState) {
            case COMPLETED:
                bean().setMediaUrl(jsonObject.getString(VIDEO_URL));
                bean().mWinner = jsonObject.getLong(WINNER);
                break;
            case JUDGING:
                bean().setMediaUrl(jsonObject.getString(VIDEO_URL));
                break;
            case IN_PROGRESS:
                bean().mCurrentUserId = jsonObject.getLong(CURRENT_USER);
                if (!jsonObject.getString(USER1_LAST_RECORDING).equals("null")) {
                    bean().mUser1LastRecordingId = jsonObject.getLong(USER1_LAST_RECORDING);
                }
                if (!jsonObject.getString(USER2_LAST_RECORDING).equals("null")) {
                    bean().mUser2LastRecordingId = jsonObject.getLong(USER2_LAST_RECORDING);
                }
                bean().mRound = jsonObject.getInt(ROUND);

                bean().mDeadline = DorviRaEngine.engine().parseDate(jsonObject.getString(DEADLINE_DATE));
                break;
            default:
                break;
        }
    }

    /**
     * Builds, caches and returns a shared Observable for the battle with this id. The network work
     * starts only when the first subscriber arrives.
     */
    public static Observable<Battle> fetch (final long id, final boolean fetchFromServer) {
        synchronized (mFetchBattleSyncObject) {
            if (mBattleObservables.containsKey(id)) {
                return mBattleObservables.get(id);
            } else {
                Observable<Battle> battleObservable = Observable.create(new Observable.OnSubscribe<Battle>() {
                    @Override
                    public void call(@NotNull Subscriber<? super Battle> subscriber) {
                        fetchRemotely(id).subscribe(subscriber);
                    }
                }).publish().refCount().cache();

                synchronized (mFetchBattleSyncObject) {
                    mBattleObservables.put(id, battleObservable);
                }

                return battleObservable;
            }
        }
    }

    /**
     * Creates a new Battle from the JSON's "id" and fills every element from the object, using
     * formattedExpiryTime as the cache expiry. A missing or malformed field is reported through
     * onError.
     */
    @NotNull
    public static Observable<Battle> parse(@NotNull final JSONObject jsonObject,
                                                 boolean mustRevalidate,
                                                 final String formattedExpiryTime) {
        return Observable.create(new Observable.OnSubscribe<Battle>() {
            @Override
            public void call(Subscriber<? super Battle> subscriber) {
                try {
                    long id = jsonObject.getLong("id");
                    Battle battle = new Battle(id);
                    // Extract all data from the JSON Object info and store it in the Battle
                    battle.extractAllElementsFromJSON(jsonObject, formattedExpiryTime);

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(battle);
                        subscriber.onCompleted();
                    }
                } catch (JSONException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Converts a ServerResponse into a stream of Battle objects, one per entry of its battles
     * array.
     */
    public static class JSONToBattles implements Func1<ServerResponse, Observable<Battle>> {

        public JSONToBattles() {
        }

        @Override
        public Observable<Battle> call(final ServerResponse response) {
            return Observable.create(new Observable.OnSubscribe<Battle>() {
                @Override
                public void call(@NotNull final Subscriber<? super Battle> subscriber) {
                    final UserList userList = new UserList();
                    try {
                        // looks for the content arrays which contain JSON for battles and users

                        JSONArray dataArray = response.jsonObject().getJSONArray(Battle.JSON_TYPE);

                        // Users are parsed from the "users" array only when the battles array has
                        // fewer than four entries. For larger responses, userList stays empty and
                        // no users are attached.
                        if (dataArray.length() < 4) {
                            JSONArray userArray = response.jsonObject().getJSONArray("users");

                            List<Observable<User>> usersObservables = new ArrayList<>(userArray.length());
                            // parse all users
                            for (int i = 0; i < userArray.length(); i++) {
                                usersObservables.add(User.parse(userArray.getJSONObject(i), response.mustRevalidate(), Battle.formatExpiryTime(response.maxAge())));
                            }

                            Observable.merge(usersObservables)
                                    .doOnNext(new Action1<User>() {
                                        @Override
                                        public void call(User user) {
                                            userList.add(user);
                                        }
                                    }).subscribe(DorviRaEngine.errorCatcher());
                        }

                        List<Observable<Battle>> battlesObservables = new ArrayList<>(dataArray.length());
                        // parse all battles and set the parsed users in them
                        for (int i = 0; i < dataArray.length(); i++) {
                            battlesObservables.add(Battle.parse(dataArray.getJSONObject(i), response.mustRevalidate(), Battle.formatExpiryTime(response.maxAge())));
                        }

                        // Links parsed users to each battle by id. For example, a battle with
                        // user1Id 7 and user2Id 9 and a userList holding users 7 and 9 gets
                        // setUser1(user 7) and setUser2(user 9). A user whose id matches neither
                        // side is skipped.
                        Observable.merge(battlesObservables).doOnNext(
                                new Action1<Battle>() {
                                    @Override
                                    public void call(Battle battle) {
                                        for (User user : userList) {
                                            if (user.id() == battle.user1Id()) {
                                                battle.setUser1(user);
                                            }

                                            if (user.id() == battle.user2Id()) {
                                                battle.setUser2(user);
                                            }
                                        }
                                    }
                                })
                            .subscribe(subscriber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves user 1 in three ways. A cached mUser1 is emitted at once. An id of 0 gives
     * NotFoundException. Otherwise the user is loaded with User.fetch, and both the User and its
     * bean are stored under the lock before the item reaches the subscriber. Nothing runs until
     * subscription.
     */
    public Observable<User> fetchUser1() {
        synchronized (mFetchDetailsSyncObject) {
            return Observable.create(new Observable.OnSubscribe<User>() {
                @Override
                public void call(@NotNull final Subscriber<? super User> subscriber) {
                    if (mUser1 != null) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(mUser1);
                            subscriber.onCompleted();
                        }
                    } else if (user1Id() == 0) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new NotFoundException("User 1 does not exist"));
                        }
                    } else {
                        User.fetch(user1Id(), false).doOnNext(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                synchronized (mFetchDetailsSyncObject) {
                                    mUser1 = user;
                                    bean().mUser1Bean = user.bean();
                                }
                            }
                        }).subscribe(subscriber);
                    }
                }
            });
        }
    }

    /**
     * Same three cases as fetchUser1, for the second user.
     */
    public Observable<User> fetchUser2() {
        synchronized (mFetchDetailsSyncObject) {
            return Observable.create(new Observable.OnSubscribe<User>() {
                @Override
                public void call(@NotNull final Subscriber<? super User> subscriber) {
                    if (mUser2 != null) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(mUser2);
                            subscriber.onCompleted();


                        }
                    } else if (user2Id() == 0) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new NotFoundException("User 2 does not exist"));
                        }
                    } else {
                        User.fetch(user2Id(), false).doOnNext(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                synchronized (mFetchDetailsSyncObject) {
                                    mUser2 = user;
                                    bean().mUser2Bean = user.bean();
                                }
                            }
                        }).subscribe(subscriber);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as fetchUser1, for user 1's last recording. It loads through Recording.fetch
     * and caches the Recording and its bean.
     */
    public Observable<Recording> fetchUser1LastRecording() {
        synchronized (mFetchDetailsSyncObject) {
            return Observable.create(new Observable.OnSubscribe<Recording>() {
                @Override
                public void call(@NotNull final Subscriber<? super Recording> subscriber) {

                    if (mUser1LastRecording != null) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(mUser1LastRecording);
                            subscriber.onCompleted();
                        }
                    } else if (user1LastRecordingId() == 0) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new NotFoundException("User 1 last recording does not exist"));
                        }
                    } else {
                        Recording.fetch(user1LastRecordingId(), true, false).doOnNext(new Action1<Recording>() {
                            @Override
                            public void call(Recording recording) {
                                synchronized (mFetchDetailsSyncObject) {
                                    mUser1LastRecording = recording;
                                    bean().mUser1LastRecordingBean = recording.bean();
                                }
                            }
                        }).subscribe(subscriber);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as fetchUser1LastRecording, for user 2's last recording.
     */
    public Observable<Recording> fetchUser2LastRecording() {
        synchronized (mFetchDetailsSyncObject) {
            return Observable.create(new Observable.OnSubscribe<Recording>() {
                @Override
                public void call(@NotNull final Subscriber<? super Recording> subscriber) {
                    if (mUser2LastRecording != null) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(mUser2LastRecording);
                            subscriber.onCompleted();
                        }
                    } else if (user2LastRecordingId() == 0) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new NotFoundException("User 2 last recording does not exist"));
                        }
                    } else {
                        Recording.fetch(user2LastRecordingId(), true, false).doOnNext(new Action1<Recording>() {
                            @Override
                            public void call(Recording recording) {
                                synchronized (mFetchDetailsSyncObject) {
                                    mUser2LastRecording = recording;
                                    bean().mUser2LastRecordingBean = recording.bean();
                                }
                            }
                        }).subscribe(subscriber);
                    }
                }
            });
        }
    }

    /**
     * Chains two fetches: user 1, then that user's intro recording. An error from the user fetch
     * is passed to the subscriber through doOnError, so the error handler of the subscribe call
     * below has nothing more to do.
     */
    public Observable<Recording> fetchUser1IntroRecording() {
        synchronized (mFetchDetailsSyncObject) {
            return Observable.create(new Observable.OnSubscribe<Recording>() {
                @Override
                public void call(@NotNull final Subscriber<? super Recording> subscriber) {
                    fetchUser1().doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            subscriber.onError(throwable);
                        }
                    }).subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            // The intro recording's items, completion and errors go straight to
                            // the outer subscriber.
                            user.fetchIntroRecording(false).subscribe(subscriber);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Same chain as fetchUser1IntroRecording, for user 2.
     */
    public Observable<Recording> fetchUser2IntroRecording() {
        synchronized (mFetchDetailsSyncObject) {
            return Observable.create(new Observable.OnSubscribe<Recording>() {
                @Override
                public void call(@NotNull final Subscriber<? super Recording> subscriber) {
                    fetchUser2().doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            subscriber.onError(throwable);
                        }
                    }).subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            user.fetchIntroRecording(false).subscribe(subscriber);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Sets the bean and the cached object together, so that later fetchUser1 calls emit this user
     * without loading.
     */
    public void setUser1(User user) {
        bean().mUser1Bean = user.bean();
        mUser1 = user;
    }

    public void setUser2(User user) {
        bean().mUser2Bean = user.bean();
        mUser2 = user;
    }

    @Override
    public String name() {
        return bean().mName;
    }

    /**
     * A battle has no image of its own, so this returns null.
     */
    @Override
    public String imageUrl() {
        return null;
    }

    @Override
    public SearchResult.SearchResultType type() {
        // Battles have no search-result category, so this is INVALID.
        return SearchResult.SearchResultType.INVALID;
    }

    @Override
    public boolean hasVideo() {
        return true;
    }

    /**
     * Returns the battle's state
     * @return
     */
    public State state() {
        return bean().mState;
    }

    /**
     * 0 means no user is set. fetchDetails skips that side, and fetchUser1 signals
     * NotFoundException.
     */
    public long user1Id() {
        return bean().mUser1Id;
    }

    public long user2Id() {
        return bean().mUser2Id;
    }

    /**
     * Set only when the battle was parsed while IN_PROGRESS.
     */
    public long currentUserId() {
        return bean().mCurrentUserId;
    }

    /**
     * 0 means the user has no last recording yet.
     */
    public long user1LastRecordingId() {
        return bean().mUser1LastRecordingId;
    }

    public long user2LastRecordingId() {
        return bean().mUser2LastRecordingId;
    }

    /**
     * Round and deadline are filled only from IN_PROGRESS JSON.
     */
    public int round() {
        return bean().mRound;
    }

    public Date deadline() {
        return bean().mDeadline;
    }

    public Observable<String> rate(int value) { return null; }
    public String rating() {return null; }

    @NotNull
    private static Observable<Battle> fetchRemotely(final long id) {
        return Observable.create(new Observable.OnSubscribe<Battle>() {
            @Override
            public void call(final Subscriber<? super Battle> subscriber) {
                // The path is the API base, the battles type and the id. For id 42 it ends in
                // "/battles/42".
                String battleURL = DorviRaEngine.engine().dorviRaAPIURL()
                        + "/" + Battle.JSON_TYPE + "/" + id;

                RequestParams nameValuePairs = new RequestParams();

                // With no logged-in user, BadLoginException is swallowed and the params carry no
                // token.
                try {
                    nameValuePairs.add("user_token", UserManager.loggedInUser().token());
                } catch (BadLoginException e) {
                }

                // The parsing work is scheduled on the io scheduler, and the resulting battles go
                // to the subscriber.
                new JSONToBattles().call(new ServerResponse("", 200, "")).subscribeOn(Schedulers.io()).subscribe(subscriber);
            }
        });
    }
}
