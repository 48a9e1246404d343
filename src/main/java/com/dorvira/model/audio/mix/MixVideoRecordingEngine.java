/*
 * Video variant of MixRecordingEngine that adds no behaviour. The video file becomes the recording
 * filename, so the parent's null check still applies to it.
 */
package com.dorvira.model.audio.mix;

import android.app.Activity;

import com.dorvira.model.data.track.Track;

import org.jetbrains.annotations.NotNull;

public class MixVideoRecordingEngine  extends MixRecordingEngine{

    public MixVideoRecordingEngine(@NotNull Activity activity, @NotNull Track track, @NotNull String videoRecordingFilename, boolean headsetUsed, long battleId) {
        super(activity, track, videoRecordingFilename, headsetUsed, battleId);
    }
}
