/*
 * Notification for a recording event, opening the recording screen for the Recording named by the
 * object id. Constructing one sends a local ACTION_UPLOAD_PROCESSED broadcast at once, before any
 * fetch, so every parsed recording push notifies in-app listeners. fetchRecording caches the
 * loaded Recording and mirrors its bean into the notification bean. With no custom layout, the
 * base class shows the message in big-text style.
 */
package com.dorvira.model.data.notification.recording;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaUniqueDBData;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.recording.Recording;

import rx.Observable;
import rx.functions.Action1;

public class RecordingNotification extends DorviRaNotification {

    private Recording mRecording;

    public RecordingNotification(long id) {
        super(id);

        // Sent from the constructor, so the broadcast goes out even if the fetch or posting later
        // fails.
        Intent intent = new Intent("com.dorvira.android.ACTION_UPLOAD_PROCESSED");
        LocalBroadcastManager.getInstance(DorviRaEngine.engine().context()).sendBroadcast(intent);
    }

    @Override
    public RecordingNotificationBean bean() {
        return (RecordingNotificationBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new RecordingNotificationBean(id);
    }

    @Override
    protected Observable<? extends DorviRaUniqueDBData> fetchObject() {
        return fetchRecording();
    }

    @Override
    protected Intent getIntent(DorviRaUniqueDBData object) {
        return DorviRaEngine.engine().getIntentForRecordingNotificationActivity((Recording) object);
    }

    @Override
    protected RemoteViews getContentView() {
        return null;
    }

    public Observable<Recording> fetchRecording() {
        Observable observable;

        // Object id 0 yields an error that is not an IOException, so postNotification posts
        // nothing.
        if (objectId() == 0) {
            observable = Observable.error(new Exception("Notification object is null"));
        } else {
            synchronized (mFetchDetailsSyncObject) {
                // A cached recording is reused, so later calls skip the fetch.
                if (mRecording != null) {
                    observable = Observable.just(mRecording);
                } else {
                    observable = Recording.fetch(objectId(), true, true).doOnNext(new Action1<Recording>() {
                        @Override
                        public void call(Recording recording) {
                            setRecording(recording);
                        }
                    });
                }
            }
        }

        return observable;
    }

    private void setRecording(Recording recording) {
        mRecording = recording;
        bean().mRecordingBean = recording.bean();
    }
}
