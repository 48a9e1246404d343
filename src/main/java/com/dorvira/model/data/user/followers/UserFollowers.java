/*
 * Keeps the followers of one user as User objects in a UserFollowersBean, whose list is a
 * UserList. An instance starts empty from an id or takes an existing bean, or is filled from a
 * UserBean's followers. add replaces any entry with the same id, so adding through add leaves at
 * most one entry per id. invalidate and clear both empty the list.
 */
package com.dorvira.model.data.user.followers;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserBean;

public class UserFollowers extends DorviRaDBListData {

    public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
    public static final String USER_FOLLOWER_ID = DorviRaEngine.getJSONKey("user_follower_id", "userFollowerId");

    public static final String JSON_TYPE = "user_followers";

    protected UserFollowers(UserFollowersBean data) {
        super(data);
    }

    public UserFollowers(long id) {
        super(id);
    }

    /**
     * Each follower UserBean is wrapped in a new User and appended directly, without the duplicate
     * check that add performs.
     */
    public UserFollowers(UserBean userBean) {
        super(userBean.id());
        for (UserBean user : userBean.followers()) {
            bean().list().add(new User(user));
        }
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new UserFollowersBean(id);
    }

    @Override
    public UserFollowersBean bean() {
        return (UserFollowersBean) mBean;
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
     * Removing first makes the newer object win and move to the end: with [A id 1, B id 2], adding
     * B2 with id 2 gives [A, B2].
     */
    public void add(User userFollower) {
        remove(userFollower);
        bean().list().add(userFollower);
    }

    void remove(User userFollower) {
        for (User user : bean().list()) {
            if (user.id() == userFollower.id()) {
                bean().list().remove(user);
                // The loop stops at the first match, so it does not keep iterating the list it
                // just changed, and only one entry with that id is removed.
                break;
            }
        }
    }
}
