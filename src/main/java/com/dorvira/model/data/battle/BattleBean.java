/*
 * Plain state holder for one battle, filled by Battle's JSON extraction and fetch methods, which
 * write these package-private fields directly. The public getters expose the values. Id fields use
 * 0 for unset, and the User and Recording beans stay null until Battle resolves them. Winner,
 * round and deadline hold meaningful values only for the states in which Battle's parser writes
 * them.
 */
package com.dorvira.model.data.battle;

import com.dorvira.model.data.database.DorviRaAudioDBDataBean;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.user.UserBean;

import java.util.Date;

public class BattleBean extends DorviRaAudioDBDataBean {
    String mName = null;
    /**
     * Null until parsed, or when the server sends a state key that State.find does not know.
     */
    Battle.State mState;

    /**
     * 0 means the side has no user. Battle skips fetching such a side.
     */
    long mUser1Id = 0;
    long mUser2Id = 0;

    /**
     * Null until Battle loads the user or is given it through setUser1 or setUser2.
     */
    UserBean mUser1Bean;
    UserBean mUser2Bean;

    long mCurrentUserId = 0;

    long mUser1LastRecordingId = 0;
    long mUser2LastRecordingId = 0;

    RecordingBean mUser1LastRecordingBean;
    RecordingBean mUser2LastRecordingBean;

    public Date mDeadline;
    int mRound;

    /**
     * Written only for COMPLETED battles. Otherwise it stays 0.
     */
    long mWinner;

    protected BattleBean(long id) {
        super(id);
    }

    protected BattleBean(DorviRaAudioDBDataBean battleInfo) {
        super(battleInfo);
    }

    public Battle.State state() {
        return mState;
    }

    public long user1Id() {
        return mUser1Id;
    }

    public long user2Id() {
        return mUser2Id;
    }

    public long currentUserId() {
        return mCurrentUserId;
    }

    public long user1LastRecordingId() {
        return mUser1LastRecordingId;
    }

    public long user2LastRecordingId() {
        return mUser2LastRecordingId;
    }

    public UserBean user1() {
        return mUser1Bean;
    }

    public UserBean user2() {
        return mUser2Bean;
    }

    public RecordingBean user1LastRecording() {
        return mUser1LastRecordingBean;
    }

    public RecordingBean user2LastRecording() {
        return mUser2LastRecordingBean;
    }

    public int round() {
        return mRound;
    }

    public String name() {
        return mName;
    }

    public long winner() {
        return mWinner;
    }

    public Date deadline() {
        return mDeadline;
    }
}
