/*
 * Plays a video through a filtering surface view and exports filtered copies or per-filter
 * thumbnails. onCreate initializes the shared shader registry before anything reads it, then wires
 * the views and builds the player. The filter button steps mCurrentFilterIndex through the
 * registry and pushes the matching shader id to the live view. The export and thumbnail buttons
 * start AsyncTasks that work on a worker thread and report back on the UI thread.
 */
package com.torvivo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvira.mark2.R;
import com.torvivo.export.FilterEngine;
import com.torvivo.export.GenerateThumbs;
import com.torvivo.videosurfaceview.VideoSurfaceView;

import java.io.IOException;

public class FiltersActivity extends AppCompatActivity {
    MediaPlayer mMediaPlayer ;
    VideoSurfaceView mVideoView;
    EditText sourceEditText, destEditText;
    ProgressBar progressBar;
    Button playButton, exportButton,filterButton, thumbsButton;
    ViewGroup rootLayout, thumbHolder;
    TextView tv, mFilterName;

    private static final String OUTPUT_FILENAME_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    String inputFile = OUTPUT_FILENAME_DIR + "video.mp4";
    String outputFile = OUTPUT_FILENAME_DIR + "processed.mp4";
    /**
     * A position in the registry's order, not a shader id.
     */
    int mCurrentFilterIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        // Must come before the code below: the registry keeps this context for asset reads, and
        // the filter button reads its list.
        MyFiltersShaderManager.getInstance().init(this);
        rootLayout = (ViewGroup)findViewById(R.id.root);
        thumbHolder = (ViewGroup)findViewById(R.id.thumbHolder);
        tv  = (TextView) findViewById(R.id.label);
        sourceEditText = (EditText) findViewById(R.id.source_name);
        destEditText = (EditText) findViewById(R.id.dest_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        playButton = (Button) findViewById(R.id.button);
        filterButton = (Button) findViewById(R.id.filterButton);
        exportButton = (Button) findViewById(R.id.exportButton);
        thumbsButton = (Button) findViewById(R.id.thumbsButton);
        mFilterName = (TextView) findViewById(R.id.filter_name);

        sourceEditText.setText(inputFile);
        destEditText.setText(outputFile);

        // The player opens this fixed path; the source field feeds only the export and thumbnail
        // tasks.
        String path = "/sdcard/video.mp4";
        setupVideoPlayer(path);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on setupVideoPlayer having already created mMediaPlayer during onCreate.
                if (mMediaPlayer.isPlaying()){
                    mMediaPlayer.pause();
                } else {
                    mMediaPlayer.start();
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is read at click time and becomes params[0] (source) and
                // params[1] (destination).
                new ExportVideoTask().execute(sourceEditText.getText().toString(), destEditText.getText().toString());
            }
        });

        thumbsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExportThumbsTask().execute(sourceEditText.getText().toString());
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Advance, then wrap: with the nine shaders MyFiltersShaderManager registers,
                // presses take the index through 1..8 and the ninth press returns it to 0.
                mCurrentFilterIndex++;
                if (mCurrentFilterIndex >= MyFiltersShaderManager.getInstance().numShaders())
                    mCurrentFilterIndex = 0;

                int shaderId = MyFiltersShaderManager.getInstance().getShaderIdAt(mCurrentFilterIndex);
                mVideoView.setFilter(shaderId);
                mFilterName.setText(MyFiltersShaderManager.getInstance().getShaderName(shaderId));
            }
        });

    }

    private void setupVideoPlayer(String s) {
        mMediaPlayer = new MediaPlayer();
        try {
            // On failure the trace is printed and setup goes on, so the view still wraps a player
            // with no source.
            mMediaPlayer.setDataSource(s);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mVideoView = new VideoSurfaceView(this, mMediaPlayer);
        rootLayout.addView(mVideoView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mVideoView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMediaPlayer.release();
    }


    private class ExportVideoTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected void onProgressUpdate(Long... values) {
            tv.setText("Processing...");
            // Only the first value is used, cut from long to int for the bar.
            progressBar.setProgress(values[0].intValue());
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            tv.setText(b ? "DONE!" : "ERROR");
            // Set to 100 whether the export succeeded or failed.
            progressBar.setProgress(100);
            if (b){
                // On success, asks the system for an app that can view the output path as
                // video/mp4.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(outputFilename));
                intent.setDataAndType(Uri.parse(outputFilename), "video/mp4");
                startActivity(intent);
            }
        }

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work.
         */
        String outputFilename;
        @Override
        protected Boolean doInBackground(String... params) {
            this.outputFilename = params[1];
            try {
                BitmapFactory.Options o;
                o = new BitmapFactory.Options();
                // Turns off density scaling so the overlay keeps the pixel size stored in the
                // resource.
                o.inScaled = false;
                Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_image, o);
                // The shader id comes from mCurrentFilterIndex at the moment this runs; any
                // Throwable while building or starting the engine makes the result false.
                new FilterEngine(params[0], params[1], null, MyFiltersShaderManager.getInstance().getShaderIdAt(mCurrentFilterIndex), new FilterEngine.EncoderListener() {
                    @Override
                    public void onProgress(long progress) {
                        // publishProgress hands the value to onProgressUpdate on the UI thread.
                        ExportVideoTask.this.publishProgress(progress);
                    }

                    @Override
                    public void onError(String error) {

                    }
                }, bmOverlay).start();
            } catch (Throwable t){
                t.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Builds thumbnails from params[0] with the shader registry, adding each image to thumbHolder
     * as it is reported.
     */
    private class ExportThumbsTask extends AsyncTask<String, Long, Boolean> {
        @Override
        protected void onProgressUpdate(Long... values) {
            tv.setText("Processing...");
            progressBar.setProgress(values[0].intValue());
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            tv.setText(b ? "DONE!" : "ERROR");
            progressBar.setProgress(100);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                GenerateThumbs thumbs = new GenerateThumbs(params[0], MyFiltersShaderManager.getInstance(), new GenerateThumbs.GenerateThumbsListener() {
                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onThumbCreated(int index, final String fileName) {
                        // doInBackground runs on a worker thread and views may only be touched on
                        // the UI thread, so each thumbnail is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView iv = new ImageView(FiltersActivity.this);
                                iv.setImageURI(Uri.parse(fileName));
                                thumbHolder.addView(iv);
                            }
                        });
                    }
                });
                // Success means this call returned without throwing.
                thumbs.testExtractDecodeEditEncodeMuxAudioVideo();
            } catch (Throwable t){
                t.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
