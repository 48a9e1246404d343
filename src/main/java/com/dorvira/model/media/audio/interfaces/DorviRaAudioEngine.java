package com.dorvira.model.media.audio.interfaces;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;

/**
 * Top level audio engine abstraction. The engine creates players for a given audio format.
 */
public interface DorviRaAudioEngine
{
    /**
     * Codes are not in numeric order, and callers switch on the values, so a new code must not
     * reuse any number in this block.
     */
    int ERROR_INVALID_SOURCE                = 10;
    int ERROR_PLAYER_NOT_READY              = 11;
    int ERROR_CANNOT_FIND_FILES             = 15;
    int ERROR_AUDIO_LIBRARY_NOT_INITIALISED = 16;

    int ERROR_NOT_ENOUGH_BANDWIDTH = 13;
    int ERROR_PLAYER_CANNOT_PREPARE = 14;
    int ERROR_RECORDER_CANNOT_PREPARE = 17;
    int ERROR_RECORDER_CANNOT_START = 19;
    int ERROR_RECORDER_CANNOT_STOP = 20;
    int ERROR_RECORDER_CANNOT_RELEASE = 21;
    int ERROR_CONNECTIVITY_LOST = 18;

    interface Listener {
        void onError(int errorCode, String error);
    }

    /**
     * Create a player
     *
     * @param listener          Listener for the player's events
     * @param format            Which AudioFormat?
     * @param sourceFn          Filename to use
     *
     * @return DorviRaPlayer
     * @throws java.io.InvalidObjectException
     */
    @NotNull
    DorviRaPlayer createPlayer(
            DorviRaMediaObject.Listener listener,
            AudioFormat format,
            String sourceFn
    ) throws InvalidObjectException;

    /**
     * Audio formats known to the engine, each with its file suffix
     */
    enum AudioFormat {
        UNKNOWN(""),

        WAV("wav"),
        VORBIS("ogg"),
        MP4("mp4"),
        AMR("amr"),
        AAC("aac"),
        MP3("mp3"),
        STREAMING("streaming");

        /**
         * Each suffix is distinct, so find() maps a suffix back to exactly one constant.
         */
        private final String mSuffix;

        AudioFormat(final String suffix) {
            mSuffix = suffix;
        }

        public String suffix() {
            return mSuffix;
        }

        /**
         * Matching ignores case, so "MP3" finds MP3; any unmatched extension gives UNKNOWN, never
         * null.
         */
        public static AudioFormat find(String extension) {
            for (AudioFormat enum_el : AudioFormat.values()) {
                if (enum_el.suffix().equalsIgnoreCase(extension)) {
                    return enum_el;
                }
            }
            return UNKNOWN;
        }

        /**
         * Because suffixes are distinct, find(mSuffix) returns this constant itself, so only MP4
         * counts as video.
         */
        public boolean isVideoFormat() {
            AudioFormat format = find(mSuffix);

            return format == MP4;
        }
    }
}
