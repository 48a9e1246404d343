/*
 * Tests the launch screen while nobody is signed in. It plays a showcase of recording videos and
 * shows the sign-in choices. A saved login signs in again on a new start. The terms button shows
 * the terms page in a dialog. Google sign-in without Play Services only shows a dialog, and a
 * cancelled Facebook login leaves the user signed out and starts nothing further.
 */
package com.dorvira.mark2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.SplashVideoPlayer;
import com.dorvira.model.data.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    @Test
    public void launcherPlaysTheShowcaseAndOffersSignIn() {
        SplashActivity splash = launch();
        SplashVideoPlayer player = (SplashVideoPlayer) splash.findViewById(R.id.preview);
        // The player keeps its video list in a private field, read here by reflection, which stays
        // null until the showcase has loaded.
        await(() -> ReflectionHelpers.getField(player, "mVideoUrls") != null);

        String media = "http://localhost:18080/media/users/";
        // Each address is built as the media base, the owner's user id, "recordings", the
        // recording id and video.mp4, in the showcase's order. For example, owner 1 with recording
        // 101 gives "1/recordings/101/video.mp4".
        assertArrayEquals(new String[]{media + "1/recordings/101/video.mp4", media + "2/recordings/102/video.mp4",
                media + "1/recordings/103/video.mp4"}, ReflectionHelpers.getField(player, "mVideoUrls"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.previewHolder).getVisibility());
        for (int id : new int[]{R.id.bottom_layout, R.id.button_email_login, R.id.button_google_login,
                R.id.button_facebook_login, R.id.terms_button}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aSavedLogInSignsInOnTheNextStart() {
        account("pia", "secret1");
        signIn("pia", "secret1");
        // A new process: the saved login stays, nobody is signed in.
        ReflectionHelpers.setStaticField(UserManager.class, "mLoggedInUser", null);
        launch();
        next(FeedActivity.class);
        // The saved login is used on the next launch to sign the user back in before the feed
        // opens.
        assertTrue(UserManager.isUserLoggedIn());
    }

    @Test
    public void termsShowTheTermsPage() {
        SplashActivity splash = launch();
        click(splash, R.id.terms_button);
        // The WebView sits inside the dialog's window, so it is found by type under the decor
        // view.
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("http://localhost:18080/terms", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void googleSignInMeetsPlayServicesMissing() {
        SplashActivity splash = launch();
        click(splash, R.id.button_google_login);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the dialog appears, and no activity is started.
        assertNull(shadowOfApp().peekNextStartedActivity());
    }

    @Test
    public void facebookSignInOpensFacebooksLoginAndACancelChangesNothing() {
        SplashActivity splash = launch();
        click(splash, R.id.button_facebook_login);
        Intent login = shadowOfApp().getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // Hands the login activity a cancelled result, as if the user backed out of it.
        shadowOf(splash).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(UserManager.isUserLoggedIn());
        assertNull(shadowOfApp().peekNextStartedActivity());
    }
}
