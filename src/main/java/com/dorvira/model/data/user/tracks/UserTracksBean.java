/*
 * Bean for a user's tracks: createList supplies a DorviRaDataList of Track, and list() returns
 * mList. It can be built from an id, from another bean, or from a UserBean whose tracks it copies.
 */
package com.dorvira.model.data.user.tracks;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.UserBean;

public class UserTracksBean extends DorviRaDBListDataBean  {

    UserTracksBean(long id) {
        super(id);
    }

    protected UserTracksBean(UserTracksBean data) {
        super(data);
    }

    /**
     * Each TrackBean is wrapped in a new Track and appended through list() inside the constructor,
     * with no duplicate check, so repeated ids in userBean.tracks() remain repeated.
     */
    protected UserTracksBean(UserBean userBean) {
        super(userBean.id());
        for (TrackBean track : userBean.tracks()) {
            list().add(new Track(track));
        }
    }

    @Override
    protected DorviRaDataList createList() {
        return new DorviRaDataList<Track>();
    }

    @Override
    public DorviRaDataList<Track> list() {
        return mList;
    }

}
