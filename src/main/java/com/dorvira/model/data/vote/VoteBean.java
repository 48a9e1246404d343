/*
 * Holds a vote's battle id, set from JSON by Vote, and its linked battle's bean.
 */
package com.dorvira.model.data.vote;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.battle.BattleBean;

public class VoteBean extends DorviRaDataBean {

    public BattleBean mBattleBean;

    long mBattleId;

    public VoteBean(long id) {
        super(id);
    }

    public long battleId() { return mBattleId; }
}
