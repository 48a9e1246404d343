/*
 * Checks how DorviRaNotification.parse turns a push-message Bundle into a notification subtype,
 * and how posting those notifications reaches Android's NotificationManager under Robolectric. The
 * first test covers choosing the subtype by type and the two ways a message is rejected. The
 * second test calls account, signIn and record first, so the recording message names the id of an
 * existing recording. It then posts three messages and reads the results back from the shadow
 * manager.
 */
package com.dorvira.model.data.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.model.data.notification.follow.FollowNotification;
import com.dorvira.model.data.notification.recording.RecordingNotification;
import com.dorvira.model.data.notification.update.UpdateNotification;
import com.dorvira.model.data.notification.upload.UploadNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DorviRaNotificationTest extends AppTest {

    @Test
    public void theTypeAndSenderPickTheNotification() {
        assertTrue(parse(message("follow", "1")) instanceof FollowNotification);
        assertTrue(parse(message("recording", "101")) instanceof RecordingNotification);
        assertTrue(parse(message("uploading", "1")) instanceof UploadNotification);
        assertTrue(parse(message("updates_available", "0")) instanceof UpdateNotification);
        // With a null type and id, the mp_message key alone is enough to give an
        // UpdateNotification.
        Bundle campaign = message(null, null);
        campaign.putString("mp_message", "New packs are in");
        assertTrue(parse(campaign) instanceof UpdateNotification);

        // An unknown type and the literal id string "null" both fail with the same message. The
        // exception may come from parse itself or from blocking on its result; both happen inside
        // the try.
        for (Bundle unknown : new Bundle[]{message("battle", "1"), message("follow", "null")}) {
            try {
                DorviRaNotification.parse(unknown).toBlocking().first();
                fail("Parsed");
            } catch (IllegalArgumentException e) {
                assertEquals("Unknown notification type", e.getMessage());
            }
        }
        // Same valid type and id, but FROM is replaced by a sender other than the configured
        // gcm_sender_id.
        Bundle forged = message("follow", "1");
        forged.putString(DorviRaNotification.FROM, "999");
        try {
            // Nothing subscribes here, so the sender check must throw from parse itself, before
            // any Observable is returned.
            DorviRaNotification.parse(forged);
            fail("Parsed");
        } catch (IllegalArgumentException e) {
            assertEquals("Notification sender is incorrect", e.getMessage());
        }
    }

    @Test
    public void recordingUploadAndUpdateMessagesPostTheirNotifications() {
        account("oda", "secret1");
        signIn("oda", "secret1");
        long recording = record(1, "first").id();
        // Each message's text is set to its type plus " message", such as "uploading message", so
        // the posted texts can be matched back to the three types.
        for (Bundle bundle : new Bundle[]{message("recording", String.valueOf(recording)), message("uploading", "1"),
                message("updates_available", "0")}) {
            bundle.putString(DorviRaNotification.MESSAGE, bundle.getString(DorviRaNotification.OBJECT_TYPE) + " message");
            parse(bundle).postNotification();
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting is not assumed to finish at once; await is given the condition of three posted
        // notifications before any are read.
        await(() -> shadowOf(manager).size() == 3);
        List<String> texts = new ArrayList<String>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(shadowOf(notification).getContentText()));
            // Every posted notification must carry a content intent.
            assertNotNull(notification.contentIntent);
        }
        assertTrue(texts.contains("recording message") && texts.contains("uploading message") && texts.contains("updates_available message"));
        // The upload's progress shows in the app's own layout.
        assertEquals(R.layout.notification, shadowOf(manager).getNotification("uploading", 1).contentView.getLayoutId());
    }

    /**
     * Builds a message as if it came from the configured sender. The same id goes into both ID and
     * OBJECT_ID, the type doubles as COLLAPSE_KEY, and a null type or id is stored as null.
     */
    private static Bundle message(String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(DorviRaNotification.FROM, RuntimeEnvironment.getApplication().getString(R.string.gcm_sender_id));
        bundle.putString(DorviRaNotification.OBJECT_TYPE, type);
        bundle.putString(DorviRaNotification.ID, id);
        bundle.putString(DorviRaNotification.OBJECT_ID, id);
        bundle.putString(DorviRaNotification.COLLAPSE_KEY, type);
        return bundle;
    }

    /**
     * Blocks for the first notification parse emits; an IllegalArgumentException from the stream
     * is rethrown here, which the rejection checks rely on.
     */
    private static DorviRaNotification parse(Bundle bundle) {
        return DorviRaNotification.parse(bundle).toBlocking().first();
    }
}
