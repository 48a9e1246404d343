/*
 * Holds a user's Rating entries in a UserRatingsBean that createBean builds from the parent id.
 * get reads by position and clear or invalidate empty the list. add first drops any rating with
 * the same id, so adding through add leaves at most one rating per id, and the latest one sits
 * last.
 */
package com.dorvira.model.data.user.rating;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.user.Rating;

public class UserRatings extends DorviRaDBListData {

    public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
    public static final String RATING_ID = DorviRaEngine.getJSONKey("rating_id", "rating");

    public static final String JSON_TYPE = "user_ratings";

    protected UserRatings(long id) {
        super(id);
    }

    public UserRatings(UserRatingsBean data) {
        super(data);
    }

    @Override
    protected DorviRaDataBean createBean(long parentId) {
        return new UserRatingsBean(parentId);
    }

    @Override
    public UserRatingsBean bean() {
        return (UserRatingsBean) mBean;
    }

    @Override
    public void invalidate() {
        clear();
    }

    @Override
    public Rating get(int index) {
        return bean().list().get(index);
    }

    @Override
    public void clear() {
        bean().list().clear();
    }

    /**
     * With [R1 id 10, R2 id 11], adding R1b with id 10 gives [R2, R1b].
     */
    public void add(Rating rating) {
        remove(rating);
        bean().list().add(rating);
    }

    void remove(Rating rating) {
        for (Rating r: bean().list()) {
            if (r.id() == rating.id()) {
                bean().list().remove(r);
                // The loop breaks after the first removal, so it stops iterating the changed list
                // and leaves any later same-id entries alone.
                break;
            }
        }
    }
}
