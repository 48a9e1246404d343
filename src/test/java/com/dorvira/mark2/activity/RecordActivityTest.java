/*
 * Tests the recorder screen on a simulated phone with a back and a front camera. It covers the
 * track's files downloading, a take being recorded and handed to the review screen, and lyrics
 * lighting in time after a stop and resume. It also covers lyrics returning when the activity
 * resumes, a take ending by itself, and tips showing once. devices sets up the camera shadows, the
 * download service and the signed-in user before each test. recorder then starts the activity with
 * the track and waits until it can record.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.model.data.search.SearchManager;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.io.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest extends AppTest {
    private Track track;

    /** A phone with a back and a front camera that record 480p. */
    @Before
    public void devices() {
        // Ids 0 and 1 become the back and front cameras, each mounted at 90 degrees.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            // In the order of Robolectric's createProfile arguments, this profile is 640 by 480
            // video at 30 frames a second and 2,000,000 bits a second.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P,
                    ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 2));
        }
        // The download service the recorder binds to.
        bindable(DownloadService.class, Robolectric.setupService(DownloadService.class));

        account("oda", "secret1");
        signIn("oda", "secret1");
        track = track("drive");
    }

    private static Track track(String title) {
        // The first song matching the title is taken, and its full track is fetched with a
        // blocking call.
        Song song = (Song) SearchManager.search(title, SearchManager.TYPE_SONGS, 1).toBlocking().first().get(0);
        return song.fetchTrack().toBlocking().first();
    }

    /** The recorder for the track, once its files are in. */
    private RecordActivity recorder(Track track) throws InterruptedException {
        // Frames come as the clock goes, so animations don't run the clock ahead of the beat.
        ShadowChoreographer.setPaused(true);
        RecordActivity recorder = start(RecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra(Constants.ITEM_DATA, track.bean()));
        // Gives the downloads 1.5 s before waiting for the record button to show.
        runFor(1500);
        await(() -> recorder.findViewById(R.id.button_record).getVisibility() == View.VISIBLE);
        // The beat is registered under the track's local file name as 8000 ms long, before any
        // test clicks record.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.mediaFilename()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        return recorder;
    }

    @Test
    public void theTracksFilesDownloadThenATakeIsRecordedAndHandedOn() throws Exception {
        RecordActivity recorder = recorder(track);
        // A 100% progress text and a non-empty media file show the download completed. The first
        // child of the lyrics holder holds the four lyric lines.
        assertEquals("100%", ((TextView) recorder.findViewById(R.id.progress_text)).getText().toString());
        assertTrue(new File(track.mediaFilename()).length() > 0);
        ViewGroup lines = (ViewGroup) ((ViewGroup) recorder.findViewById(R.id.lyricsHolder)).getChildAt(0);
        assertEquals(4, lines.getChildCount());

        click(recorder, R.id.button_record);
        runFor(1500);
        click(recorder, R.id.button_stop);
        runFor(200);
        click(recorder, R.id.button_finish);
        Intent review = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        assertEquals(RecordReviewActivity.class.getName(), review.getComponent().getClassName());
        // One record and stop leave one segment, so the review is given a single file name.
        assertEquals(1, review.getStringArrayExtra(Constants.FILENAMES_ARR).length);
    }

    @Test
    public void afterAResumeTheLyricsGoOnFromTheResumePosition() throws Exception {
        RecordActivity recorder = recorder(track);
        ViewGroup lines = (ViewGroup) ((ViewGroup) recorder.findViewById(R.id.lyricsHolder)).getChildAt(0);
        click(recorder, R.id.lyrics);
        click(recorder, R.id.button_record);
        runFor(3000);
        click(recorder, R.id.button_stop);
        runFor(200);
        click(recorder, R.id.button_record);
        // After 3000 ms of recording the beat stands near 3 s, which is why the third line is
        // expected about 1.5 s after this moment.
        long resumed = SystemClock.uptimeMillis();
        // The third line comes at 4.5 s of the beat, some 1.5 s after the resume.
        TextView third = (TextView) ((ViewGroup) lines.getChildAt(2)).getChildAt(0);
        int lit = ContextCompat.getColor(recorder, R.color.accent);
        await(() -> third.getCurrentTextColor() == lit);
        assertTrue(SystemClock.uptimeMillis() - resumed < 3000);
        // The first two lines, already past, have faded below full opacity.
        assertTrue(lines.getChildAt(0).getAlpha() < 1 && lines.getChildAt(1).getAlpha() < 1);
    }

    @Test
    public void theLyricsAreBackWhenTheRecorderResumes() throws Exception {
        RecordActivity recorder = recorder(track);
        pauseFront();
        resumeFront();
        runFor(1500);
        ViewGroup lines = (ViewGroup) ((ViewGroup) recorder.findViewById(R.id.lyricsHolder)).getChildAt(0);
        // After a pause and resume of the front activity, and another 1.5 s, the four lyric lines
        // are there again.
        assertEquals(4, lines.getChildCount());
    }

    @Test
    public void aTakeEndsAtTheEndOfTheFreeSegment() throws Exception {
        RecordActivity recorder = recorder(track);
        click(recorder, R.id.button_record);
        // No stop is clicked here. The take ends by itself, and the review starts with one file
        // while the recorder finishes.
        Intent review = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        assertEquals(1, review.getStringArrayExtra(Constants.FILENAMES_ARR).length);
        assertEquals(RecordReviewActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void tipsShowOnceAndTheHelpMenuShowsThemAgain() throws Exception {
        RecordActivity recorder = recorder(track);
        // Opening the recorder already showed both tips once, so neither is due again.
        assertFalse(SettingsManager.getShowTooltip(SettingsManager.TOOLTIP_LYRICS));
        assertFalse(SettingsManager.getShowTooltip(SettingsManager.TOOLTIP_VOCALS));
        ViewGroup main = (ViewGroup) recorder.findViewById(R.id.mainContainer);
        int before = main.getChildCount();
        recorder.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // The help menu adds four tip views to the main container.
        assertEquals(before + 4, main.getChildCount());
        recorder.onOptionsItemSelected(new RoboMenuItem(R.id.action_help_off));
    }
}
