/*
 * Bean for a user's battle list: createList supplies an empty DorviRaDataList of Rating entries,
 * and list() returns the inherited mList with that element type.
 */
package com.dorvira.model.data.user.battles;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.user.Rating;

public class UserBattlesBean extends DorviRaDBListDataBean {


    public UserBattlesBean(long id) {
        super(id);
    }

    @Override
    protected DorviRaDataList<Rating> createList() {
        return new DorviRaDataList<Rating>();
    }

    @Override
    protected DorviRaDataList<Rating> list() {
        return mList;
    }
}
