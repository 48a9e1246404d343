/*
 * Robolectric tests drive the recording detail screen: posting, replying to, deleting and
 * reporting comments, following hashtag and user tags, owner-only actions, menu taps made before
 * the recording has loaded, and a recording link that is followed through the splash screen's
 * sign-in. Each test creates its own accounts with account and signIn before it opens any screen,
 * because comment authorship, the reply prefix and owner actions all depend on who is signed in.
 * The details helper reaches the screen through the feed, as the app does, and only returns once
 * the recording has been shown. The text, comment and tapTag helpers then read or act on that
 * screen's views.
 */
package com.dorvira.mark2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.viewholder.CommentViewHolder;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecordingDetailActivityTest extends AppTest {

    /** The signed-in user's feed, then the recording's details. */
    private RecordingDetailActivity details(long recordingId) {
        // The feed is started first so that the detail screen opens on top of it. The two null
        // arguments are passed as they stand.
        launch();
        next(FeedActivity.class);
        MyApplication.showRecordingDetails(recordingId, null, null);
        RecordingDetailActivity details = next(RecordingDetailActivity.class);
        // The author name only gets text once the fetched recording has been bound. Waiting for it
        // keeps the callers' assertions from reading empty views.
        await(() -> text(details, R.id.userName).length() > 0);
        return details;
    }

    /**
     * Reads a view's current text as a plain String. It throws ClassCastException if the id does
     * not belong to a TextView.
     */
    private static String text(RecordingDetailActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Gets the comment row at an adapter position from the detail screen's list. Position 0 is the
     * oldest comment in these tests, and a new reply lands after it.
     */
    private static CommentViewHolder comment(RecordingDetailActivity details, int position) {
        return row((RecyclerView) details.findViewById(R.id.listView), position, CommentViewHolder.class);
    }

    /**
     * Clicks the first clickable span whose covered text equals the tag exactly. For a description
     * of "First take on #nightdrive ", only the span that covers "#nightdrive" matches. The view's
     * text must be Spanned, or the cast throws. A tag with no matching span fails the test with an
     * AssertionError rather than doing nothing.
     */
    private static void tapTag(TextView text, String tag) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(tag)) {
                span.onClick(text);
                return;
            }
        }
        throw new AssertionError("No tag " + tag);
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void commentsArePostedRepliedToAndDeleted() {
        // The comment is posted by a different account from the one that later views it. That
        // makes the reply prefix name that first account, and lets the viewer report that comment
        // but delete only their own reply.
        account("ink", "secret1");
        signIn("ink", "secret1");
        // Blocking on the first emission makes sure the post has finished before the second
        // account signs in.
        new Recording(new RecordingBean(101)).postComment("great take @mika").toBlocking().first();
        account("jon", "secret1");
        signIn("jon", "secret1");
        RecordingDetailActivity details = details(101);
        assertEquals("Night Drive", details.getSupportActionBar().getTitle().toString());
        assertEquals("mika", text(details, R.id.userName));
        assertEquals("First take on #nightdrive ", text(details, R.id.desc));
        // The shown text carries a trailing space after the comment body, so the expected strings
        // include it.
        assertEquals("great take @mika ", comment(details, 0).mText.getText().toString());

        click(comment(details, 0).mOptionsButton);
        popupItem(R.id.action_reply);
        EditText box = (EditText) details.findViewById(R.id.comment_edit_text);
        // Choosing reply fills the box with "@", the comment author's name and a space, ready for
        // the reply text to be appended.
        assertEquals("@ink ", box.getText().toString());
        box.append("thanks");
        click(details, R.id.post_comment_button);
        await(() -> details.getString(R.string.comment_success).equals(snackbar(details)));
        // The reply appears at position 1, after the existing comment, once the success snackbar
        // has shown.
        assertEquals("@ink thanks ", comment(details, 1).mText.getText().toString());

        click(comment(details, 1).mOptionsButton);
        popupItem(R.id.action_delete);
        // Deleting asks for confirmation, and nothing is removed until the dialog's positive
        // button is pressed.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> details.getString(R.string.delete_comment_success).equals(snackbar(details)));
        // After the reply is removed, the list is back to the single comment, which is then the
        // row reported below.
        await(() -> ((RecyclerView) details.findViewById(R.id.listView)).getAdapter().getItemCount() == 1);

        click(comment(details, 0).mOptionsButton);
        popupItem(R.id.action_report);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> details.getString(R.string.report_comment_success).equals(snackbar(details)));
    }

    @Test
    public void theMenuIsTappedBeforeTheRecordingHasCome() {
        account("uma", "secret1");
        signIn("uma", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingDetailActivity.class).putExtra(Constants.ITEM_ID, 101L);
        // Made, but the main thread has not yet taken the fetched recording.
        RecordingDetailActivity details = Robolectric.buildActivity(RecordingDetailActivity.class, intent).create().get();
        // There are no assertions. The test passes as long as each of these four handlers returns
        // without throwing while the recording is still absent.
        for (int item : new int[]{R.id.action_report, R.id.action_share, R.id.action_user_details, R.id.action_record_song}) {
            details.onOptionsItemSelected(new RoboMenuItem(item));
        }
    }

    @Test
    public void tagsOpenTheHashtagListAndTheUser() {
        account("kit", "secret1");
        signIn("kit", "secret1");
        // This comment mentions a user so that its text carries an "@" tag for the test to tap.
        new Recording(new RecordingBean(101)).postComment("like @mika said").toBlocking().first();
        RecordingDetailActivity details = details(101);
        tapTag((TextView) details.findViewById(R.id.desc), "#nightdrive");
        // Tapping a hashtag starts an activity whose ITEM_DATA is the tag without its leading "#".
        // getNextStartedActivity consumes that intent, so the later read sees the next start.
        assertEquals("nightdrive", shadowOfApp().getNextStartedActivity().getStringExtra(Constants.ITEM_DATA));
        tapTag(comment(details, 0).mText, "@mika");
        // Tapping "@" followed by a name opens that user's profile, with the name as its title.
        assertEquals("mika", next(UserDetailsActivity.class).getSupportActionBar().getTitle().toString());

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_record_song));
        Intent record = shadowOfApp().getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
    }

    @Test
    public void theOwnerMakesItPrivateThenDeletesIt() {
        account("lia", "secret1");
        signIn("lia", "secret1");
        // The recording is made by the signed-in account, so the owner-only menu items apply to
        // it.
        Recording mine = record(3, "mine");
        RecordingDetailActivity details = details(mine.id());
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_make_private));
        // The change happens on the server, so it is polled through a fresh fetch until the
        // recording is no longer public.
        await(() -> !Recording.fetch(mine.id(), true, true).toBlocking().first().isPublic());

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // The delete is confirmed through the dialog, after which the screen closes itself.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(details::isFinishing);
    }

    @Test
    public void aRecordingLinkOpensTheRecordingAfterSignIn() {
        account("max", "secret1");
        // The account exists but is not signed in, so the link has to pass through sign-in first.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/recordings/102"));
        // The manifest routes this link to SplashActivity.
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        SplashActivity splash = start(SplashActivity.class, link);
        click(splash, R.id.button_email_login);
        type(splash, R.id.edit_email, "max@example.com");
        type(splash, R.id.edit_password, "secret1");
        click(splash, R.id.button_login);
        // The feed opens, and the recording on top of it.
        Intent details = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        assertEquals(RecordingDetailActivity.class.getName(), details.getComponent().getClassName());
        // The detail intent carries the recording id taken from the link's last path segment, here
        // 102.
        assertEquals(102, details.getLongExtra(Constants.ITEM_ID, 0));
        assertEquals(FeedActivity.class.getName(), shadowOfApp().getNextStartedActivity().getComponent().getClassName());
        // Once the link has been acted on, the pending recording id is cleared to 0, so it is not
        // opened a second time.
        assertEquals(0, MyApplication.showRecordingId);
    }
}
