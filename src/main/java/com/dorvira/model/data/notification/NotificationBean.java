package com.dorvira.model.data.notification;

import com.dorvira.model.data.DorviRaDataBean;

/**
 * Package-private fields, written by DorviRaNotification when it reads a push bundle; subclasses
 * only read them.
 */
public class NotificationBean extends DorviRaDataBean {

    String mMessage;

    String mCollapseKey;

    long mObjectId;

    int mWakelockId;

    String mType;


    protected NotificationBean(long id) {
        super(id);
    }

    public long objectId() { return mObjectId; }

    public String message() { return mMessage; }

    public String collapseKey() { return mCollapseKey; }

    public int wakelockId() { return mWakelockId; }

    public String type() { return mType; }
}
