/*
 * Checks the push path for a new follower. It makes an account, launches the app, and sends the
 * broadcast that push delivery sends. It then waits for the posted notification, checks its text,
 * and fires its content intent, which must open SplashActivity.
 */
package com.dorvira.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.SplashActivity;
import com.dorvira.model.data.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest extends AppTest {

    @Test
    public void aPushedFollowBecomesANotificationThatOpensTheSplash() throws Exception {
        // The account is created and signed out again; its id becomes the pushed object_id, so the
        // notification can name it.
        User nia = account("nia", "secret1");
        launch();
        // Registering for push meets Play services' own answer: not on this device.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Context app = RuntimeEnvironment.getApplication();
        // The "from" extra must be the app's own sender id, and the category must be the package
        // name, so that the broadcast reaches the app's receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", app.getString(R.string.gcm_sender_id)).putExtra("collapse_key", "follow")
                .putExtra("object_type", "follow").putExtra("device_id", "7").putExtra("object_id", String.valueOf(nia.id())));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // awaitValue keeps running the main looper until a notification is posted, since the
        // receiver's work can take more than one pass.
        Notification notification = awaitValue(() -> {
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            return posted.isEmpty() ? null : posted.get(0);
        });
        assertEquals("nia is now following you", shadowOf(notification).getContentText());

        // Sending the content intent records a started activity; next() waits for it and asserts
        // that it is the splash screen.
        notification.contentIntent.send();
        next(SplashActivity.class);
    }
}
