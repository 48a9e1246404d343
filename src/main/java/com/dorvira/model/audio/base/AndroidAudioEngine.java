/*
 * Supplies the Android MediaPlayer-based player to the AudioEngine base: doCreatePlayer builds an
 * AndroidAudioPlayer from the given listener, format and file name and never returns null.
 */
package com.dorvira.model.audio.base;

import com.dorvira.model.media.audio.base.AudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;
import com.dorvira.model.media.audio.interfaces.DorviRaPlayer;

import org.jetbrains.annotations.NotNull;

public class AndroidAudioEngine extends AudioEngine implements DorviRaAudioEngine {
  @NotNull @Override protected DorviRaPlayer doCreatePlayer(DorviRaMediaObject.Listener listener, DorviRaAudioEngine.AudioFormat format, String filename) {
    return new AndroidAudioPlayer(listener,format,filename);
  }
}
