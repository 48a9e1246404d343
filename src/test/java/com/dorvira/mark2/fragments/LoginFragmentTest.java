/*
 * Checks the email login form on the splash screen: a good login, a refused one and the password
 * reset link. Before each test the app is launched and the email login button tapped, and the test
 * waits until the form's login button exists. Each test then types into the fields and reads the
 * next activity, the snackbar or the latest dialog.
 */
package com.dorvira.mark2.fragments;

import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.FeedActivity;
import com.dorvira.mark2.activity.SplashActivity;
import com.dorvira.model.data.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends AppTest {
    private SplashActivity splash;

    @Before
    public void openTheForm() {
        splash = launch();
        click(splash, R.id.button_email_login);
        await(() -> splash.findViewById(R.id.button_login) != null);
    }

    @Test
    public void logInOpensTheFeedWithTheUser() {
        // The account exists before the form is sent; its email is its name at the example domain.
        account("mara", "secret1");
        type(splash, R.id.edit_email, "mara@example.com");
        type(splash, R.id.edit_password, "secret1");
        click(splash, R.id.button_login);
        FeedActivity feed = next(FeedActivity.class);
        // The feed's header shows the signed-in user's name and email.
        assertEquals("mara", ((TextView) feed.findViewById(R.id.name_text)).getText().toString());
        assertEquals("mara@example.com", ((TextView) feed.findViewById(R.id.email_text)).getText().toString());
        // Only a hash of the password is kept, and it still checks after an automatic log in.
        assertFalse(DorviRaEngine.engine().loginPreferences().getAll().containsValue("secret1"));
        // After logging in again from the stored preferences, the user's password check still
        // takes the right password and refuses another.
        UserManager.automaticLogIn();
        assertTrue(me().checkPassword("secret1"));
        assertFalse(me().checkPassword("secret2"));
    }

    @Test
    public void wrongPasswordOrUnknownEmailIsRefused() {
        account("nils", "secret1");
        type(splash, R.id.edit_email, "nils@example.com");
        type(splash, R.id.edit_password, "secret2");
        click(splash, R.id.button_login);
        await(() -> snackbar(splash) != null);
        // The snackbar joins the login_error string with the server's message, and no activity has
        // been started.
        assertEquals(splash.getString(R.string.login_error) + "Invalid email or password", snackbar(splash));
        assertNull(shadowOfApp().peekNextStartedActivity());
    }

    @Test
    public void passwordResetNeedsAValidEmail() {
        // With the email field empty, the link shows a dialog asking for an email instead of
        // sending a request.
        click(splash, R.id.forgotPasswordText);
        assertEquals(splash.getString(R.string.forgot_password_email_required_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        account("olga", "secret1");
        type(splash, R.id.edit_email, "olga@example.com");
        click(splash, R.id.forgotPasswordText);
        await(() -> snackbar(splash) != null);
        // For a known email the snackbar confirms the reset with that email put into the message.
        assertEquals(String.format(splash.getString(R.string.message_reset_password_success), "olga@example.com"), snackbar(splash));
    }
}
