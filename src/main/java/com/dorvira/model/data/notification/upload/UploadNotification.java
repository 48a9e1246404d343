/*
 * Builds and reposts the system notification that follows one upload, using the engine's custom
 * layout while the upload runs and a plain big-text notification once it ends. getContentView
 * supplies the starting view, with the message text and an empty progress bar. updateNotification
 * then rewrites that view in place on the existing mNotification. completeNotification and
 * updateNotificationError each cancel the notification posted under the object id and replace it
 * with a new auto-cancelling one. Every path ends in doPostNotification, so the manager always
 * shows the latest state.
 */
package com.dorvira.model.data.notification.upload;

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
import com.dorvira.model.data.track.Track;

import rx.Observable;

public class UploadNotification extends DorviRaNotification {
	public UploadNotification(long id) {
		super(id);
	}

	@Override
	public UploadNotificationBean bean() {
		return (UploadNotificationBean) mBean;
	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new UploadNotificationBean(id);
	}

	@Override
	protected Observable<Track> fetchObject() {
		// The second argument is passed as false to Track.fetch for the object this notification
		// tracks.
		return Track.fetch(objectId(), false);
	}

	@Override
	protected Intent getIntent(DorviRaUniqueDBData obj) {
		return DorviRaEngine.engine().getIntentForDefaultNotificationActivity();
	}

	/**
	 * The bar uses a fixed maximum of 100 and starts at 0, so the values that updateNotification
	 * passes later are read as percentages on the same scale.
	 */
	@Override
	protected RemoteViews getContentView() {
		NotificationLayout layout = DorviRaEngine.engine().notificationLayout();
		RemoteViews rv = new RemoteViews(DorviRaEngine.engine().context().getPackageName(), layout.layoutId());
		rv.setTextViewText(layout.statusText(), bean().message());
		rv.setProgressBar(layout.statusProgress(), 100, 0, false);
		rv.setImageViewResource(layout.statusIcon(), DorviRaEngine.engine().appIcon());
		return rv;
	}

	/**
	 * Only the text and bar of the view already held by mNotification change, and no new
	 * notification is built. If mNotification is still null, the call does nothing. For 42 the
	 * title becomes the engine's uploading text followed by " 42%", and the bar is set to 42 of
	 * 100.
	 */
	public void updateNotification(int percentComplete) {
		NotificationLayout layout = DorviRaEngine.engine().notificationLayout();
		String title = DorviRaEngine.engine().uploadingText() + " " + percentComplete + "%";
		if (mNotification != null) {
			mNotification.contentView.setTextViewText(layout.statusText(), title);
			mNotification.contentView.setProgressBar(layout.statusProgress(), 100, percentComplete, false);
			doPostNotification();
		}
	}

	/**
	 * The old notification is cancelled before the new one is posted, so the progress layout does
	 * not stay on screen beside it. The long object id is narrowed to int for the manager, so the
	 * same cast must be used wherever this notification is posted or cancelled. FLAG_AUTO_CANCEL
	 * is added after build so that the notification goes away when tapped. A tap opens the
	 * upload-recording activity.
	 */
	public void completeNotification() {
		mNotificationManager.cancel((int) objectId());
		PendingIntent contentIntent = PendingIntent.getActivity(DorviRaEngine.engine().context(), 0, DorviRaEngine.engine().getIntentForUploadRecordingNotificationActivity(), 0);
		setMessage(DorviRaEngine.engine().uploadedRecordingText());
		NotificationCompat.Builder builder = createBuilder(contentIntent);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message()));
		mNotification = builder.build();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		doPostNotification();
	}

	/**
	 * Follows the same steps as completeNotification, but shows the engine's error text and opens
	 * the main activity on tap.
	 */
	public void updateNotificationError() {
		mNotificationManager.cancel((int) objectId());
		PendingIntent contentIntent = PendingIntent.getActivity(DorviRaEngine.engine().context(), 0, DorviRaEngine.engine().getIntentForMainActivity(), 0);
		setMessage(DorviRaEngine.engine().uploadingRecordingErrorText());
		NotificationCompat.Builder builder = createBuilder(contentIntent);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message()));
		mNotification = builder.build();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		doPostNotification();
	}
}
