/*
 * Holds the data of an UploadNotification and adds nothing to NotificationBean.
 */
package com.dorvira.model.data.notification.upload;

import com.dorvira.model.data.notification.NotificationBean;

class UploadNotificationBean extends NotificationBean {
	UploadNotificationBean(long id) {
		super(id);
	}
}
