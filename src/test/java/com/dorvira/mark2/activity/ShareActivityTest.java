/*
 * Tests sharing a recording. The signed-in user records one, opens its share screen from the feed,
 * and shares it as plain text made of a link to the recording and a subject built from the song
 * and its artist. The Twitter toggle starts Twitter's sign-in activity.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;

import com.dorvira.AppTest;
import com.dorvira.android.sharing.TwitterAuthActivity;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.model.data.recording.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest extends AppTest {

    @Test
    public void sharesTheRecordingsLinkAndConnectsTwitterForItsToggle() {
        account("rue", "secret1");
        signIn("rue", "secret1");
        long id = record(13, "old school #boombap").id();
        launch();
        next(FeedActivity.class);
        // The recording is fetched again so the screen gets the server's full bean, not just what
        // record returned.
        MyApplication.showRecordShareActivity(Recording.fetch(id, true, true).toBlocking().first().bean());
        ShareActivity share = next(ShareActivity.class);

        click(share, R.id.shareButton);
        // The started intent wraps the actual send intent in its EXTRA_INTENT extra, as a chooser
        // does.
        Intent send = shadowOfApp().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The link ends with the new recording's id, so it changes with each run's id.
        assertEquals("Check out my recording: http://localhost:18080/recordings/" + id, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Dusty Keys by Drum Theory #DorviRa", send.getStringExtra(Intent.EXTRA_SUBJECT));

        click(share, R.id.twitterToggleButton);
        assertEquals(TwitterAuthActivity.class.getName(), shadowOfApp().getNextStartedActivity().getComponent().getClassName());
    }
}
