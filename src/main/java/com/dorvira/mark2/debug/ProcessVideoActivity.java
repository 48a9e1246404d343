/*
 * Runs ffmpeg commands on one fixed input video from a debug screen. On creation it runs ffmpeg
 * with only the input file and scans the printed stream details for a rotate value in
 * getVideoRotation. Once that command finishes, it hands the value to doCrop, which writes either
 * a turned and squared copy or a plain copy with the rotate tag reset. The button runs the same
 * kind of probe on the path typed into the edit field and only prints its progress. Every call
 * uses the library's shared FFmpeg instance, which throws FFmpegCommandAlreadyRunningException
 * while another command runs, so the steps are chained through onFinish rather than started
 * together.
 */
package com.dorvira.mark2.debug;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process a video with FFMPEG
 */
public class ProcessVideoActivity extends AppCompatActivity {
    /**
     * Fixed folder on shared storage; the input and output paths below are built from it when the
     * activity instance is created.
     */
    String basePath = "/storage/emulated/0/PureSolo/process/";
    String inFilename = basePath + "in.mp4";
    String outFilename = basePath + "out.mp4";
    TextView text;
    EditText input;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dbg_activity_process_video);

        text = (TextView) findViewById(R.id.text);
        input = (EditText) findViewById(R.id.input);
        button = (Button) findViewById(R.id.button);


        // Prefills the field with a folder path; the button passes whatever text is there as
        // ffmpeg's -i argument.
        input.setText("/storage/emulated/0/PureSolo/TemporaryRecordings");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command is split on single spaces, so each space-separated word becomes its
                // own ffmpeg argument.
                String cmd = "-i " + input.getText();
                FFmpeg ffmpeg = FFmpeg.getInstance(DorviRaEngine.engine().context());
                try {
                    ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onProgress(String message) {
                            System.out.println(message);
                        }
                        @Override
                        public void onFinish() {
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                    // Reached when another command is still running, for example the probe or crop
                    // started from onCreate, since the library runs one command at a time.
                    text.setText("---- FFMPEG EXCEPTION: " + e);
                }
            }
        });

        // Starts the probe-then-crop chain on in.mp4 as soon as the screen is built.
        getVideoRotation(inFilename);
    }

    /**
     * Reads the rotation from ffmpeg's output for the file, then crops it.
     */
    private void getVideoRotation(String inFilename) {
        String cmd ="-i " + inFilename ;
        System.out.println("---- FFMPEG EXECUTE(" + cmd + ")");
        FFmpeg ffmpeg = FFmpeg.getInstance(MyApplication.getContext());
        try {
            ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {
                // Keeps the last rotate value seen and stays 0 when no output line matches.
                int rotation=0;

                @Override
                public void onStart() {
                    System.out.println("---- FFMPEG onStart");
                }
                @Override
                public void onProgress(String message) {
                    System.out.println("---- FFMPEG onProgress: " + message);
                    // Matches ffmpeg's stream metadata line such as "    rotate          : 90" and
                    // captures the digits, so a line reading rotate 270 sets rotation to 270.
                    String regExp = " +rotate +: ([0-9]+)";
                    Pattern p = Pattern.compile(regExp);
                    Matcher m = p.matcher(message);
                    if (m.find()) {
                        rotation = Integer.parseInt(m.group(1));
                        System.out.println(">>>>>>>>>>> FOUND_ROTATION: "+rotation);
                    }
                }
                @Override
                public void onFailure(String message) {
                    System.out.println("---- FFMPEG onFailure: " + message);
                }
                @Override
                public void onSuccess(String message) {
                    System.out.println("---- FFMPEG onSuccess: " + message);
                }
                // doCrop starts here, after this command has ended, so its own execute is not
                // rejected as already running.
                @Override
                public void onFinish() {
                    System.out.println("---- FFMPEG onFinish");
                    // now let's handle this
                    doCrop(rotation);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            System.out.println("---- FFMPEG EXCEPTION: " + e);
        }
    }

    /** Given what we have from the file, let's crop it now */
    private void doCrop(int rotation) {
        // Removes any earlier out.mp4 before ffmpeg writes a new one; the result of delete is
        // ignored, so a missing file does not stop the run.
        File file = new File(outFilename);
        file.delete();
        String transposeStr = "";
        // Rotations of 90 and 270 are turned and cropped square. Any other rotation is copied
        // as is, with just its rotate tag reset to 0.
        if (rotation == 270) {
            // transpose=2 turns the frame 90 degrees counterclockwise and transpose=1 turns it
            // clockwise; crop=in_w:in_w:0:0 keeps a square as wide as the turned frame, taken from
            // its top-left corner. Each string ends with a space so the split below keeps it apart
            // from the output path.
            transposeStr = "-filter:v transpose=2,crop=in_w:in_w:0:0 ";
        } else if (rotation == 90) {
            transposeStr = "-filter:v transpose=1,crop=in_w:in_w:0:0 ";
        }
        // For rotation 90 this yields -i <in> -c:a copy -metadata:s:v:0 rotate=0 -filter:v
        // transpose=1,crop=in_w:in_w:0:0 <out>, which copies audio unchanged and sets the first
        // video stream's rotate tag to 0.
        String cmd ="-i " + inFilename + " -c:a copy -metadata:s:v:0 rotate=0 " +
                transposeStr +
                outFilename;

        System.out.println("---- FFMPEG EXECUTE(" + cmd + ")");
        FFmpeg ffmpeg = FFmpeg.getInstance(MyApplication.getContext());
        try {
            ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    System.out.println("---- FFMPEG onStart");
                }
                @Override
                public void onProgress(String message) {
                    System.out.println("---- FFMPEG onProgress: " + message);
                }
                @Override
                public void onFailure(String message) {
                    System.out.println("---- FFMPEG onFailure: " + message);
                }
                @Override
                public void onSuccess(String message) {
                    System.out.println("---- FFMPEG onSuccess: " + message);
                }
                @Override
                public void onFinish() {
                    System.out.println("---- FFMPEG onFinish");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            System.out.println("---- FFMPEG EXCEPTION: " + e);
        }
    }
}
