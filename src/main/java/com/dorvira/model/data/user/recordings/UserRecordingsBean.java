/*
 * Bean for a user's recordings: createList makes a RecordingList, and list() casts mList to it.
 * Constructors take a parent id, another bean, or a UserBean whose id alone is used.
 */
package com.dorvira.model.data.user.recordings;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.recording.RecordingList;
import com.dorvira.model.data.user.UserBean;

public class UserRecordingsBean extends DorviRaDBListDataBean {

    UserRecordingsBean(long id) {
        super(id);
    }

    protected UserRecordingsBean(UserRecordingsBean data) {
        super(data);
    }

    protected UserRecordingsBean(UserBean userBean) {
        // Only the user's id is taken; no recordings are copied from userBean, so the list starts
        // as createList left it.
        super(userBean.id());
    }

    @Override
    protected DorviRaDataList createList() {
        return new RecordingList();
    }

    @Override
    public RecordingList list() {
        return (RecordingList) mList;
    }
}
