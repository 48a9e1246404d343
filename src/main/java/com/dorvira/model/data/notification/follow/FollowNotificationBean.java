/*
 * Notification bean that also carries the bean of the user a follow notification loaded.
 */
package com.dorvira.model.data.notification.follow;

import com.dorvira.model.data.notification.NotificationBean;
import com.dorvira.model.data.user.UserBean;

class FollowNotificationBean extends NotificationBean {

    public UserBean mUserBean;


    public FollowNotificationBean(long id) {
        super(id);
    }
}
