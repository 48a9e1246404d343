/*
 * Drives Twitter sign-in from the app's activity through the backend replacement's Twitter page
 * and back. It then checks that the access token is kept by the app and saved on the backend, and
 * that the message passed in was tweeted.
 */
package com.dorvira.android.sharing;

import android.content.Intent;
import android.net.Uri;

import com.dorvira.AppTest;
import com.dorvira.model.data.user.User;
import com.dorvira.server.Inspect;
import com.dorvira.server.TwitterApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwitterAuthActivityTest extends AppTest {

    @Test
    public void twitterSignInKeepsTheTokensAndTweets() throws Exception {
        User me = account("tia", "secret1");
        signIn("tia", "secret1");
        start(TwitterAuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), TwitterAuthActivity.class)
                .putExtra("tweet_msg", "My new take"));

        // The app opens Twitter's page in the browser; there the user allows it, and the browser
        // comes back to the app's callback.
        Intent browser = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Redirects are turned off, so the 302 answer can be read and its Location header taken as
        // the callback.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri callback = Uri.parse(page.getHeaderField("Location"));
        assertEquals("dorvira-twitter", callback.getScheme());
        // The callback reaches the activity in front as a new intent, as a singleTop activity gets
        // it from the browser.
        newIntent(new Intent(Intent.ACTION_VIEW, callback));

        await(TwitterManager::isAuthenticated);
        // The token kept at the end must be an access token, not the request token used along the
        // way.
        assertTrue(TwitterApi.isAccessToken(TwitterManager.getOauthToken()));
        // Waits, because the tokens are saved on the backend after the app has them.
        await(() -> TwitterManager.getOauthToken().equals(Inspect.serviceToken(me.id(), "user[twitter_key]")));
        assertEquals(TwitterManager.getOauthTokenSecret(), Inspect.serviceToken(me.id(), "user[twitter_secret]"));
        await(() -> TwitterApi.statuses().contains("My new take"));
    }
}
