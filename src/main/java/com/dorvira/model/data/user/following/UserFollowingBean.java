/*
 * Bean for the following list: createList makes a UserList, and the public list() casts mList back
 * to that type. It can be built from a parent id or from another UserFollowingBean passed to the
 * parent constructor.
 */
package com.dorvira.model.data.user.following;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.user.UserList;

public class UserFollowingBean extends DorviRaDBListDataBean {

    protected UserFollowingBean(UserFollowingBean data) {
        super(data);
    }

    public UserFollowingBean(long parentId) {
        super(parentId);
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
