/*
 * Tests the browse-without-account tour, which each test enters from the splash screen's browse
 * button. The tour lists showcase recordings and shows a welcome dialog the first time, clearing
 * the setting that asks for it. Recording asks the visitor to sign in, and the login menu item
 * opens sign-up. dialogText reads the message of whichever dialog was shown last.
 */
package com.dorvira.mark2.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest extends AppTest {
    private TourActivity tour;

    @Before
    public void browse() {
        SplashActivity splash = launch();
        click(splash, R.id.button_browse);
        tour = next(TourActivity.class);
    }

    private String dialogText() {
        // Reads the text view with id R.id.text inside the latest dialog. This fails if no dialog
        // has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void showcaseRecordingsWithTheWelcomeOnce() {
        RecyclerView list = (RecyclerView) tour.findViewById(R.id.listView);
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(tour.getString(R.string.welcome_text), dialogText());
        // After the welcome has been shown, the setting is cleared so it does not appear again.
        assertFalse(SettingsManager.getShowWelcomeScreen());
    }

    @Test
    public void recordingAsksToSignInAndLogInOpensTheSignUp() {
        click(tour, R.id.floatingRecordButton);
        assertEquals(tour.getString(R.string.need_to_sign_in_rec), dialogText());

        tour.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        SignupActivity signup = next(SignupActivity.class);
        // Sign-up's layout is inflated asynchronously, so the test waits for its create button to
        // exist.
        await(() -> signup.findViewById(R.id.button_create) != null);
    }
}
