/*
 * Base for playback engines built over stored audio data. Its only addition is that stateError
 * builds a PlaybackStateError for this engine.
 */
package com.dorvira.model.audio.playback;

import android.app.Activity;

import com.dorvira.model.audio.base.PlaybackEngineBase;
import com.dorvira.model.audio.base.PlaybackStateBase;
import com.dorvira.model.data.database.DorviRaAudioDBData;

import org.jetbrains.annotations.NotNull;

public abstract class PlaybackEngine extends PlaybackEngineBase {
    PlaybackEngine(Activity activity, DorviRaAudioDBData data) {
        super(activity, data);
    }

    @NotNull
    @Override
    public PlaybackStateBase stateError(int errorCode, String errorString) {
        return new PlaybackStateError(this, errorCode, errorString);
    }
}
