/*
 * Checks that a track purchase is refused both through store billing and through the card route,
 * and that the card registration link is refused too. refusal gives the error message that each
 * call ends with.
 */
package com.dorvira.model.billing;

import android.app.Activity;

import com.dorvira.AppTest;
import com.dorvira.model.data.track.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends AppTest {

    @Test
    public void neitherTheStoreNorACardBuysATrack() {
        account("oda", "secret1");
        signIn("oda", "secret1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Track track = Track.fetch(2, true).toBlocking().first();
        // No store billing service is available here.
        assertTrue(refusal(new InAppPurchase(activity).purchase(track)).contains("Billing service unavailable"));
        assertTrue(refusal(new InAppPurchaseCardis(activity).purchase(track)).contains("The payment could not be verified"));
        assertTrue(refusal(me().fetchCardRegistrationUrl("Oda", "1 Road", "", "Town", "", "N1", "0100", "GB"))
                .contains("The payment could not be verified"));
    }
}
