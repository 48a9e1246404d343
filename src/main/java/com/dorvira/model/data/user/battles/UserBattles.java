/*
 * Holds a user's battle list under a parent id, keeping its data in a UserBattlesBean that
 * createBean builds from that id and bean() returns with its concrete type. USER_ID and BATTLE_ID
 * are JSON key names, each taken from DorviRaEngine.getJSONKey.
 */
package com.dorvira.model.data.user.battles;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;

public class UserBattles extends DorviRaDBListData {

    public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
    public static final String BATTLE_ID = DorviRaEngine.getJSONKey("battle_id", "battle");

    protected UserBattles(long id) {
        super(id);
    }

    @Override
    public void invalidate() {

    }

    @Override
    public <T extends DorviRaData> T get(int index) {
        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new UserBattlesBean(id);
    }

    @Override
    public UserBattlesBean bean() {
        // The cast works only while mBean is a UserBattlesBean, the type createBean returns; any
        // other bean type would throw ClassCastException here.
        return (UserBattlesBean) mBean;
    }
}
