/*
 * Checks the sign-up form, reached from the splash screen's email login through its no-account
 * link. The form checks the username, then the email, then the password, and flags only the first
 * failing field; a taken username is found when the name field loses focus. error reads a field's
 * error text, or null when it has none.
 */
package com.dorvira.mark2.fragments;

import android.widget.EditText;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.FeedActivity;
import com.dorvira.mark2.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest extends AppTest {
    private SplashActivity splash;

    @Before
    public void openTheForm() {
        splash = launch();
        click(splash, R.id.button_email_login);
        click(splash, R.id.noAccountText);
        await(() -> splash.findViewById(R.id.button_create) != null);
    }

    private String error(int field) {
        CharSequence error = ((EditText) splash.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpOpensTheFeed() {
        type(splash, R.id.edit_username, "lena");
        type(splash, R.id.edit_email, "lena@example.com");
        type(splash, R.id.edit_password, "secret1");
        click(splash, R.id.button_create);
        next(FeedActivity.class);
    }

    @Test
    public void formChecksNameEmailAndPasswordInTurn() {
        // All three values are bad: the name and the password are too short and the email is
        // malformed.
        type(splash, R.id.edit_username, "x");
        type(splash, R.id.edit_email, "not-an-email");
        type(splash, R.id.edit_password, "abc");
        click(splash, R.id.button_create);
        assertEquals(splash.getString(R.string.username_length_error), error(R.id.edit_username));
        // Only the name is flagged, since the checks stop at the first bad field.
        assertNull(error(R.id.edit_email));

        type(splash, R.id.edit_username, "xena");
        click(splash, R.id.button_create);
        assertEquals(splash.getString(R.string.invalid_email_error), error(R.id.edit_email));

        // Once the email is valid too, the short password is flagged.
        type(splash, R.id.edit_email, "xena@example.com");
        click(splash, R.id.button_create);
        assertEquals(splash.getString(R.string.password_length_error), error(R.id.edit_password));
    }

    @Test
    public void aTakenNameIsFlaggedWhenTheFieldLosesFocus() {
        account("yuri", "secret1");
        EditText name = (EditText) splash.findViewById(R.id.edit_username);
        name.requestFocus();
        type(splash, R.id.edit_username, "yuri");
        // Moving focus to the email field makes the form ask whether the typed name is free; the
        // answer comes back later, so the test waits for it.
        splash.findViewById(R.id.edit_email).requestFocus();
        await(() -> name.getError() != null);
        assertEquals(splash.getString(R.string.username_taken), name.getError().toString());
    }
}
