/*
 * Holds a user's recordings as Recording objects in a UserRecordingsBean backed by a
 * RecordingList. contains scans the list by id, and add uses it to skip recordings whose id is
 * already present. invalidate and clear both empty the list.
 */
package com.dorvira.model.data.user.recordings;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.recording.Recording;

public class UserRecordings extends DorviRaDBListData {

    public static final String USER_ID = DorviRaEngine.getJSONKey("user_id", "user");
    public static final String RECORDING_ID = DorviRaEngine.getJSONKey("recording_id", "recording");

    public static final String JSON_TYPE = "user_recordings";

    protected UserRecordings(UserRecordingsBean data) {
        super(data);
    }

    public UserRecordings(long id) {
        super(id);
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new UserRecordingsBean(id);
    }

    @Override
    public UserRecordingsBean bean() {
        return (UserRecordingsBean) mBean;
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
    public Recording get(int index) {
        return bean().list().get(index);
    }

    /**
     * Linear scan comparing ids, so an empty list returns false and the cost grows with list
     * length.
     */
    boolean contains(long recordingId) {
        for (Recording r : bean().list()) {
            if (r.id() == recordingId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the follower and rating lists, the entry already held is kept: with [R id 7], adding
     * R2 with id 7 leaves [R] and R2 is not stored.
     */
    public void add(Recording recording) {
        if (!contains(recording.id())) {
            bean().list().add(recording);
        }
    }
}
