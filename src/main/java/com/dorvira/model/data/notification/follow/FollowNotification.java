/*
 * Notification for a follow event: it loads the User named by the object id and opens the follow
 * screen for that user. fetchUser caches the loaded user in mUser and copies its bean into the
 * notification bean. message() builds its text from that user's name, so the text depends on the
 * fetch having emitted first. No custom layout is given, so the base class shows the text in
 * big-text style.
 */
package com.dorvira.model.data.notification.follow;

import android.content.Intent;
import android.widget.RemoteViews;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaUniqueDBData;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.user.User;

import rx.Observable;
import rx.functions.Action1;

public class FollowNotification extends DorviRaNotification {

    private User mUser;

    public FollowNotification(long id) {
        super(id);
    }

    @Override
    public FollowNotificationBean bean() {
        return (FollowNotificationBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new FollowNotificationBean(id);
    }

    @Override
    protected Observable<User> fetchObject() {
        return fetchUser();
    }

    @Override
    protected Intent getIntent(DorviRaUniqueDBData user) {
        return DorviRaEngine.engine().getIntentForFollowNotificationActivity((User)user);
    }

    @Override
    protected RemoteViews getContentView() {
        return null;
    }

    public Observable<User> fetchUser() {
        Observable observable;

        if (objectId() == 0) {
            observable = Observable.error(new Exception("Notification object is null"));
        } else {
            synchronized (mFetchDetailsSyncObject) {
                if (mUser != null) {
                    observable = Observable.just(mUser);
                } else {
                    // The cache is filled inside doOnNext, which runs before postNotification's
                    // own callback builds the text from mUser.
                    observable = User.fetch(objectId(), true).doOnNext(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            setUser(user);
                        }
                    });
                }
            }
        }

        return observable;
    }

    @Override
    protected String message() {
        return DorviRaEngine.engine().context().getString(R.string.following_notification_text, mUser.name());
    }

    private void setUser(User user) {
        mUser = user;
        bean().mUserBean = user.bean();
    }
}
