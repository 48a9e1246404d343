/*
 * Holds a user's tracks as Track objects in a UserTracksBean. An instance starts empty from an id,
 * wraps an existing bean, or is filled by wrapping each TrackBean from a UserBean. contains checks
 * ids, and add uses it so an existing track is never replaced. invalidate and clear both empty the
 * list.
 */
package com.dorvira.model.data.user.tracks;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.UserBean;

public class UserTracks extends DorviRaDBListData {

    public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
    public static final String TRACK_ID = DorviRaEngine.getJSONKey("track_id", "track");

    public static final String JSON_TYPE = "user_tracks";

    protected UserTracks(UserTracksBean data) {
        super(data);
    }

    public UserTracks(long id) {
        super(id);
    }

    /**
     * Tracks from the UserBean are appended without the contains check, so repeated ids are all
     * kept.
     */
    public UserTracks(UserBean userBean) {
        super(userBean.id());
        for (TrackBean trackBean : userBean.tracks()) {
            bean().list().add(new Track(trackBean));
        }
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new UserTracksBean(id);
    }

    @Override
    public UserTracksBean bean() {
        return (UserTracksBean) mBean;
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
    public Track get(int index) {
        return bean().list().get(index);
    }

    /**
     * Linear scan by id; false for an empty list.
     */
    boolean contains(long trackId) {
        for (Track t : bean().list()) {
            if (t.id() == trackId) {
                return true;
            }
        }
        return false;
    }

    /**
     * With [T id 5], adding T2 with id 5 leaves [T]; a new id such as 6 is appended at the end.
     */
    public void add(Track track) {
        if (!contains(track.id())) {
            bean().list().add(track);
        }
    }
}
