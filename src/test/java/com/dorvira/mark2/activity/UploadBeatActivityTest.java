/*
 * Tests adding a beat. The first test connects a SoundCloud account, lists its tracks and imports
 * one as a song. The second checks that the connect page catches only the app's callback, and
 * cancels on an error or a refused code. The third picks an m4a file from device storage to fill
 * the upload form. Robolectric does not run activities started for a result, so each test builds
 * the connect page or the file picker itself from the recorded intent and then hands its result
 * back to the upload screen with receiveResult.
 */
package com.dorvira.mark2.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.UploadFromDeviceFragment;
import com.dorvira.mark2.viewholder.GenreItemViewHolder;
import com.dorvira.mark2.viewholder.SoundCloudTrackViewHolder;
import com.dorvira.model.data.song.Song;
import com.dorvira.server.Inspect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadBeatActivityTest extends AppTest {
    @Test
    public void connectingSoundCloudListsItsTracksAndImportingOneAddsASong() throws Exception {
        account("nia", "secret1");
        signIn("nia", "secret1");
        launch();
        click(next(FeedActivity.class), R.id.floatingRecordButton);
        GenresActivity genres = next(GenresActivity.class);
        RecyclerView packs = (RecyclerView) genres.findViewById(R.id.listView);
        // The genres screen lists four packs once they have loaded, and tapping the first pack's
        // image opens the upload screen.
        await(() -> packs.getAdapter() != null && packs.getAdapter().getItemCount() == 4);
        click(row(packs, 0, GenreItemViewHolder.class).mImageView);
        UploadBeatActivity upload = next(UploadBeatActivity.class);

        click(upload, R.id.soundcloud_login_button);
        // The upload screen starts the connect page for a result. The recorded intent is used to
        // build that page here.
        ShadowActivity.IntentForResult connect = shadowOf(upload).getNextStartedActivityForResult();
        SoundCloudConnectActivity page = Robolectric.buildActivity(SoundCloudConnectActivity.class, connect.intent).setup().get();
        // The WebView loads the connect page, whose answer redirects to the app's callback with a code.
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The test follows the page's first load itself, with redirects turned off, so the 302's
        // Location header can be read and fed to the WebViewClient as the WebView would.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String callback = connection.getHeaderField("Location");
        assertTrue(callback.startsWith("dorvira-soundcloud://callback?code="));
        // Returning true means the client took over the callback instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        await(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The token the app got is saved on the user (the app sends it on another thread), as the
        // backend uses it for the import.
        await(() -> Inspect.serviceToken(me().id(), "user[soundcloud_access_token]") != null);

        // The OK result is delivered to the upload screen, which then opens the track list as the
        // fragment tagged "dialog".
        shadowOf(upload).receiveResult(connect.intent, Activity.RESULT_OK, null);
        DialogFragment dialog = awaitValue(() -> (DialogFragment) upload.getSupportFragmentManager().findFragmentByTag("dialog"));
        // The list only exists once the dialog has been created, so it is awaited as well.
        RecyclerView tracks = awaitValue(() -> (RecyclerView) dialog.getDialog().findViewById(R.id.list));
        await(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 4);
        assertEquals("Midnight Loop", row(tracks, 0, SoundCloudTrackViewHolder.class).mTitle.getText().toString());
        // The four tracks show the possible states: a plain title, a hidden format label, a track
        // still processing, and an unavailable one.
        assertEquals(View.GONE, row(tracks, 1, SoundCloudTrackViewHolder.class).mFormat.getVisibility());
        assertEquals("Still processing on SoundCloud", row(tracks, 2, SoundCloudTrackViewHolder.class).mFormat.getText().toString());
        assertEquals("Unavailable", row(tracks, 3, SoundCloudTrackViewHolder.class).mFormat.getText().toString());
        click(row(tracks, 3, SoundCloudTrackViewHolder.class).itemView);
        // Tapping an unavailable track selects nothing, and the dialog stays.
        assertTrue(dialog.isAdded());
        click(row(tracks, 0, SoundCloudTrackViewHolder.class).itemView);

        // Choosing a usable track fills the form with the connected account and the track title.
        assertEquals("Connected to SoundCloud as beatsmith", ((TextView) upload.findViewById(R.id.intro_text)).getText().toString());
        assertEquals("Midnight Loop", ((TextView) upload.findViewById(R.id.track_title)).getText().toString());
        // Next stays disabled until the agreement box has been ticked.
        assertFalse(upload.findViewById(R.id.next_button).isEnabled());
        click(upload, R.id.i_agree);
        assertTrue(upload.findViewById(R.id.next_button).isEnabled());
        Spinner genre = (Spinner) upload.findViewById(R.id.genre_spinner);
        await(() -> genre.getAdapter() != null && genre.getAdapter().getCount() == 4);
        // There are four genres, and the one at index 2 is picked before submitting.
        genre.setSelection(2);
        click(upload, R.id.next_button);

        // The new song appears in the user's songs once the backend has imported it. Until then
        // the lambda yields null.
        Song imported = awaitValue(() -> me().fetchSongs(1, true).toList().toBlocking().first().stream().findFirst().orElse(null));
        assertEquals("Midnight Loop", imported.name());
        assertEquals("beatsmith", imported.artistName());
    }

    @Test
    public void onlyTheCallbackIsCaughtAndAMissingOrRefusedCodeCancels() {
        // One callback carries an error instead of a code. The other carries a code the backend
        // refuses.
        for (String callback : new String[]{"dorvira-soundcloud://callback?error=access_denied", "dorvira-soundcloud://callback?code=forged"}) {
            SoundCloudConnectActivity page = Robolectric.buildActivity(SoundCloudConnectActivity.class).setup().get();
            WebView web = (WebView) page.findViewById(R.id.webview);
            // Any address other than the callback is left for the WebView to load.
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://soundcloud.com/signin"));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
            await(page::isFinishing);
            // Both kinds of callback end the page with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        }
    }

    @Test
    public void theDevicePickerListsFoldersAndM4aFilesAndFillsTheForm() throws Exception {
        // The picker opens at the device's storage.
        File beats = new File(Environment.getExternalStorageDirectory(), "beats");
        // mkdirs returns true only if the folder did not exist yet, so this also checks that
        // storage starts empty.
        assertTrue(beats.mkdirs());
        File beat = new File(beats, "summer jam.M4A");
        assertTrue(beat.createNewFile() && new File(beats, "notes.txt").createNewFile() && new File(beats, "demo.mp3").createNewFile());
        // The listing below shows that the picker keeps folders, shown with a trailing slash, and
        // files ending in m4a in any letter case. It hides the .txt, .mp3 and .m4a.bak files.
        assertTrue(new File(beats, "old.m4a.bak").createNewFile() && new File(beats, "drafts").mkdir());

        // The device tab, as UploadBeatActivity's pager adapter gives it.
        UploadBeatActivity upload = start(UploadBeatActivity.class, new Intent());
        UploadFromDeviceFragment device = UploadFromDeviceFragment.newInstance();
        // commitNow attaches the fragment at once, so its views exist for the typing that follows.
        upload.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, device).commitNow();
        type(upload, R.id.edit_name, "nia");
        // A name alone is not enough, and Next waits for a chosen file.
        assertFalse(upload.findViewById(R.id.button_next).isEnabled());

        click(upload, R.id.choose_file);
        ShadowActivity.IntentForResult choose = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(BeatPickerActivity.class.getName(), choose.intent.getComponent().getClassName());
        BeatPickerActivity picker = Robolectric.buildActivity(BeatPickerActivity.class, choose.intent).setup().get();
        ListView list = awaitValue(() -> find(picker.findViewById(R.id.fragmentContainer), ListView.class));
        int folder = 1;
        // The scan starts at entry 1, since entry 0 is not one of the folders being looked for.
        while (!"beats/".equals(list.getAdapter().getItem(folder))) {
            folder++;
        }
        // A click with a null view opens the folder. Position and id are the same index here.
        list.performItemClick(null, folder, folder);
        // Inside the folder there are three entries: entry 0, then drafts/, then the m4a file.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("drafts/", list.getAdapter().getItem(1));
        assertEquals("summer jam.M4A", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        // Choosing a file finishes the picker with that file's Uri as its result.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Uri.fromFile(beat), result.getData());

        shadowOf(upload).receiveResult(choose.intent, shadowOf(picker).getResultCode(), result);
        assertEquals("summer jam.M4A", ((TextView) upload.findViewById(R.id.path_text)).getText().toString());
        // The beat name is the file name without its extension, so "summer jam.M4A" gives "summer
        // jam".
        assertEquals("summer jam", ((TextView) upload.findViewById(R.id.edit_beat_name)).getText().toString());
        assertTrue(upload.findViewById(R.id.button_next).isEnabled());
    }
}
