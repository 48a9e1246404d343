package com.dorvira.model.media.audio.interfaces;

/**
 * RecorderNew builds the filename as its base name, a dot and the record format suffix.
 */
public interface DorviRaRecorder extends DorviRaMediaObject {
    /**
     * Get the filename of the recording for this recorder
     */
    String recordingFilename();

    /**
     * Is the recording running at the moment
     */
    boolean isRecording();
}
