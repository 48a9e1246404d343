/*
 * Tests another user's profile, which each test opens from the feed for user 1 while signed in as
 * a separate account. The tests check the header and which tabs are enabled, that following and
 * unfollowing update the followers count on the profile and the following count on the signed-in
 * user, and that reporting the user asks for confirmation before sending. text reads a view of the
 * profile as a String.
 */
package com.dorvira.mark2.activity;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.viewholder.FeedRecordingViewHolder;
import com.dorvira.model.data.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsActivityTest extends AppTest {
    private UserDetailsActivity profile;

    @Before
    public void mikasProfile() {
        account("fay", "secret1");
        signIn("fay", "secret1");
        launch();
        next(FeedActivity.class);
        MyApplication.showUserDetails(1, null);
        profile = next(UserDetailsActivity.class);
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserWithTheTabsThatHaveItems() {
        assertEquals("mika", text(R.id.name));
        // The recordings tab title is the x_recordings string formatted with the count, 11 here.
        assertEquals(profile.getString(R.string.x_recordings, 11), text(R.id.recordings_tab));
        // The favourites tab is disabled because this user has none.
        assertFalse(((RadioButton) profile.findViewById(R.id.favourites_tab)).isEnabled());
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.listView);
        assertEquals("Afterglow", row(list, 0, FeedRecordingViewHolder.class).mTitle.getText().toString());
    }

    @Test
    public void followAndUnfollowChangeBothUsersCounts() {
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_follow));
        await(() -> profile.getString(R.string.now_following_x, "mika").equals(snackbar(profile)));
        // A forced fresh fetch reads the server's count rather than a cached one.
        assertEquals(1, User.fetch(1, true).toBlocking().first().bean().followersCount());
        assertEquals(1, me().bean().followingCount());

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_unfollow));
        // The app forgets the follow once the server has answered, on the request's thread.
        await(() -> !me().follows(1));
        // The server's followers count drops back to 0 after the unfollow.
        assertEquals(0, User.fetch(1, true).toBlocking().first().bean().followersCount());
    }

    @Test
    public void reportingAUserAsksFirst() {
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The snackbar is checked straight after confirming, with no wait, so the report's message
        // shows at that point.
        assertEquals(profile.getString(R.string.report_sent), snackbar(profile));
    }
}
