package com.dorvira.mark2;

import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;

/**
 * Recording formats the app asks the engine for.
 */
public class ApplicationSettings {
    public static final DorviRaAudioEngine.AudioFormat AUDIO_RECORDING_FORMAT = DorviRaAudioEngine.AudioFormat.AAC;
    /** The camera recorder writes MPEG-4 files. */
    public static final DorviRaAudioEngine.AudioFormat VIDEO_RECORDING_FORMAT = DorviRaAudioEngine.AudioFormat.MP4;
}
