/*
 * Keeps the users one user follows as User objects in a UserFollowingBean backed by a UserList. An
 * instance starts empty from a parent id, wraps an existing bean, or is filled from a UserBean's
 * following list. add removes any entry with the same id before appending, so adding through add
 * leaves at most one entry per id. invalidate just clears the list.
 */
package com.dorvira.model.data.user.following;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserBean;

public class UserFollowing extends DorviRaDBListData {

    public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
    public static final String USER_FOLLOWING_ID = DorviRaEngine.getJSONKey("user_following_id", "userFollowing");

    public static final String JSON_TYPE = "user_following";

    public UserFollowing(long id) {
        super(id);
    }

    public UserFollowing(UserFollowingBean data) {
        super(data);
    }

    /**
     * Entries are wrapped as new User objects and appended directly, so duplicate ids in
     * userBean.following() are kept.
     */
    public UserFollowing(UserBean userBean) {
        super(userBean.id());
        for (UserBean user : userBean.following()) {
            bean().list().add(new User(user));
        }
    }

    @Override
    protected DorviRaDataBean createBean(long parentId) {
        return new UserFollowingBean(parentId);
    }

    @Override
    public UserFollowingBean bean() {
        return (UserFollowingBean) mBean;
    }

    @Override
    public void invalidate() {
        clear();
    }

    @Override
    public void clear() {
        bean().list().clear();
    }

    @Override
    public User get(int index) {
        return bean().list().get(index);
    }

    /**
     * With [A id 3, B id 4], adding A2 with id 3 removes A and appends, giving [B, A2].
     */
    public void add(User following) {
        remove(following);
        bean().list().add(following);
    }

    public void remove(User following) {
        for (User user : bean().list()) {
            if (user.id() == following.id()) {
                bean().list().remove(user);
                // The loop breaks right after the removal, so iteration never continues over the
                // changed list and only the first match goes.
                break;
            }
        }
    }
}
