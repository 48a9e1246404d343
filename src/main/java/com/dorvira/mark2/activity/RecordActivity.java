/*
 * Runs the screen where the user records a take of a track: a camera preview, file downloads
 * through a recording engine, start, pause, resume and finish controls, and optional scrolling
 * lyrics. onPostResume resets the UI to STARTING, and after one second initPreview creates or
 * reuses the engine. The engine reports back through RecordListener, whose callbacks move setState
 * through LOADED, RECORDING, PAUSED and FINISHED. A light sensor toggles a low-light icon, and a
 * headset receiver warns while wired headphones are plugged in. onPause undoes what the resume
 * path set up.
 */
package com.dorvira.mark2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nhaarman.supertooltips.ToolTipView;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.layout.ProgressBarView;
import com.dorvira.mark2.layout.RecorderImageButton;
import com.dorvira.mark2.layout.lyrics.Lyrics;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.mark2.util.TooltipManager;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.record.RecordingEngineNew;

import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends BaseActivity implements SensorEventListener {

    /**
     * Stop stays disabled for this many milliseconds after each start or resume, so every recorded
     * segment lasts at least 3 seconds; disableButtonTimer enforces the delay.
     */
    private static int MIN_RECORDING_TIME = 3000; // minimum recording time in milliseconds

    @BindView(R.id.mainContainer) RelativeLayout mainContainer;
    @BindView(R.id.progressBar) ProgressBarView progressBar;
    @BindView(R.id.lyrics) Button lyricsButton;
    @BindView(R.id.vocals) Button vocalsButton;
    @BindView(R.id.lyricsHolder) ScrollView lyricsHolder;
    @BindView(R.id.bottomview) View bottomView;
    @BindView(R.id.light_icon) ImageView lightIcon;
    @BindView(R.id.light_value) TextView lightValue;

    // Recording controls
    @BindView(R.id.button_record) ImageView recordButton;
    @BindView(R.id.button_stop) ImageView stopButton;
    @BindView(R.id.button_finish) Button nextButton;
    @BindView(R.id.progress_text) TextView progressText;
    @BindView(R.id.cameraswitch) RecorderImageButton cameraSwitch;
    @BindView(R.id.flashswitch) RecorderImageButton flashSwitch;

    /**
     * setState maps each of these to a set of visible and enabled controls; only FINISHED leaves
     * the screen.
     */
    private enum State {STARTING, LOADING, LOADED, RECORDING, PAUSED, FINISHED}

    private Sensor mLightSensor;
    private SensorManager mSensorManager;
	private ToolTipView
        lyricsTooltip,
        vocalsTooltip,
        flashTooltip,
        brightnessTooltip;
    private Menu mMenu;

    /**
     * mHeadsetOn remembers the last observed plug state so the warning dialog appears only when a
     * headset goes from unplugged to plugged; the brightness flag is read once from settings and
     * cleared after that tooltip is first shown.
     */
    private boolean
        mHeadsetOn = false,
        mShowBrightnessTooltip = SettingsManager.getShowTooltip(SettingsManager.TOOLTIP_BRIGHTNESS);
    private AlertDialog headsetDialog;

    private Track track;
	private Lyrics lyrics;
    private RecordingEngineNew engine;
    private RecordListener listener;
    private HeadsetStateReceiver receiver;

    /**
     * Non-null while the minimum-recording delay is running; setState(RECORDING) uses this to
     * decide whether stop may be pressed.
     */
    private Timer disableButtonTimer;
    private Handler initDelayHandler;
    private Runnable initDelayRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        setupToolbar();
        ButterKnife.bind(this);

		// The intent must carry a serialized TrackBean under ITEM_DATA; the title is built from
		// its song title and artist name.
		track = new Track((TrackBean) getIntent().getSerializableExtra(Constants.ITEM_DATA));
        setTitle(track.bean().song().title() + " - " + track.bean().song().artistName());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        //Fix layout - bottom view height is modified to fit screen of any ratio
        RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();
        // On a 1080x1920 screen the bottom view gets 1920 - 1080 = 840 px, so the rest of the
        // screen is 1080 px high, as tall as it is wide.
        currentParams.height = height - width;
        bottomView.setLayoutParams(currentParams);

        // Setup brightness sensor
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without a light sensor; onPostResume checks for that before
        // registering.
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Raw readings are only displayed when IS_TEST is set; onSensorChanged writes them under
        // the same flag.
        if (MyApplication.IS_TEST) {
            lightValue.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPostResume() {
		super.onPostResume();

        Analytics.sendScreenViewEvent("Recorder");

        // Every resume starts from STARTING, so the controls are reset even if the activity was
        // paused mid-recording.
        setState(State.STARTING);

        initDelayHandler = new Handler();
        initDelayRunnable = new Runnable() {
            @Override
            public void run() {
                initPreview();
            }
        };
        // The runnable is kept so onPause can cancel it if the activity pauses within that second,
        // which stops initPreview from running after the engine was released.
        initDelayHandler.postDelayed(initDelayRunnable, 1000); // Slight delay before initializing the preview.

        if (mLightSensor != null) {
            // The last argument is the sampling period in microseconds, asking for readings about
            // once a second.
            mSensorManager.registerListener(this, mLightSensor, 1000000);
        }

        // Checked once directly so a headset that is already plugged in is warned about right
        // away; the receiver then reports later plug and unplug broadcasts.
        checkHeadsetOn();
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        receiver = new HeadsetStateReceiver();
        registerReceiver(receiver, receiverFilter);
	}

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
                checkHeadsetOn();
        }
    }

    private void checkHeadsetOn() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean headsetOn = am.isWiredHeadsetOn();
        // The dialog is only built on an off-to-on change, so a repeated plugged report leaves the
        // existing dialog alone instead of stacking a second one.
        if (headsetOn && headsetOn != mHeadsetOn) {
            headsetDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.unplug_headset))
                    .setMessage(R.string.message_unplug_headset)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (!headsetOn && headsetDialog != null && headsetDialog.isShowing()) {
            // Unplugging closes the warning if it is still on screen.
            headsetDialog.dismiss();
        }
        mHeadsetOn = headsetOn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                // Tooltips for lyrics and vocals only appear when their buttons are visible, which
                // setState ties to the track having lyrics or vocals.
                if (vocalsButton.getVisibility() == View.VISIBLE) {
                    showVocalsTooltip();
                }
                if (lyricsButton.getVisibility() == View.VISIBLE) {
                    showLyricsTooltip();
                }
                showFlashTooltip();
                showBrightnessTooltip();
                // Help is swapped for help_off so the same menu slot toggles the tooltips;
                // hideTooltips swaps them back.
                mMenu.findItem(R.id.action_help).setVisible(false);
                mMenu.findItem(R.id.action_help_off).setVisible(true);
                break;
            case R.id.action_help_off:
                hideTooltips();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called from the button handlers as well as the menu, so it relies on onCreateOptionsMenu
     * having already stored mMenu.
     */
    private void hideTooltips() {
        TooltipManager.removeTooltip(lyricsTooltip);
        TooltipManager.removeTooltip(vocalsTooltip);
        TooltipManager.removeTooltip(flashTooltip);
        TooltipManager.removeTooltip(brightnessTooltip);
        mMenu.findItem(R.id.action_help).setVisible(true);
        mMenu.findItem(R.id.action_help_off).setVisible(false);
    }

    private void showLyricsTooltip() {
        lyricsTooltip = TooltipManager.showToolTip(mainContainer, lyricsButton, getString(R.string.tooltip_lyrics));
    }

    private void showVocalsTooltip() {
        vocalsTooltip = TooltipManager.showToolTip(mainContainer, vocalsButton, getString(R.string.tooltip_vocals));
    }

    private void showFlashTooltip() {
        flashTooltip = TooltipManager.showToolTip(mainContainer, flashSwitch, getString(R.string.tooltip_flash));
    }
    private void showBrightnessTooltip() {
        brightnessTooltip = TooltipManager.showToolTip(mainContainer, lightIcon, getString(R.string.tooltip_brightness));
    }

    /**
     * Each case changes only the views it names, so any other view keeps whatever the previous
     * state left on it.
     */
    private void setState(State state) {
    	switch (state) {
    		case STARTING:
                hide(recordButton, stopButton, nextButton);
                show(progressText);
                disable(cameraSwitch, flashSwitch);
                // INVISIBLE rather than GONE keeps the layout positions fixed when a track lacks
                // lyrics or vocals.
                lyricsButton.setVisibility(track.hasXmlLyrics() ? View.VISIBLE : View.INVISIBLE);
                vocalsButton.setVisibility(track.hasVocals() ? View.VISIBLE : View.INVISIBLE);

                // Show some tooltips on first use
                if (lyricsButton.getVisibility() == View.VISIBLE && SettingsManager.getShowTooltip(SettingsManager.TOOLTIP_LYRICS)) {
                    showLyricsTooltip();
                    SettingsManager.setTooltipShown(SettingsManager.TOOLTIP_LYRICS);
                }
                if (vocalsButton.getVisibility() == View.VISIBLE && SettingsManager.getShowTooltip(SettingsManager.TOOLTIP_VOCALS)) {
                    showVocalsTooltip();
                    SettingsManager.setTooltipShown(SettingsManager.TOOLTIP_VOCALS);
                }
                // A max of 100 lets download percentages from onDownloadingFilesProgress feed
                // setBuffered directly, until onRecordStarted replaces the max with the recording
                // duration.
                progressBar.setMax(100);
    			break;
    		case LOADING:
                hide(recordButton, nextButton, stopButton);
                show(cameraSwitch, progressText);
    			break;
            case LOADED:
                hide(stopButton, nextButton, progressText);
                show(recordButton);
                // Marks the buffer full, since LOADED is also reached without any download
                // progress when initPreview reuses an engine whose files are ready.
                progressBar.setBuffered(100);
                break;
    		case PAUSED:
                hide(stopButton, progressText);
                show(recordButton, nextButton);
                // Pausing before the minimum time has passed cancels the pending RECORDING
                // re-apply; the next record press cancels and replaces the timer anyway.
                if (disableButtonTimer != null) disableButtonTimer.cancel();
    			break;
            case RECORDING:
                hide(recordButton, nextButton, progressText);
                disable(lyricsButton, vocalsButton, cameraSwitch, flashSwitch);
                show(stopButton);
                // During the 3-second minimum the timer is still set, so stop appears but greyed
                // out. When the timer task clears the field and re-applies RECORDING, stop becomes
                // usable. Example: a start at t=0 ms gets a disabled stop from onRecordStarted,
                // which is enabled at t=3000 ms.
                if (disableButtonTimer == null) {
                    enable(stopButton);
                } else {
                    disable(stopButton);
                }
                break;
            case FINISHED:
                if (disableButtonTimer != null) disableButtonTimer.cancel();
                Analytics.sendScreenActionEvent("Show Preview");
                // The activity closes here; onRecordStopped then opens the review screen with the
                // recorded files.
                finish();
                break;
    	}
	}

    /**
     * Showing a view also re-enables it at full opacity, undoing an earlier disable; hide only
     * changes visibility.
     */
    private void show(View... views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
            setEnabled(v, true);
        }
    }

    private void hide(View... views) {
        for (View v : views)
            v.setVisibility(View.INVISIBLE);
    }

    private void disable(View... views) {
        for (View v : views)
            setEnabled(v, false);
    }

    private void enable(View... views) {
        for (View v : views)
            setEnabled(v, true);
    }

    // Utility method to enable/disable the ImageButtons in the same way as the Buttons
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // A disabled view is drawn at 30% opacity.
        view.setAlpha(enabled ? 1f : 0.3f);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for the help toggling in onOptionsItemSelected and hideTooltips.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_recorder, menu);
        return true;
	}
	
	/**
	 * The first call creates the engine, which then reports download progress through listener. On
	 * later resumes the existing engine is reused, and if its files are already there, the screen
	 * goes straight to LOADED and the lyrics view is rebuilt. The preview surface is attached on
	 * every call because onPause releases the engine.
	 */
	private void initPreview() {
        setState(State.LOADING);
    	if (engine == null) {
            listener = new RecordListener();
			engine = new RecordingEngineNew(this, listener, track);
		} else if (engine.filesDownloaded()) {
            setState(State.LOADED);
            setupLyrics();
        }
		engine.setPreviewSurface((ViewGroup) findViewById(R.id.camera_preview));
	}

    @OnClick({R.id.lyrics, R.id.vocals})
    public void onLyricsPressed(Button button) {
        hideTooltips();
        // Only the selection flips here; vocals selection is read when recording starts, and
        // lyrics selection when recording starts or pauses.
        button.setSelected(!button.isSelected());
    }

    @OnClick(R.id.button_record)
    public void onRecordPressed() {
        hideTooltips();
        // hasStarted separates resuming after a pause from the first start; only the first start
        // passes the vocals choice to the engine.
        if (engine.hasStarted()) {
            Analytics.sendScreenActionEvent("Resume Recording", "Song", track.bean().song().title());
            engine.resumeRecording();
        } else {
            Analytics.sendScreenActionEvent(
                    "Start Recording", "Song", track.bean().song().title(),
                    "Camera", (engine.isFrontFacing() ? "FRONT" : "BACK")
            );
            engine.startRecording(vocalsButton.isSelected(), false);
        }
        // Both buttons stay greyed until the engine reports back. The timer task runs on the
        // timer's own thread, so it clears the field there and hops to the UI thread to re-apply
        // RECORDING, which enables stop.
        disable(stopButton, recordButton);
        if (disableButtonTimer != null) disableButtonTimer.cancel();
        disableButtonTimer = new Timer();
        disableButtonTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    disableButtonTimer = null;
                    RecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setState(State.RECORDING);
                        }
                    });
                }
            },
            MIN_RECORDING_TIME
        );
    }
	@OnClick(R.id.button_stop)
    public void onStopPressed() {
		// Only asks the engine to pause; the UI switches to PAUSED when onRecordPaused arrives.
		engine.pauseRecording();
        Analytics.sendScreenActionEvent("Pause Recording", "Song", track.bean().song().title());
    }

    @OnClick(R.id.button_finish)
    public void onFinishPressed() {
        // The screen closes when the engine answers with onRecordStopped.
        engine.finishRecording();
    }

    @OnClick(R.id.cameraswitch)
    public void onCameraSwitchPressed() {
        hideTooltips();
        engine.toggleCamera();
    }

    @OnClick(R.id.flashswitch)
    public void onFlashPressed() {
        hideTooltips();
        engine.switchFlash();
    }
	
	@Override
	public void onPause() {
		super.onPause();
        // Undoes the sensor, receiver, lyrics, timer and pending init from the resume path; the
        // released engine object is kept so initPreview can reuse it.
        mSensorManager.unregisterListener(this);
        unregisterReceiver(receiver);
        if (lyrics != null) lyrics.destroy();
        lyrics = null;
        if (disableButtonTimer != null) disableButtonTimer.cancel();
        disableButtonTimer = null;
		if (engine != null) engine.release();
        if (initDelayHandler != null) initDelayHandler.removeCallbacks(initDelayRunnable);
	}

	/**
	 * Called on each move to LOADED, so a resumed screen gets a fresh Lyrics bound to lyricsHolder
	 * when the track has XML lyrics.
	 */
	private void setupLyrics() {
		if (lyrics != null) {
            lyrics.destroy();
        }
		if (track.hasXmlLyrics()) {
            lyrics = new Lyrics(this, track.xmlLyricsFilename(), lyricsHolder);
        }
	}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rounds the reading. At exactly the threshold the icon stays visible but the tooltip is
        // not triggered, because the two checks use > and < respectively.
        int value = Math.round(event.values[0]);
        if (MyApplication.IS_TEST) lightValue.setText("" + value);
        lightIcon.setVisibility(value > MyApplication.lowLightThreshold() ? View.INVISIBLE : View.VISIBLE);
        // The brightness tooltip appears at most once per activity instance, on the first dim
        // reading, and is then recorded in settings.
        if (mShowBrightnessTooltip && value < MyApplication.lowLightThreshold()) {
            showBrightnessTooltip();
            SettingsManager.setTooltipShown(SettingsManager.TOOLTIP_BRIGHTNESS);
            mShowBrightnessTooltip = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Engine events arrive here, and each one updates the progress bar or lyrics before calling
	 * setState, so the engine, not the button handlers, decides when the UI changes state.
	 */
	private class RecordListener implements RecordingEngineNew.RecordingEngineNewListener {

		@Override
		public void onDownloadingFilesProgress(int percent) {
			progressBar.setBuffered(percent);
            progressText.setText(percent + "%");
		}

		@Override
		public void onDownloadingFilesCompleted() {
            Analytics.sendScreenActionEvent("Download Complete", "Song", track.bean().song().title());
			setState(State.LOADED);
			setupLyrics();
		}

		@Override
		public void onRecordStarted(long start, long audioStart, long duration) {
			// The bar is rescaled from percentages to the take's duration, and lyrics start at
			// audioStart only if the lyrics button is selected.
			progressBar.setMax(duration);
			progressBar.setStart(start);
            if (lyrics != null && lyricsButton.isSelected()) lyrics.start(audioStart);
            setState(State.RECORDING);
		}

		@Override
		public void onRecordPaused() {
			if (lyrics != null && lyricsButton.isSelected()) lyrics.pause();
			setState(State.PAUSED);
		}

		@Override
		public void onRecordStopped(String[] videoPaths, String audioPath) {
            // FINISHED calls finish first; the review screen is then opened with the video
            // segments and audio file.
            setState(State.FINISHED);
            MyApplication.showRecordReviewActivity(videoPaths, audioPath, track.bean());
		}

		@Override
		public void onProgress(long progress) {
			progressBar.setProgress(progress);
		}

		@Override
		public void onDownloadingFilesError(Throwable t) {
            // The dialog closes the activity when it is dismissed, whether by OK or otherwise.
            new AlertDialog.Builder(RecordActivity.this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(getString(R.string.error_downloading_files_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).create()
            .show();
            DorviRaLog.e(DorviRaEngine.LOG_RECORD, "File download error.");
            Analytics.sendError("File download", t.toString());
		}

		@Override
		public void onRecordError(int what, String error) {
            // The UI is put into PAUSED before the error dialog, which then closes the activity
            // when dismissed.
            setState(State.PAUSED);
            new AlertDialog.Builder(RecordActivity.this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(getString(R.string.error_recording_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).create()
            .show();
        }

        @Override
        public void onFlashAvailableChanged(boolean available) {
            // The flash switch follows the engine's report, and its first-use tooltip only appears
            // once flash is available.
            setEnabled(flashSwitch, available);
            if (available && SettingsManager.getShowTooltip(SettingsManager.TOOLTIP_FLASH)) {
                showFlashTooltip();
                SettingsManager.setTooltipShown(SettingsManager.TOOLTIP_FLASH);
            }
        }
    }

}
