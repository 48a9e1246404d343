/*
 * Shows a review screen for a finished recording while a ProcessVideoRecordingEngine turns the
 * recorded files into an output video. onCreate reads the input filenames, output filename and
 * track from the intent, starts the engine, and keeps the finish and share controls disabled. A
 * progress bar follows the engine's onProgress callbacks. On success the thumbnail name is stored
 * and the player and controls are enabled; on failure an error dialog closes the screen. Finishing
 * leads to uploadAndExit, which hands the caption and visibility choice to the engine, then opens
 * the feed or a share screen depending on MyApplication.useSimpleShare().
 */
package com.dorvira.mark2.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.video.PSVideoPlayer;
import com.dorvira.mark2.layout.ProgressBarView;
import com.dorvira.mark2.util.ShareManager;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.audio.mix.ProcessVideoRecordingEngine;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.io.Analytics;

public class RecordReviewActivity extends BaseActivity {

    @BindView(R.id.process_holder)
    View processHolder;
    @BindView(R.id.process_text)
    TextView processText;
    @BindView(R.id.process_progress)
    ProgressBarView processProgress;
    @BindView(R.id.captionText)
    TextView captionText;
    @BindView(R.id.reviewVideoView)
    PSVideoPlayer videoView;
    @BindView(R.id.finishButton)
    View finishButton;

    @BindView(R.id.share_button)
    View shareButton;
    @BindView(R.id.private_button)
    RadioButton privateButton;
    @BindView(R.id.public_button)
    RadioButton publicButton;
    private Unbinder unbinder;

    /**
     * Input recording files from the intent, passed unchanged to the engine.
     */
    private String[] mRecordingFilenames;

    /**
     * Path the engine writes the processed video to; the player, the share dialog and the upload
     * details all use this same path.
     */
    private String mOutputFilename;
    /**
     * Stays null until processing succeeds, so hasProcessed uses it as the completion flag.
     */
    private String mThumbFilename;

    /**
     * Records whether the share dialog has been opened; onFinishClick uses it to choose between a
     * plain upload notice and one that also offers sharing.
     */
    private boolean pressedShare = false;

    private TrackBean mTrack;

    private ProcessVideoRecordingEngine engine;
    /**
     * Kept in a field so the same listener instance can be removed from the engine on exit, cancel
     * and destroy.
     */
    private ProcessVideoRecordingEngine.ProcessVideoRecordingListener processListener;

    /**
     * Set in onCreateOptionsMenu and re-enabled from the engine callback once processing succeeds.
     */
    private MenuItem toolbarFinishButton;
    private MenuItem toolbarShareButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_review);
        setupToolbar();

        // Binding must come after setContentView because the views are looked up in the inflated
        // layout.
        unbinder = ButterKnife.bind(this);

        mRecordingFilenames = getIntent().getStringArrayExtra(Constants.FILENAMES_ARR);
        mOutputFilename = getIntent().getStringExtra(Constants.FILENAME_STR);
        mTrack = (TrackBean) getIntent().getSerializableExtra(Constants.ITEM_DATA);

        // The player stays hidden until processing succeeds and it is faded in.
        videoView.setVisibility(View.INVISIBLE);
        // onProgress values are shown against a maximum of 100.
        processProgress.setMax(100);
        processText.setText(getString(R.string.preparing_video));

        processListener = new ProcessVideoRecordingEngine.ProcessVideoRecordingListener() {

            @Override
            public void onProcessFinished(boolean success, String thumbFilename) {
                if(success) {
                    mThumbFilename = thumbFilename;

                    // The player is given the output video and its thumbnail only after both
                    // exist.
                    videoView.setData(
                            mOutputFilename,
                            mThumbFilename
                    );

                    Util.fadeOut(processHolder);
                    Util.fadeIn(videoView);
                    finishButton.setEnabled(true);

                    // Alpha 255 restores the full icon after it was dimmed to 50 in
                    // onCreateOptionsMenu.
                    toolbarFinishButton.getIcon().setAlpha(255);
                    toolbarFinishButton.setEnabled(true);

                    // Share controls are enabled only in simple-share mode; in the other mode they
                    // are hidden in onCreate and onCreateOptionsMenu.
                    if(MyApplication.useSimpleShare()) {
                        toolbarShareButton.getIcon().setAlpha(255);
                        toolbarShareButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        shareButton.setAlpha(1f);
                    }
                } else {
                    // Any dismissal of this dialog, through OK or otherwise, finishes the screen.
                    new AlertDialog.Builder(RecordReviewActivity.this)
                            .setTitle("Error")
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage("An error has occurred processing your video, please try again.")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
            }

            @Override
            public void onProgress(int progress) {
                // processProgress is null once the unbinder has run in onDestroy, so late progress
                // callbacks are ignored.
                if(processProgress != null) processProgress.setProgress(progress);
            }
        };

        // The engine gets a Track built from the intent's bean, the input recordings and the
        // output path, and reports back through processListener.
        engine = new ProcessVideoRecordingEngine(
                this,
                processListener,
                new Track(mTrack),
                mRecordingFilenames,
                mOutputFilename,
                "watermark.png",
                false,
                0
        );

        engine.doProcessVideo();
        // Finish stays disabled until onProcessFinished reports success.
        finishButton.setEnabled(false);

        // In simple-share mode the share button is shown dimmed and disabled, and public is
        // preselected; otherwise sharing and the visibility choice are hidden.
        if(MyApplication.useSimpleShare()) {
            shareButton.setEnabled(false);
            shareButton.setAlpha(0.5f);
            publicButton.setChecked(true);
        }
        else {
            shareButton.setVisibility(View.GONE);
            publicButton.setVisibility(View.GONE);
            privateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review, menu);

        toolbarFinishButton = menu.findItem(R.id.action_finish);
        toolbarShareButton = menu.findItem(R.id.action_share);

        // Both toolbar actions start disabled; an alpha of 50 out of 255 dims the finish icon
        // until processing succeeds.
        toolbarFinishButton.setEnabled(false);
        toolbarFinishButton.getIcon().setAlpha(50);

        toolbarShareButton.setEnabled(false);

        if(MyApplication.useSimpleShare())
            toolbarShareButton.getIcon().setAlpha(50);
        else
            toolbarShareButton.setVisible(false);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back removes the listener and releases the engine before closing, then passes the track
        // to MyApplication.recordSong.
        Analytics.sendScreenActionEvent("Back To Record Screen");
        cancel();
        finish();

        MyApplication.recordSong(mTrack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Home acts like back, so it also releases the engine.
            case android.R.id.home:
                onBackPressed();
                break;
            // The toolbar share item does not check hasProcessed; it relies on the item staying
            // disabled until processing succeeds.
            case R.id.action_share:
                Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Toolbar");
                onShareClick();
                break;
            case R.id.action_finish:
                onFinishClick();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Analytics.sendScreenViewEvent("Preview");
    }

    @OnClick({R.id.share_button, R.id.share_button_holder})
    protected void onShareButtonClick() {
        // Taps are ignored until a thumbnail exists, that is, until processing has succeeded.
        if(hasProcessed()) {
            Analytics.sendScreenActionEvent("Share", "Type", "Others", "From", "Button");
            onShareClick();
        }
    }

    protected void onShareClick() {
        // Once this is set, a later Finish shows only the upload notice without offering to share
        // again.
        pressedShare = true;

        ShareManager.displayShareDialog(this, mOutputFilename, mTrack);
    }

    @OnClick(R.id.finishButton)
    protected void onFinishClick() {
        // Without simple share, uploadAndExit opens the share screen itself, so the prompt to
        // share is skipped.
        if(!MyApplication.useSimpleShare()) pressedShare = true;

        if(pressedShare) {
            // The upload starts on any dismissal of this notice, including a back press.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.recording_uploading)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            uploadAndExit();
                        }
                    }).show();
        } else {
            // Example: in simple-share mode with no share yet, "Not now" uploads and exits, while
            // "Share" opens the share dialog and sets pressedShare. The screen stays open, so a
            // second Finish then goes straight to the plain notice.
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
        // The caption is copied into the engine before pressUpload so the upload uses the text
        // currently typed.
        engine.setCaption(captionText.getText().toString());
        engine.setProcessed(true);
        engine.pressUpload();

        Analytics.sendScreenActionEvent("Save Recording",
                "Song", mTrack.song().title(),
                "Public", publicButton.isChecked()
        );

        // The listener is removed before finishing so no further engine callbacks reach this
        // closing screen.
        engine.removeListener(processListener);

        if(MyApplication.useSimpleShare()) {
            // In simple-share mode the visibility choice from publicButton is sent with the upload
            // details, and the user goes to the feed.
            DorviRaEngine.engine().uploadRecordingDetails(
                    mOutputFilename,
                    publicButton.isChecked(),
                    false,
                    false
            );

            finish();
            MyApplication.showFeed();
        } else {
            finish();

            // In the other mode the share screen receives the video, thumbnail, caption and track
            // instead.
            MyApplication.showRecordShareActivity(
                    mOutputFilename,
                    mThumbFilename,
                    captionText.getText().toString(),
                    mTrack
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // View fields are null after this, so the engine must stop calling back into this screen.
        unbinder.unbind();
        engine.removeListener(processListener);
    }

    /**
     * Removes this screen's listener and then releases the engine; back navigation calls this
     * before finishing.
     */
    public void cancel() {
        engine.removeListener(processListener);
        engine.release();
    }

    /**
     * True only after onProcessFinished has reported success.
     */
    public boolean hasProcessed() {
        return (mThumbFilename != null);
    }
}
