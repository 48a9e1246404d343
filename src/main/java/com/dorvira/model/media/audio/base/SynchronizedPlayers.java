/*
 * Player subtype that takes two pairs of play format and filename. Player receives the first pair,
 * so this type follows the player flow of returning to Prepared after each stop.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;
import com.dorvira.model.media.audio.interfaces.DorviRaPlayer;

abstract class SynchronizedPlayers extends Player implements DorviRaPlayer {
	protected SynchronizedPlayers(
		DorviRaMediaObject.Listener listener,
		DorviRaAudioEngine.AudioFormat playFormat, 
			String playFilename, 
		DorviRaAudioEngine.AudioFormat playFormat2, 
			String playFilename2) {
		super(listener, playFormat, playFilename);
	}
}
