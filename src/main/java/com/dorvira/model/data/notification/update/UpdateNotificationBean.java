/*
 * Notification bean extended with the bean of the song an update notification loaded.
 */
package com.dorvira.model.data.notification.update;

import com.dorvira.model.data.notification.NotificationBean;
import com.dorvira.model.data.song.SongBean;

class UpdateNotificationBean extends NotificationBean {

    public SongBean songBean;


    UpdateNotificationBean(long id) {
        super(id);
    }
}
