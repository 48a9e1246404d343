/*
 * Recorder subtype built from both a play pair and a record pair of format and filename. Recorder
 * receives the record pair, so this type follows the recorder flow that ends in Finished.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;

public abstract class KaraokeRecorder extends Recorder {
	protected KaraokeRecorder(DorviRaMediaObject.Listener listener, DorviRaAudioEngine.AudioFormat playFormat, String playFilename, DorviRaAudioEngine.AudioFormat recordFormat, String recordFilename) {
		super(listener, recordFormat, recordFilename);
	}
}
