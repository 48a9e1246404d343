/*
 * Bean holding a user's followers: createList makes a UserList, and list() returns mList cast to
 * UserList, the type createList produces.
 */
package com.dorvira.model.data.user.followers;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.user.UserList;

public class UserFollowersBean extends DorviRaDBListDataBean {

    UserFollowersBean(long id) {
        super(id);
    }

    @Override
    protected DorviRaDataList createList() {
        return new UserList();
    }

    @Override
    public UserList list() {
        return (UserList) mList;
    }
}
