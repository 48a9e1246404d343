/*
 * Drives three debug tools from the feed screen's menu and checks each one by what it shows or
 * prints under Robolectric. Each test signs a new account in through feed(), clicks a menu item
 * and takes the started tool activity from next. Where the device would act, the tests act for it:
 * they make the recordings folder, fire surface callbacks, register fake media with
 * ShadowMediaPlayer or capture System.out. The file and stream changes are undone in finally
 * blocks.
 */
package com.dorvira.mark2.debug;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.FeedActivity;
import com.torvivo.FiltersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug tools in the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest extends AppTest {

    /**
     * Creates an account, signs it in and launches the app; the feed screen is the next activity
     * started, and its menu holds the debug tools.
     */
    private FeedActivity feed() {
        account("dev", "secret1");
        signIn("dev", "secret1");
        launch();
        return next(FeedActivity.class);
    }

    @Test
    public void stopStartPlaysTheTemporaryRecordingsOneAfterAnother() throws Exception {
        // The folder the tool reads is the device's own path; it is made here for the test.
        File folder = new File("/storage/emulated/0/DorviRa/Temporary Recordings");
        File top = new File("/storage");
        // Only when /storage did not exist before the test does the cleanup below remove the
        // emulated folders above the recordings folder.
        boolean made = !top.exists();
        assertTrue(folder.isDirectory() || folder.mkdirs());
        try {
            for (String name : new String[]{"a.mp4", "b.mp4"}) {
                File take = new File(folder, name);
                // createNewFile returns false for a file that already exists, so a take left
                // behind by an earlier run fails the test here.
                assertTrue(take.createNewFile());
                take.deleteOnExit();
                // Each take gets a 1500 ms duration and no preparation delay, so the end of the
                // first take comes soon after it starts.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
            }
            shadowOf(feed()).clickMenuItem(R.id.dbg_action_stopstart);
            StopStartActivity tool = next(StopStartActivity.class);
            // The device makes both surfaces.
            for (int id : new int[]{R.id.video_view, R.id.video_view2}) {
                SurfaceView view = (SurfaceView) tool.findViewById(id);
                // The fake holder does not call its callbacks itself, so each one is called here
                // with the view's holder, as the device would once the surface exists.
                for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(view.getHolder());
                }
            }
            TextView first = (TextView) tool.findViewById(R.id.text1);
            TextView second = (TextView) tool.findViewById(R.id.text2);
            // At the start the first take is starting and the second is already prepared behind
            // it.
            assertEquals("STARTING", first.getText().toString());
            assertEquals("PREPARED", second.getText().toString());
            // Near the end of the first, the second starts and the first loads the next.
            await(() -> second.getText().toString().equals("STARTING"));
            assertEquals("PREPARED", first.getText().toString());
        } finally {
            // File.delete fails on a folder that still has entries, so the takes go first, then
            // the recordings folder, then its parent.
            for (File file : new File[]{new File(folder, "a.mp4"), new File(folder, "b.mp4"), folder, folder.getParentFile()}) {
                file.delete();
            }
            if (made) {
                new File("/storage/emulated/0").delete();
                new File("/storage/emulated").delete();
                top.delete();
            }
        }
    }

    @Test
    public void processVideoProbesItsFolderThenTheGivenFileWithFfmpeg() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer at once; the tool reports its ffmpeg
        // runs on standard output.
        System.setOut(new PrintStream(printed, true));
        try {
            shadowOf(feed()).clickMenuItem(R.id.dbg_action_process_video);
            ProcessVideoActivity tool = next(ProcessVideoActivity.class);
            // Its fixed folder isn't on this machine: the rotation probe and then the crop fail.
            await(() -> printed.toString().split("---- FFMPEG onFinish", -1).length == 3);
            // Both finished runs ended as failures.
            assertEquals(3, printed.toString().split("---- FFMPEG onFailure", -1).length);
            assertTrue(printed.toString().contains("No such file or directory"));

            type(tool, R.id.input, new File("stubs/server/media/video.mp4").getAbsolutePath());
            click(tool, R.id.button);
            // A probe of a readable file prints its duration.
            await(() -> printed.toString().contains("Duration:"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void theFilterLabCyclesItsFiltersAndExportEndsAtTheRenderersError() {
        // The video it plays isn't on this device.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/video.mp4"), new IOException("No such file"));
        shadowOf(feed()).clickMenuItem(R.id.dbg_action_filter_video);
        FiltersActivity lab = next(FiltersActivity.class);
        TextView filter = (TextView) lab.findViewById(R.id.filter_name);
        String before = filter.getText().toString();
        click(lab, R.id.filterButton);
        // One press of the filter button shows a different filter name.
        assertNotEquals(before, filter.getText().toString());

        // No GPU here: the export runs to its error.
        click(lab, R.id.exportButton);
        TextView label = (TextView) lab.findViewById(R.id.label);
        await(() -> label.getText().toString().equals("ERROR"));
    }
}
