/*
 * Turns a push-message Bundle into a typed notification and posts it to the system tray. The
 * static parse picks a subclass from the bundle's type and id keys, fills the shared
 * NotificationBean from the bundle, and starts a details fetch. postNotification then has the
 * subclass load its linked object through fetchObject and turn that object into a launch Intent
 * with getIntent. It builds the notification with createBuilder plus either the subclass's
 * RemoteViews or a big-text style. mNotification holds the last built notification, which
 * doPostNotification sends under the collapse key and object id.
 */
package com.dorvira.model.data.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.database.DorviRaUniqueDBData;
import com.dorvira.model.data.notification.follow.FollowNotification;
import com.dorvira.model.data.notification.recording.RecordingNotification;
import com.dorvira.model.data.notification.update.UpdateNotification;
import com.dorvira.model.data.notification.upload.UploadNotification;
import com.dorvira.model.io.Analytics;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;

public abstract class DorviRaNotification extends DorviRaData {

    public static final String ID = "device_id";

    public static final String FROM = "from";

    public static final String BASIC = "basic";

    public static final String MESSAGE = "message";

    public static final String COLLAPSE_KEY = "collapse_key";

    public static final String OBJECT_ID = "object_id";

    public static final String OBJECT_TYPE = "object_type";

    public static final String WAKELOCK_ID = "android.support.content.wakelockid";

    public static final String UNKNOWN = "unknown";

    public static final String UPLOAD = "uploading";

    public static final String FOLLOW = "follow";

    public static final String RECORDING = "recording";

    public static final String UPDATES_AVAILABLE = "updates_available";

    public static final String RECORDING_PROCESSED = DorviRaEngine.getJSONKey("processing_complete", RECORDING);

    /**
     * Last notification built; doPostNotification posts whatever is stored here, so it must be
     * assigned first.
     */
    protected Notification mNotification;

    protected NotificationManager mNotificationManager;

    protected DorviRaNotification(long id) {
        super(id);
        mNotificationManager = (NotificationManager) DorviRaEngine.engine().context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public NotificationBean bean() {
        return (NotificationBean) mBean;
    }

    protected long objectId() { return bean().mObjectId; }

    protected String message() { return bean().mMessage; }

    String collapseKey() { return bean().mCollapseKey; }

    public int wakelockId() { return bean().mWakelockId; }

    public String type() { return bean().mType; }

    protected void setMessage(String message) {
        bean().mMessage = message;
    }

    /**
     * An IOException still posts a notification, opening the main activity because no object was
     * loaded; any other error posts nothing and only reaches the engine's error catcher.
     */
    public void postNotification() {
        fetchObject().doOnNext(new Action1<DorviRaUniqueDBData>() {
            @Override
            public void call(DorviRaUniqueDBData data) {
                buildAndPostNotification(getIntent(data));
            }
        }).doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable instanceof IOException) {
                    buildAndPostNotification(DorviRaEngine.engine().getIntentForMainActivity());
                }
            }
        }).subscribe(DorviRaEngine.errorCatcher());
    }

    protected NotificationCompat.Builder createBuilder(PendingIntent contentIntent) {
        long when = System.currentTimeMillis(); // notification time
        return new NotificationCompat.Builder(DorviRaEngine.engine().context())
                .setSmallIcon(DorviRaEngine.engine().appIcon())
                .setContentTitle(DorviRaEngine.engine().appName())
                .setContentText(message())
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    protected void doPostNotification() {
        // Android keys tray entries by tag plus id, so a later notification with the same collapse
        // key and object id replaces this one; the long object id is narrowed to int, keeping its
        // low 32 bits.
        mNotificationManager.notify(collapseKey(), (int) objectId(), mNotification);
    }

    private void buildAndPostNotification(Intent intent) {
        // With request code 0 and flags 0, an Intent equal to an earlier one, extras aside, gets
        // the existing PendingIntent back.
        PendingIntent contentIntent = PendingIntent.getActivity(DorviRaEngine.engine().context(), 0, intent, 0);
        NotificationCompat.Builder builder = createBuilder(contentIntent);

        // A subclass layout replaces the standard content; otherwise the message is shown
        // expandable through BigTextStyle.
        RemoteViews contentView = getContentView();
        if (contentView != null) {
            builder.setContent(contentView);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message()));
        }

        mNotification = builder.build();

        doPostNotification();
    }

    @NotNull
    public static Observable<DorviRaNotification> parse(@NotNull Bundle bundle) {
        DorviRaNotification notification = null;
        // Stays -1 on the mp_message path, so that analytics event always reports Object Id -1.
        long id = -1;

        String type = bundle.getString(OBJECT_TYPE);

        // A bundle carrying mp_message becomes an update notice with id 0 whatever its
        // object_type.
        if (bundle.containsKey("mp_message")) {
            String message = bundle.getString("mp_message");
            notification = new UpdateNotification(0, message);

            Analytics.sendScreenActionEvent(
                    "Received Push Notification",
                    "Type", type,
                    "Object Id", id
            );
        } else {
            String idString = bundle.getString(ID);

            // The literal text "null" counts as no id; other non-numeric text makes parseLong
            // throw out of parse.
            if (idString != null && !idString.equals("null")) {
                id = Long.parseLong(idString);

                // A type matching none of these branches leaves notification null, which becomes
                // an error Observable below.
                if (type.equals(FOLLOW)) {

                    notification = new FollowNotification(id);

                } else if (type.equals(RECORDING) || type.equals(RECORDING_PROCESSED)) {

                    notification = new RecordingNotification(id);

                } else if (type.equals(UPLOAD)) {

                    notification = new UploadNotification(id);

                } else if (type.equals(UPDATES_AVAILABLE)) {

                    notification = new UpdateNotification(id, bundle.getString(MESSAGE));
                }
            }
        }

        Observable observable;
        if (notification == null) {
            observable = Observable.error(new IllegalArgumentException("Unknown notification type"));
        } else {
            // Runs before anything is returned, so a wrong sender throws IllegalArgumentException
            // straight out of parse instead of arriving as an Observable error; the details fetch
            // is started but not awaited.
            notification.extractAllElementsFromBundle(bundle);
            notification.fetchDetails().subscribe(DorviRaEngine.errorCatcher());
            observable = Observable.just(notification);
        }

        return observable;
    }

    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject json) throws JSONException {}

    protected void extractAllElementsFromBundle(Bundle bundle) throws IllegalArgumentException {
        if (!bundle.getString(FROM).equals(DorviRaEngine.engine().gCMSenderId())) {
            throw new IllegalArgumentException("Notification sender is incorrect");
        }

        bean().mType = bundle.getString(OBJECT_TYPE);

        // A missing or non-numeric object_id becomes 0, which all three subclasses treat as having
        // no linked object.
        try {
            bean().mObjectId = Long.parseLong(bundle.getString(OBJECT_ID));
        } catch (NumberFormatException e) {
            bean().mObjectId = 0;
        }

        bean().mMessage = bundle.getString(MESSAGE);
        bean().mCollapseKey = bundle.getString(COLLAPSE_KEY);
    }

    /**
     * Each object it emits is passed to getIntent by postNotification.
     */
    protected abstract Observable<? extends DorviRaUniqueDBData> fetchObject();

    protected abstract Intent getIntent(DorviRaUniqueDBData object);

    /**
     * Returning null selects the big-text style in buildAndPostNotification.
     */
    protected abstract RemoteViews getContentView();
}
