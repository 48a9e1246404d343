/*
 * Opens the #trap list after tagged() adds one of the user's own recordings. It checks the list
 * contents, that resharing one's own recording is refused, and the row menu's delete and report
 * flows. Each outcome is read from the snackbar text.
 */
package com.dorvira.mark2.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.dorvira.AppTest;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.viewholder.FeedRecordingViewHolder;
import com.dorvira.model.data.recording.Recording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HashtagListActivityTest extends AppTest {
    private HashtagListActivity hashtag;
    private RecyclerView list;
    private Recording mine;

    @Before
    public void tagged() {
        account("dag", "secret1");
        signIn("dag", "secret1");
        // The caption carries the hashtag, so the recording shows up in the list opened below.
        mine = record(2, "rain #trap");
        launch();
        next(FeedActivity.class);
        MyApplication.showHashtagListActivity("trap");
        hashtag = next(HashtagListActivity.class);
        list = (RecyclerView) hashtag.findViewById(R.id.listView);
    }

    private FeedRecordingViewHolder row(int position) {
        return row(list, position, FeedRecordingViewHolder.class);
    }

    @Test
    public void listsTheTaggedRecordingsAndRefusesResharingOnesOwn() {
        await(() -> list.getAdapter().getItemCount() == 5);
        // The user's own recording is row 0, so the reshare and delete steps act on it.
        assertEquals(mine.id(), ((com.dorvira.mark2.adapter.RecordingAdapter) list.getAdapter()).getItemAt(0).id());
        click(row(0).mReSoloButtonHolder);
        assertEquals(hashtag.getString(R.string.cant_reshare_own_recording), snackbar(hashtag));
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void theRowMenuDeletesOnesOwnAfterAskingAndReportsOthers() {
        click(row(0).mOptionsButton);
        popupItem(R.id.action_delete);
        // The confirmation comes once the recording is fetched; Play services' dialog is there before it.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete confirms with the support library's AlertDialog, while report below uses the
        // platform one, so each needs its own cast.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> hashtag.getString(R.string.recording_deleted).equals(snackbar(hashtag)));

        click(row(1).mOptionsButton);
        popupItem(R.id.action_report);
        android.app.AlertDialog report = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(report.getButton(DialogInterface.BUTTON_POSITIVE));
        // The report message is checked at once with no await, unlike the delete message above.
        assertEquals(hashtag.getString(R.string.report_sent), snackbar(hashtag));
    }
}
