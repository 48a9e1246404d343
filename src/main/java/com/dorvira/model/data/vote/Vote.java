/*
 * Models a vote on a battle and exchanges it with the votes API through RxJava observables.
 * createNew and submit look up the logged-in user when they are called. On subscription they POST
 * to the votes endpoint on the io scheduler and hand the response to JSONToVotes. JSONToVotes
 * parses the response's battles, users and votes, then links each vote to its battle and that
 * battle to its two users. submit needs winners for rounds 1 to 3 set through setWinner first, and
 * fetchBattle reuses a linked battle before fetching one by its stored id.
 */
package com.dorvira.model.data.vote;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.battle.Battle;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserList;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Vote extends DorviRaData {

    /**
     * Serves both as the API path segment after the base URL and as the key of the votes array in
     * a server response.
     */
    public static final String JSON_TYPE = "votes";
    /**
     * JSON key holding the id of the battle this vote belongs to.
     */
    public static final String BATTLE_ID = "battle";

    /**
     * Battle linked by JSONToVotes or fetchBattle; fetchBattle treats null as not loaded yet.
     */
    private Battle mBattle;

    /**
     * Winner user ids by round, with round n stored at index n - 1; earlier rounds that were never
     * set hold 0.
     */
    private final List<Integer> mWinners = new ArrayList<>();

    /**
     * Used only by parse, which builds a vote from the id in its JSON before filling in the rest.
     */
    private Vote(long id) {
        super(id);
    }

    public Vote(DorviRaDataBean info) {
        super(info);
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        // Supplies a VoteBean so the cast in bean() holds for votes built from an id.
        return new VoteBean(id);
    }

    @Override
    public VoteBean bean() {
        // The cast holds only while mBean is a VoteBean, as createBean supplies.
        return (VoteBean) mBean;
    }

    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject data) throws JSONException {
        // A missing or non-numeric battle field throws JSONException.
        bean().mBattleId = data.getLong(BATTLE_ID);
    }

    // voting (creating)

    public static Observable<Vote> createNew() {
        // The user is resolved when createNew is called, not at subscription; with no logged-in
        // user the returned observable carries only the not-logged-in error.
        final User user;
        try {
            user = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
            return userNotLoggedInError();
        }
        return Observable.create(new Observable.OnSubscribe<Vote>() {
            @Override
            public void call(Subscriber<? super Vote> subscriber) {
                // The template is formatted in a separate step so only the "%s" after the base URL
                // is filled, giving base + "/votes".
                String url = DorviRaEngine.engine().dorviRaAPIURL() + "/%s";
                url = String.format(url, JSON_TYPE);
                // Only the user token is sent; the server's reply supplies the new vote, its
                // battle and its users.
                RequestParams params = new RequestParams("user_token", user.token());
                DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, params)
                        .flatMap(new JSONToVotes())
                        .subscribeOn(Schedulers.io())
                        .subscribe(subscriber);
            }
        });
    }

    @NotNull
    private static Observable<Vote> parse(@NotNull final JSONObject data) {
        return Observable.create(new Observable.OnSubscribe<Vote>() {
            @Override
            public void call(Subscriber<? super Vote> subscriber) {
                try {
                    // The id is read first because the private constructor needs it; a missing id
                    // ends the stream with onError and no vote.
                    long id = data.getLong("id");
                    Vote vote = new Vote(id);
                    vote.extractAllElementsFromJSON(data);
                    // Emits exactly one vote and then completes, synchronously within the
                    // subscription.
                    subscriber.onNext(vote);
                    subscriber.onCompleted();
                } catch (JSONException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    @NotNull
    public Observable<Vote> submit() {
        // As in createNew, login is checked at call time, so a later login does not help an
        // observable that was already returned.
        final User user;
        try {
            user = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
            return userNotLoggedInError();
        }
        return Observable.create(new Observable.OnSubscribe<Vote>() {
            @Override
            public void call(Subscriber<? super Vote> subscriber) {
                String url = DorviRaEngine.engine().dorviRaAPIURL() + "/%s/%d";
                // For a vote with id 17 this gives base + "/votes/17".
                url = String.format(url, JSON_TYPE, id());
                // Reads rounds 1 to 3 from mWinners, so setWinner must have covered round 3 or
                // get(2) throws at subscription; Locale.US keeps the ids in ASCII digits.
                RequestParams params = new RequestParams("user_token", user.token(),
                        "vote[round_1]", String.format(Locale.US, "%d", mWinners.get(0)),
                        "vote[round_2]", String.format(Locale.US, "%d", mWinners.get(1)),
                        "vote[round_3]", String.format(Locale.US, "%d", mWinners.get(2)));
                DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, params)
                        .flatMap(new JSONToVotes())
                        .subscribeOn(Schedulers.io())
                        .subscribe(subscriber);
            }
        });
    }

    /**
     * The winner of a round (1 to 3) goes as the winner's user id.
     */
    public void setWinner(int round, User winner) {
        // Pads missing earlier rounds with 0 so index round - 1 exists: on an empty list
        // setWinner(3, u) yields [0, 0, id of u], and a later setWinner(1, v) replaces the first
        // 0. The round must be at least 1.
        while (mWinners.size() < round) {
            mWinners.add(0);
        }
        mWinners.set(round - 1, (int) winner.id());
    }

    /**
     * Keeps the battle object and puts its bean into this vote's bean, so both refer to the same
     * battle.
     */
    private void setBattle(Battle b) {
        mBattle = b;
        bean().mBattleBean = b.bean();
    }

    public Observable<Battle> fetchBattle() {
        return Observable.create(new Observable.OnSubscribe<Battle>() {
            @Override
            public void call(@NotNull Subscriber<? super Battle> subscriber) {
                // A battle that is already linked is emitted straight away with no request.
                if (mBattle != null) {
                    subscriber.onNext(mBattle);
                    subscriber.onCompleted();
                } else {
                    // Fetches by the battle id read from JSON; the second argument is true only
                    // when the engine's API version is below 3.
                    Battle.fetch(bean().mBattleId, DorviRaEngine.engine().dorviRaAPIVersion() < 3)
                            .doOnNext(new Action1<Battle>() {
                                @Override
                                public void call(Battle battle) {
                                    // Caches the fetched battle so later fetchBattle calls take
                                    // the branch above.
                                    setBattle(battle);
                                }
                            })
                            .subscribe(subscriber);
                }
            }
        });
    }

    /**
     * Package-private accessor that JSONToVotes compares with battle ids when linking.
     */
    long battleId() { return bean().battleId(); }

    /**
     * Turns one server response into a stream of votes with their battle and users attached; a
     * response lacking the battles, users or votes array ends the stream with onError.
     */
    private static class JSONToVotes implements Func1<ServerResponse, Observable<Vote>> {
        @Override
        public Observable<Vote> call(final ServerResponse response) {
            return Observable.create(new Observable.OnSubscribe<Vote>() {
                @Override
                public void call(@NotNull Subscriber<? super Vote> subscriber) {
                    // Fresh lists for each subscription, filled by the battle and user parsing
                    // below and read while linking votes.
                    final UserList userList = new UserList();
                    final DorviRaDataList<Battle> battleList = new DorviRaDataList<>();
                    try {
                        JSONArray battlesArray = response.jsonObject().getJSONArray("battles");
                        List<Observable<Battle>> battleObservables = new ArrayList<>(battlesArray.length());
                        for (int i = 0; i < battlesArray.length(); i++) {
                            // Each battle gets the response's revalidation flag and an expiry
                            // derived from its max age.
                            battleObservables.add(Battle.parse(battlesArray.getJSONObject(i),
                                    response.mustRevalidate(),
                                    formatExpiryTime(response.maxAge())));
                        }
                        // Battle parse failures go to the engine's error catcher rather than to
                        // the vote subscriber, so a battle that fails to parse is simply missing
                        // from battleList.
                        Observable.merge(battleObservables)
                                .doOnNext(new Action1<Battle>() {
                                    @Override
                                    public void call(Battle battle) {
                                        battleList.add(battle);
                                    }
                                })
                                .subscribe(DorviRaEngine.errorCatcher());
                        JSONArray usersArray = response.jsonObject().getJSONArray("users");
                        List<Observable<User>> userObservables = new ArrayList<>(usersArray.length());
                        for (int i = 0; i < usersArray.length(); i++) {
                            userObservables.add(User.parse(usersArray.getJSONObject(i),
                                    response.mustRevalidate(),
                                    formatExpiryTime(response.maxAge())));
                        }
                        // Users are handled like battles: errors go to the error catcher, and
                        // parsed users are collected in userList.
                        Observable.merge(userObservables)
                                .doOnNext(new Action1<User>() {
                                    @Override
                                    public void call(User user) {
                                        userList.add(user);
                                    }
                                })
                                .subscribe(DorviRaEngine.errorCatcher());
                        JSONArray votesArray = response.jsonObject().getJSONArray(JSON_TYPE);
                        List<Observable<Vote>> voteObservables = new ArrayList<>(votesArray.length());
                        for (int i = 0; i < votesArray.length(); i++) {
                            voteObservables.add(Vote.parse(votesArray.getJSONObject(i)));
                        }
                        // Only the vote stream is subscribed to the caller, so its completion and
                        // errors are what the caller sees.
                        Observable.merge(voteObservables)
                                .doOnNext(new Action1<Vote>() {
                                    @Override
                                    public void call(Vote vote) {
                                        // add battle and users to appropriate places in each vote
                                        // TODO: might be prettier with a couple of HashMaps
                                        for (Battle b : battleList) {
                                            // Links by comparing ids, so only battles and users
                                            // already in the lists when a vote is emitted get
                                            // attached. For example, a vote with battle 5 gets
                                            // battle 5, and the users whose ids equal that
                                            // battle's user1Id and user2Id are set as its two
                                            // users. A vote with no matching battle keeps mBattle
                                            // null, and fetchBattle fetches it later.
                                            if (vote.battleId() == b.id()) {
                                                vote.setBattle(b);
                                                for (User u : userList) {
                                                    if (b.user1Id() == u.id()) {
                                                        b.setUser1(u);
                                                    }
                                                    if (b.user2Id() == u.id()) {
                                                        b.setUser2(u);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                })
                                .subscribe(subscriber);
                    } catch (JSONException e) {
                        // A missing array here skips all later steps; for example, without "users"
                        // the battles are parsed but no vote is emitted.
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
            });
        }
    }
}
