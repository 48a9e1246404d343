/*
 * Checks the feed's navigation drawer after a fresh sign-in. The header shows the user, log-out
 * clears the session and returns to the splash screen, and back with the drawer open asks before
 * finishing. Invite shares the app link, and resetting settings brings the welcome dialog back on
 * the next browse. drawerItem runs a drawer menu action the way a tap would, without opening the
 * drawer.
 */
package com.dorvira.mark2.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.model.data.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest extends AppTest {
    private FeedActivity feed;

    @Before
    public void signedIn() {
        account("tove", "secret1");
        signIn("tove", "secret1");
        launch();
        feed = next(FeedActivity.class);
    }

    private void drawerItem(int id) {
        NavigationView drawer = (NavigationView) feed.findViewById(R.id.navigation_view);
        // performIdentifierAction with flags 0 runs the menu item's action by its id.
        drawer.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void theDrawerShowsTheSignedInUser() {
        assertEquals("tove", ((TextView) feed.findViewById(R.id.name_text)).getText().toString());
        assertEquals("tove@example.com", ((TextView) feed.findViewById(R.id.email_text)).getText().toString());
    }

    @Test
    public void logOutEndsTheSessionAndGoesBackToTheSplash() {
        drawerItem(R.id.nav_logout);
        next(SplashActivity.class);
        assertFalse(UserManager.isUserLoggedIn());
        // Both the current session and automatic login must be off after log-out.
        assertFalse(UserManager.canLoginAutomatically());
    }

    @Test
    public void backWithTheDrawerOpenAsksThenCloses() {
        ((DrawerLayout) feed.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        feed.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feed.getString(R.string.confirm_exit), shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button of the exit confirmation finishes the feed activity itself.
        assertTrue(feed.isFinishing());
    }

    @Test
    public void inviteFriendsSharesTheAppLink() {
        drawerItem(R.id.nav_invite_friends);
        android.support.v7.app.AlertDialog invite = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(invite.getButton(DialogInterface.BUTTON_POSITIVE));
        // The share goes through a chooser, so the send intent is taken out of the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOfApp().getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link points at the local server on port 18080 that these tests talk to.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:18080/app"));
    }

    @Test
    public void settingsShowTheWelcomeAgainWhenBrowsingNext() {
        // The flag starts as true, so only the reset below can make the welcome appear again.
        SettingsManager.setWelcomeScreenShown(true);
        drawerItem(R.id.nav_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        click(settings, R.id.reset_settings);
        // Logging out leads to the splash screen, whose browse button opens the tour where the
        // welcome dialog is expected.
        drawerItem(R.id.nav_logout);
        SplashActivity splash = next(SplashActivity.class);
        click(splash, R.id.button_browse);
        TourActivity tour = next(TourActivity.class);
        await(() -> {
            // The latest dialog may be null, or may be another dialog without the text view, so
            // both cases are checked before the text is compared.
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(R.id.text);
            return text != null && text.getText().toString().equals(tour.getString(R.string.welcome_text));
        });
    }
}
