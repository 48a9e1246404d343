/*
 * Preview-and-publish screen for a freshly recorded video. onCreate reads recording filenames, an
 * output filename and a track from the intent, then starts ProcessVideoRecordingEngine. Its
 * success callback shows the preview, enables the finish and share controls and loads a
 * FilterSelectorFragment. Choosing a filter changes the preview shader and marks any earlier
 * render as stale. Share and finish both render a watermarked, filtered copy to an "_f" sibling
 * file through the background ExportVideoTask. Finish then replaces the original file with that
 * copy and hands off to upload. The success callback uses the toolbar menu items, so the options
 * menu must already exist when processing finishes.
 */
package com.dorvira.mark2.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.torvivo.export.FilterEngine;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.FilterSelectorFragment;
import com.dorvira.mark2.fragments.video.PSVideoPlayerFiltered;
import com.dorvira.mark2.layout.ProgressBarView;
import com.dorvira.mark2.util.DorviRaShaderManager;
import com.dorvira.mark2.util.ShareManager;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.audio.mix.ProcessVideoRecordingEngine;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.io.Analytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RecordReviewFilterActivity extends BaseActivity implements FilterSelectorFragment.FilterSelectorListener {

    /**
     * Becomes true only after a successful render started from onShareClick. onFilterSelected
     * resets it to false, so a true value means the "_f" file matches the current filter.
     */
    private boolean exported = false;
    private ProcessVideoRecordingEngine engine;
    private ProcessVideoRecordingEngine.ProcessVideoRecordingListener processListener;
    private String[] mRecordingFilenames;
    private String mOutputFilename;
    private String mThumbFilename;
    /**
     * The filtered render target. exit later renames it onto mOutputFilename.
     */
    private String mFilteredOutputFilename;
    private MenuItem toolbarFinishButton;
    private MenuItem toolbarShareButton;

    @BindView(R.id.process_holder)
    View processHolder;
    @BindView(R.id.process_text)
    TextView processText;
    @BindView(R.id.process_progress)
    ProgressBarView processProgress;
    @BindView(R.id.captionText)
    TextView captionText;
    @BindView(R.id.finishButton)
    View finishButton;
    @BindView(R.id.reviewVideoView)
    PSVideoPlayerFiltered videoView;
    @BindView(R.id.video_holder)
    ViewGroup videoHolder;
    @BindView(R.id.share_button)
    View shareButton;
    @BindView(R.id.private_button)
    RadioButton privateButton;
    @BindView(R.id.public_button)
    RadioButton publicButton;
    @BindView(R.id.filter_selector_holder)
    ViewGroup filterSelectorHolder;
    /**
     * Records that the user already reached the share flow. onFinishClick reads it to decide
     * whether to offer sharing again.
     */
    private boolean pressedShare = false;
    ProgressDialog renderProgressDialog;

    private TrackBean mTrack;
    private Unbinder unbinder;
    /**
     * This is a position in DorviRaShaderManager's list and is converted to a shader id wherever
     * it is used. 0 is the starting selection.
     */
    private int mCurrentFilterIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_review_filter);
        setupToolbar();

        // Binding must come after setContentView so the required views exist. The returned
        // unbinder is released in onDestroy.
        unbinder = ButterKnife.bind(this);

        mRecordingFilenames = getIntent().getStringArrayExtra(Constants.FILENAMES_ARR);
        mOutputFilename = getIntent().getStringExtra(Constants.FILENAME_STR);
        // For "take.mp4" this gives "take" + "_f" + ".mp4" = "take_f.mp4". The name must contain a
        // dot, because lastIndexOf returns -1 without one and substring(0, -1) throws.
        mFilteredOutputFilename = mOutputFilename.substring(0, mOutputFilename.lastIndexOf(".")) + "_f" + mOutputFilename.substring(mOutputFilename.lastIndexOf("."));
        mTrack = (TrackBean) getIntent().getSerializableExtra(Constants.ITEM_DATA);

        videoView.setVisibility(View.INVISIBLE);
        processProgress.setMax(100);
        processText.setText(getString(R.string.preparing_video));

        // Callbacks from the processing engine. Success is the point where hasProcessed becomes
        // true, because it sets mThumbFilename.
        processListener = new ProcessVideoRecordingEngine.ProcessVideoRecordingListener() {
            @Override
            public void onProcessFinished(boolean succes, String thumbFilename) {
                if(succes) {
                    mThumbFilename = thumbFilename;
                    videoView.setData(mOutputFilename, mThumbFilename);
                    Util.fadeOut(processHolder);
                    Util.fadeIn(videoView);
                    finishButton.setEnabled(true);
                    // toolbarFinishButton is assigned in onCreateOptionsMenu, so this line relies
                    // on that method having run before processing completes. 255 restores the full
                    // icon opacity after the dimmed 50 set there.
                    toolbarFinishButton.getIcon().setAlpha(255);
                    toolbarFinishButton.setEnabled(true);

                    if (MyApplication.useSimpleShare()) {
                        toolbarShareButton.getIcon().setAlpha(255);
                        toolbarShareButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        shareButton.setAlpha(1f);
                    }

                    // The filter selector is added only after a successful process, so
                    // onFilterSelected cannot fire before the output video exists.
                    getSupportFragmentManager().beginTransaction().replace(R.id.filter_selector_holder, FilterSelectorFragment.newInstance(mOutputFilename)).commit();
                } else {
                    // If processing fails, the screen is unusable, so dismissing this dialog in
                    // any way closes the activity.
                    new AlertDialog.Builder(RecordReviewFilterActivity.this)
                            .setTitle("Error")
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage("An error has occurred processing your video, please try again.")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }

            }

            @Override
            public void onProgress(int percentage) {
                // unbind in onDestroy nulls processProgress, so a progress report that arrives
                // late is skipped instead of throwing.
                if(processProgress != null)
                    processProgress.setProgress(percentage);
            }
        };

        engine = new ProcessVideoRecordingEngine(this, processListener, new Track(mTrack), mRecordingFilenames, mOutputFilename, null, false, 0);
        engine.doProcessVideo();

        // Finish stays disabled until the success callback enables it. In simple-share mode, share
        // is also greyed out at 0.5 alpha and public is preselected. Otherwise, the share button
        // and both visibility radio buttons are removed from the layout.
        finishButton.setEnabled(false);
        if (MyApplication.useSimpleShare()) {
            shareButton.setEnabled(false);
            shareButton.setAlpha(0.5f);
            publicButton.setChecked(true);
        } else {
            shareButton.setVisibility(View.GONE);
            publicButton.setVisibility(View.GONE);
            privateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_review, menu);

        toolbarFinishButton = menu.findItem(R.id.action_finish);
        toolbarShareButton = menu.findItem(R.id.action_share);
        // Both toolbar actions start disabled and dimmed to alpha 50 of 255. Without simple share,
        // the share action is hidden entirely.
        toolbarFinishButton.setEnabled(false);
        toolbarFinishButton.getIcon().setAlpha(50);
        toolbarShareButton.setEnabled(false);
        if (MyApplication.useSimpleShare()) {
            toolbarShareButton.getIcon().setAlpha(50);
        } else {
            toolbarShareButton.setVisible(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        Analytics.sendScreenActionEvent("Back To Record Screen");
        // cancel releases the engine before the activity finishes. recordSong then returns the
        // user to recording the same track.
        cancel();
        finish();
        MyApplication.recordSong(mTrack);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Only unknown ids fall through to the superclass. The three handled ids always report
        // true.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Toolbar");
                onShareClick();
                break;
            case R.id.action_finish:
                onFinishClick();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onPostResume() {
        super.onPostResume();
        Analytics.sendScreenViewEvent("Preview");
    }

    @OnClick({ R.id.share_button, R.id.share_button_holder })
    protected void onShareButtonClick() {
        // Taps before processing succeeds are ignored, because nothing exists yet to render or
        // share.
        if (hasProcessed()) {
            Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Button");
            onShareClick();
        }
    }

    protected void onShareClick() {
        // This is set before rendering, so even if the render fails, a later finish skips the
        // "want to share" prompt.
        pressedShare = true;

        // The first share renders the filtered file. Later shares with the same filter skip the
        // render and share the existing "_f" file directly.
        if(needsFiltering()) {
            generateFilteredVideo(mOutputFilename, mFilteredOutputFilename, new VideoFilterListener() {
                @Override
                public void videoFilterFinished(Boolean success) {
                    if(success) {
                        ShareManager.displayShareDialog(RecordReviewFilterActivity.this, mFilteredOutputFilename, mTrack);
                        exported = true;
                    }
                }
            });
        } else {
            ShareManager.displayShareDialog(RecordReviewFilterActivity.this, mFilteredOutputFilename, mTrack);
        }
    }

    @OnClick(R.id.finishButton)
    protected void onFinishClick() {
        // Without simple share, there is no share button on this screen, so finish always takes
        // the upload-only dialog.
        if (!MyApplication.useSimpleShare()) {
            pressedShare = true;
        }
        if (pressedShare) {
            // The dismiss listener fires however the dialog closes, whether by OK, back or an
            // outside tap, so every path leads to uploadAndExit.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.recording_uploading)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            uploadAndExit();
                        }
                    })
                    .show();
        } else {
            // In this dialog, "Not now" uploads and leaves, while "Share" only shares and keeps
            // the user here. Closing it without a button does neither.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.recording_uploading) + "\n\n" + getString(R.string.want_to_share))
                    .setPositiveButton("Not now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadAndExit();
                        }
                    })
                    .setNeutralButton("Share", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Dialog");
                            onShareClick();
                        }
                    })
                    .show();
        }
    }

    public void uploadAndExit() {
        // Caption and processed state are handed to the engine first. Then the listener is removed
        // so no further process callbacks reach this activity while it exits.
        engine.setCaption(captionText.getText().toString());
        engine.setProcessed(true);
        // The filter name is found by index, then shader id, then name, so it reports the filter
        // currently selected.
        Analytics.sendScreenActionEvent("Save Recording", "Song", mTrack.song().title(), "Public", publicButton.isChecked(), "Filter", DorviRaShaderManager.getInstance().getShaderName(DorviRaShaderManager.getInstance().getShaderIdAt(mCurrentFilterIndex)));
        engine.removeListener(processListener);

        // If the render fails, exit is not called and the user stays on this screen. A filter
        // already rendered for sharing skips straight to exit.
        if(needsFiltering()) {
            generateFilteredVideo(mOutputFilename, mFilteredOutputFilename, new VideoFilterListener() {
                @Override
                public void videoFilterFinished(Boolean success) {
                    if(success)
                        exit();
                }
            });
        } else {
            exit();
        }
    }

    /**
     * A render is needed exactly when no successful render exists for the current filter.
     */
    private boolean needsFiltering() {
        return !exported;
    }

    private void generateFilteredVideo(String videoFilename, String filteredVideoFilename, final VideoFilterListener videoFilterListener) {

        renderProgressDialog = new ProgressDialog(this);
        renderProgressDialog.setMessage(getString(R.string.preparing_video));
        // The dialog cannot be cancelled, which blocks other input until onFinished dismisses it.
        renderProgressDialog.setCancelable(false);
        renderProgressDialog.setIndeterminate(false);
        renderProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        renderProgressDialog.show();

        Bitmap watermark = null;
        InputStream watermarkStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled is false, so the watermark is decoded at its stored pixel size rather than
            // rescaled for screen density.
            options.inScaled = false;
            // If the asset cannot be opened, the IOException is swallowed and watermark stays
            // null, which is passed on to the task as is.
            watermarkStream = getAssets().open("watermark.png");
            watermark = BitmapFactory.decodeStream(watermarkStream, null, options);
        } catch (IOException ex) {
        } finally {
            if (watermarkStream != null) {
                try { watermarkStream.close(); } catch (IOException ignored) { }
            }
        }

        // The shader id is resolved now, so changing the filter during the render does not affect
        // this export. AsyncTask callbacks return to the UI thread.
        new ExportVideoTask(videoFilename, filteredVideoFilename, mThumbFilename, DorviRaShaderManager.getInstance().getShaderIdAt(mCurrentFilterIndex), watermark, new ExportVideoTask.ExportVideoTaskListener() {
            @Override
            public void onProgress(int progress) {
                renderProgressDialog.setProgress(progress);
            }

            @Override
            public void onFinished(Boolean success, String errorMessage) {
                // The error is logged only for failures. The dialog is dismissed in both cases
                // before the caller's listener decides what to do next.
                if (!success) {
                    Analytics.sendError("Filter", errorMessage);
                }

                renderProgressDialog.dismiss();
                videoFilterListener.videoFilterFinished(success);
            }
        }).execute();

    }

    @Override
    public void onFilterSelected(int filterIndex) {
        // Re-selecting the current filter changes nothing, so an existing render stays valid.
        if(filterIndex != mCurrentFilterIndex) {
            exported = false;
            mCurrentFilterIndex = filterIndex;
            videoView.setFilter(DorviRaShaderManager.getInstance().getShaderIdAt(mCurrentFilterIndex));
        }
    }

    private void exit() {
        //Delete original file, rename filtered file
        new File(mOutputFilename).delete();
        new File(mFilteredOutputFilename).renameTo(new File(mOutputFilename));

        engine.pressUpload();
        // In simple-share mode, the details are uploaded with the chosen visibility and the feed
        // opens. Otherwise, visibility and sharing are left to the record share screen.
        if (MyApplication.useSimpleShare()) {
            DorviRaEngine.engine().uploadRecordingDetails(mOutputFilename, publicButton.isChecked(), false, false);
            finish();
            MyApplication.showFeed();
        } else {
            finish();
            MyApplication.showRecordShareActivity(mOutputFilename, mThumbFilename, captionText.getText().toString(), mTrack);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view fields are cleared and the process listener is detached, so later engine
        // callbacks cannot touch this destroyed activity.
        unbinder.unbind();
        engine.removeListener(processListener);
    }

    ////////////////////////////////////////////////////////////////////////
    ////////////////////////   Helper Methods   ////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    public void cancel() {
        // The listener is removed before release so that no callback reaches the activity during
        // teardown.
        engine.removeListener(processListener);
        engine.release();
    }

    public boolean hasProcessed() {
        // mThumbFilename is set only in the success branch of onProcessFinished.
        return mThumbFilename != null;
    }

    private interface VideoFilterListener {
        void videoFilterFinished(Boolean success);
    }

    /**
     * The export inputs come through the constructor, so the String params are unused. Progress
     * travels as Long, matching FilterEngine's long positions.
     */
    private static class ExportVideoTask extends AsyncTask<String, Long, Boolean> {

        String mExportInputFilename;
        String mExportOutputFilename;
        String mExportThumbFilename;
        Bitmap mWatermark;
        int mFilterId;
        String errorMessage;
        ExportVideoTaskListener mListener;

        public ExportVideoTask(String exportInputFilename, String exportOutputFilename, String exportThumbFilename, int filterId, Bitmap watermark, ExportVideoTaskListener listener) {
            mExportInputFilename = exportInputFilename;
            mExportOutputFilename = exportOutputFilename;
            mExportThumbFilename = exportThumbFilename;
            mListener = listener;
            mFilterId = filterId;
            mWatermark = watermark;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // The long position is narrowed with intValue before reaching the listener's int
            // callback.
            mListener.onProgress(progress[0].intValue());
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // This runs on the UI thread after doInBackground and passes along the errorMessage
            // captured there, or null on success.
            mListener.onFinished(result, errorMessage);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // FilterEngine's progress positions are forwarded through publishProgress to
                // onProgressUpdate.
                FilterEngine transcoder = new FilterEngine(mExportInputFilename, mExportOutputFilename, mExportThumbFilename, mFilterId, new FilterEngine.EncoderListener() {
                    @Override
                    public void onProgress(long currentPosition) {
                        publishProgress(currentPosition);
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                }, mWatermark);

                // The task returns true only when start returns normally. Any Throwable, errors
                // included, is caught, and its message is kept for onFinished.
                transcoder.start();
            } catch (Throwable t) {
                errorMessage = t.getMessage();
                t.printStackTrace();
                return false;
            }

            return true;
        }

        ///////////////////////////////////////////////////////////////////
        ///////////////////////  Listening   //////////////////////////////
        ///////////////////////////////////////////////////////////////////
        public interface ExportVideoTaskListener {
            /**
             * Both callbacks arrive on the UI thread through onProgressUpdate and onPostExecute.
             */
            void onFinished(Boolean success, String errorMessage);

            void onProgress(int progress);
        }
    }
}
