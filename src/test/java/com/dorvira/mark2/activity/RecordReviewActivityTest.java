/*
 * Tests the take review screen with real video files made by the ffmpeg command-line tool. Two
 * one-second segments are joined and cropped square, and the back and turn behaviour is checked. A
 * closed review stops the processing, finishing uploads the take and posts a tweet, and with
 * OpenGL ES 2 a filter list drives the renderer. aTake creates the processing service, makes it
 * bindable, writes the segments and signs in. opened shows the review, and review then runs the
 * service's work synchronously on the test thread for the intent the app started. Every test needs
 * ffmpeg and ffprobe on the machine's path.
 */
package com.dorvira.mark2.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.model.data.search.SearchManager;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.io.ProcessVideoService;
import com.dorvira.model.io.UploadRecordingService;
import com.dorvira.android.sharing.TwitterAuthActivity;
import com.dorvira.server.Backend;
import com.dorvira.server.Inspect;
import com.dorvira.server.TwitterApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordReviewActivityTest extends AppTest {
    private IntentServiceController<ProcessVideoService> processing;
    private Track track;
    private String base;

    /** Two recorded segments of a take, as the recorder leaves them, and the processing service. */
    @Before
    public void aTake() throws Exception {
        // The service is created but not started by the test; its work runs only when review calls
        // onHandleIntent.
        processing = Robolectric.buildIntentService(ProcessVideoService.class).create();
        bindable(ProcessVideoService.class, processing.get());
        File folder = new File(Environment.getExternalStorageDirectory(), "DorviRa/TemporaryRecordings");
        folder.mkdirs();
        // Inputs and outputs share one base path: base_0.mp4 and base_1.mp4 go in, and base.mp4
        // and base.jpg come out.
        base = folder + "/1765900000";
        for (int i = 0; i < 2; i++) {
            // Each segment is a 320 by 240 test pattern at 15 frames a second with a one-second
            // tone, in H.264 and AAC. -shortest ends the file with the shorter stream, and -y
            // overwrites a file left by an earlier run.
            run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=1",
                    "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    "-shortest", base + "_" + i + ".mp4");
        }
        account("pim", "secret1");
        signIn("pim", "secret1");
        Song song = (Song) SearchManager.search("drive", SearchManager.TYPE_SONGS, 1).toBlocking().first().get(0);
        track = song.fetchTrack().toBlocking().first();
    }

    private static String run(String... command) throws Exception {
        // Merging stderr into stdout leaves one stream to drain, so the tool cannot stall on a
        // full error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        // The tool's output is used as the failure message, so a non-zero exit shows what it
        // printed.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString().trim();
    }

    private RecordReviewActivity review() {
        return review(RecordReviewActivity.class);
    }

    /** The review the app shows for the take, before the service has handled the take's files. */
    private <T extends android.app.Activity> T opened(Class<T> screen) {
        launch();
        next(FeedActivity.class);
        // The review is given the two segment paths, the joined output path and the track.
        MyApplication.showRecordReviewActivity(new String[]{base + "_0.mp4", base + "_1.mp4"}, base + ".mp4", track.bean());
        return next(screen);
    }

    /** The review the app shows for the take, once the service has handled the take's files. */
    private <T extends android.app.Activity> T review(Class<T> screen) {
        T review = opened(screen);
        // The service's worker handles the intent it was started with.
        ReflectionHelpers.callInstanceMethod(processing.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, startedService(ProcessVideoService.class)));
        // The service's work has run by the time the review is returned, but its effects on the
        // screen may still be posted, hence the awaits in the tests.
        return review;
    }

    @Test
    public void theTakesAreJoinedCroppedSquareAndGetAThumbnail() throws Exception {
        RecordReviewActivity review = review();
        await(() -> review.findViewById(R.id.finishButton).isEnabled());
        assertEquals(View.GONE, review.findViewById(R.id.process_holder).getVisibility());
        // Cropping square keeps the shorter side, so 320 by 240 becomes 240 by 240.
        assertEquals("240x240", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=s=x:p=0", base + ".mp4"));
        // Two one-second segments join to 2 s. Only the first three characters are compared, so
        // digits after "2.0" do not matter.
        assertEquals("2.0", run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                base + ".mp4").substring(0, 3));
        assertTrue(new File(base + ".jpg").length() > 0);
        // The first segment's file is gone once the take has been processed.
        assertTrue(!new File(base + "_0.mp4").exists());
    }

    @Test
    public void backDiscardsTheTakeAndGoesBackToTheRecorder() {
        RecordReviewActivity review = review();
        review.onBackPressed();
        assertTrue(review.isFinishing());
        // Back discards the take, and the recorder is the next activity started.
        assertEquals(RecordActivity.class.getName(), shadowOfApp().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backBeforeTheProcessingBeginsAlsoGoesBack() {
        RecordReviewActivity review = opened(RecordReviewActivity.class);
        review.onBackPressed();
        // Even before the service has run, back still finishes the review.
        assertTrue(review.isFinishing());
    }

    @Test
    public void turningThePhoneWhileTheTakeIsProcessedKeepsTheOneReview() {
        RecordReviewActivity review = review();
        // assertSame shows the turn did not replace the activity, and processing then completes in
        // that same instance.
        assertSame(review, turnFront());
        await(() -> review.findViewById(R.id.finishButton).isEnabled());
    }

    @Test
    public void aReviewClosedWhileTheTakeIsProcessedHearsNoMoreOfIt() {
        review();
        destroyFront();
        // Once the review is destroyed, the service stops itself.
        await(() -> shadowOf(processing.get()).isStoppedBySelf());
    }

    @Test
    public void finishUploadsTheTakeWhichThenPlaysFromTheServerAndIsTweeted() throws Exception {
        bindable(UploadRecordingService.class, Robolectric.setupService(UploadRecordingService.class));
        RecordReviewActivity review = review();
        await(() -> review.findViewById(R.id.finishButton).isEnabled());
        // The processed file is read before upload because it is gone afterwards, as checked at
        // the end.
        byte[] processed = Files.readAllBytes(new File(base + ".mp4").toPath());
        type(review, R.id.captionText, "late #nightdrive");
        click(review, R.id.finishButton);
        // Finish asks for confirmation first; its positive button goes ahead.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        ShareActivity share = next(ShareActivity.class);
        // Twitter on: the user allows the app on Twitter's page, and the browser comes back to it.
        click(share, R.id.twitterToggleButton);
        next(TwitterAuthActivity.class);
        Intent browser = awaitValue(() -> shadowOfApp().getNextStartedActivity());
        // Redirects are not followed, so the server's Location header can be handed back to the
        // app as a view intent, the way a browser would.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        // Authorization has completed once the server stores the user's Twitter secret.
        await(() -> Inspect.serviceToken(me().id(), "user[twitter_secret]") != null);
        share.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        next(FeedActivity.class);
        // The upload runs in the background, so the user's newest recordings are polled until one
        // appears.
        Recording uploaded = awaitValue(() -> {
            List<? extends Recording> mine = me().fetchRecordings(1, "new", true).toList().toBlocking().first();
            return mine.isEmpty() ? null : mine.get(0);
        });
        assertEquals("late #nightdrive", uploaded.bean().caption());
        // The tweet text is the caption followed by the recording's link on the local server.
        await(() -> TwitterApi.statuses().contains("late #nightdrive http://localhost:18080/recordings/" + uploaded.id()));
        assertTrue(uploaded.isPublic());
        try (InputStream video = new URL(uploaded.mediaUrl()).openStream()) {
            // The video the server serves matches the processed file byte for byte.
            assertArrayEquals(processed, Backend.readAll(video));
        }
        assertTrue(!new File(base + ".mp4").exists());
        // The upload's notification.
        assertEquals(1, shadowOf((NotificationManager) review.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void withOpenGlTheReviewOffersAFilterPerShaderAndTheChoiceReachesTheRenderer() {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // ConfigurationInfo keeps the major version in the upper 16 bits, so 0x20000 means OpenGL
        // ES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        // The preview's player, as the device's decodes it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + ".mp4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecordReviewFilterActivity review = review(RecordReviewFilterActivity.class);
        await(() -> review.findViewById(R.id.finishButton).isEnabled());

        RecyclerView filters = awaitValue(() -> find(review.findViewById(R.id.filter_selector_holder), RecyclerView.class));
        // Nine filters are offered, and position 3 is named "MicFresh".
        assertEquals(9, filters.getAdapter().getItemCount());
        TextView third = (TextView) row(filters, 3, RecyclerView.ViewHolder.class).itemView.findViewById(R.id.name);
        assertEquals("MicFresh", third.getText().toString());
        click(row(filters, 3, RecyclerView.ViewHolder.class).itemView);
        Object renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(review.findViewById(R.id.reviewVideoView), "videoView"), "mRenderer");
        // The clicked position reaches the renderer as its pending shader id 3, read by reflection
        // through the video view's fields.
        assertEquals(3, (int) ReflectionHelpers.getField(renderer, "mPendingShaderId"));

        // Finish exports the filtered video; with no GPU here the export fails, and the take stays.
        click(review, R.id.finishButton);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The export's end is awaited through the dialog closing. Afterwards the take's file still
        // exists and no screen has been started.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(base + ".mp4").exists());
        assertEquals(null, shadowOfApp().peekNextStartedActivity());
    }
}
