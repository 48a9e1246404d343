/*
 * Notification for update notices, used for both mp_message pushes and the updates_available type.
 * It shows a custom layout with the message, an empty progress bar and the app icon, and tapping
 * it opens the default notification activity. With no object id, fetchSong posts a plain big-text
 * notice using updateMessage at once and then fails. Otherwise it loads and caches the Song,
 * copying its bean under the shared lock.
 */
package com.dorvira.model.data.notification.update;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaUniqueDBData;
import com.dorvira.model.data.notification.NotificationLayout;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.song.Song;

import rx.Observable;
import rx.functions.Action1;

public class UpdateNotification extends DorviRaNotification {

    /**
     * Text given to the constructor; it replaces the bean message only in the object-id-0 path of
     * fetchSong.
     */
    private String updateMessage;

    private Song mSong;

    public UpdateNotification(long id, String message) {
        super(id);
        updateMessage = message;
    }

    @Override
    public UpdateNotificationBean bean() {
        return (UpdateNotificationBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new UpdateNotificationBean(id);
    }

    @Override
    protected Observable<? extends DorviRaUniqueDBData> fetchObject() {
        return fetchSong();
    }

    @Override
    protected Intent getIntent(DorviRaUniqueDBData song) {
        Intent intent = DorviRaEngine.engine().getIntentForDefaultNotificationActivity();
        intent.putExtra("com.dorvira.android.PARAM_FROM_NOTIFICATION", true);
        return intent;
    }

    @Override
    protected RemoteViews getContentView() {
        NotificationLayout layout = DorviRaEngine.engine().notificationLayout();
        RemoteViews contentView = new RemoteViews(DorviRaEngine.engine().context().getPackageName(), layout.layoutId());
        // Text comes from the bean's message, filled from the bundle's message key, not from
        // updateMessage.
        contentView.setTextViewText(layout.statusText(), bean().message());
        // Maximum 100, progress 0, determinate, so the bar starts empty.
        contentView.setProgressBar(layout.statusProgress(), 100, 0, false);
        contentView.setImageViewResource(layout.statusIcon(), DorviRaEngine.engine().appIcon());
        return contentView;
    }

    public Observable<Song> fetchSong() {
        Observable observable;

        if (objectId() == 0) {
            // With object id 0 there is no song to load, so the notice is built and posted here,
            // opening the updates-available screen instead of going through getIntent and
            // getContentView.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    DorviRaEngine.engine().context(),
                    0,
                    DorviRaEngine.engine().getIntentForUpdatesAvailableNotificationActivity(),
                    0);
            setMessage(updateMessage);
            NotificationCompat.Builder builder = createBuilder(contentIntent);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message()));
            mNotification = builder.build();

            // Dismiss the notification once it is clicked
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            doPostNotification();

            // Still an error, but not an IOException, so postNotification does not post a second
            // notification.
            observable = Observable.error(new Exception("Notification object is null"));
        } else {
            synchronized (mFetchDetailsSyncObject) {
                if (mSong != null) {
                    observable = Observable.just(mSong);
                } else {
                    // The second argument is true only while the engine's API version is below 3.
                    observable = Song.fetch(objectId(), DorviRaEngine.engine().dorviRaAPIVersion() < 3).doOnNext(new Action1<Song>() {
                        @Override
                        public void call(Song song) {
                            synchronized (mFetchDetailsSyncObject) {
                                setSong(song);
                            }
                        }
                    });
                }
            }
        }

        return observable;
    }

    private void setSong(Song song) {
        mSong = song;
        bean().songBean = song.bean();
    }
}
