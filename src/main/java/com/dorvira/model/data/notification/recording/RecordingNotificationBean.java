/*
 * Notification bean extended with the bean of the recording a recording notification has loaded.
 */
package com.dorvira.model.data.notification.recording;

import com.dorvira.model.data.notification.NotificationBean;
import com.dorvira.model.data.recording.RecordingBean;

public class RecordingNotificationBean extends NotificationBean {

    public RecordingBean mRecordingBean;


    public RecordingNotificationBean(long id) {
        super(id);
    }
}
