/*
 * Checks that recording details sent during an upload wait until it ends and then apply only to
 * the matching take. The test makes two take files and a thumbnail under external storage, binds
 * the upload service and starts an upload through MixRecordingEngine. It then sends details for
 * both takes and, after the upload, reads the user's newest recordings.
 */
package com.dorvira.model.audio.mix;

import android.app.Activity;
import android.os.Environment;

import com.dorvira.AppTest;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.io.UploadRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MixRecordingEngineTest extends AppTest {

    @Test
    public void detailsGivenBeforeTheUploadEndsWaitForItThenGoWithTheTake() throws Exception {
        account("oda", "secret1");
        signIn("oda", "secret1");
        File folder = new File(Environment.getExternalStorageDirectory(), "takes");
        // mkdirs returns true only if it made the folder, so a folder left by an earlier run fails
        // here.
        assertTrue(folder.mkdirs());
        File take = new File(folder, "take1.mp4");
        File other = new File(folder, "take2.mp4");
        // The .jpg beside the first take is removed with it once the upload is done.
        assertTrue(take.createNewFile() && other.createNewFile() && new File(folder, "take1.jpg").createNewFile());
        // Binding to UploadRecordingService reaches this set-up instance.
        bindable(UploadRecordingService.class, Robolectric.setupService(UploadRecordingService.class));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MixRecordingEngine engine = new MixRecordingEngine(activity, Track.fetch(1, true).toBlocking().first(), take.getPath(), false, 0);
        engine.setCaption("queued take");
        engine.pressUpload();
        assertTrue(DorviRaEngine.engine().isUploading());
        // Details for another take change nothing; this take's details wait for its upload.
        DorviRaEngine.engine().uploadRecordingDetails(other.getPath(), true, false, false);
        DorviRaEngine.engine().uploadRecordingDetails(take.getPath(), false, false, false);
        // The upload is still running and the take is still on disk, so this take's details have
        // waited.
        assertTrue(DorviRaEngine.engine().isUploading() && take.exists());

        await(() -> !DorviRaEngine.engine().isUploading());
        // Retries until the list of recordings is not empty.
        List<? extends Recording> mine = awaitValue(() -> {
            List<? extends Recording> list = me().fetchRecordings(1, "new", true).toList().toBlocking().first();
            return list.isEmpty() ? null : list;
        });
        assertEquals("queued take", mine.get(0).bean().caption());
        // Not public, as the false flag sent with this take's details asked; the other take's
        // details had it true.
        assertFalse(mine.get(0).isPublic());
        assertFalse(take.exists() || new File(folder, "take1.jpg").exists());
        // The other take is left untouched.
        assertTrue(other.exists());
    }
}
