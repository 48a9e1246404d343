/*
 * Base class for recorders. It keeps the target file and format, and its final stateRunning and
 * stateStopping make every recording end in Finished after a stop, instead of returning to
 * Prepared as a player does.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;
import com.dorvira.model.media.audio.interfaces.DorviRaRecorder;

import org.jetbrains.annotations.NotNull;

public abstract class Recorder extends MediaObject implements DorviRaRecorder
{
	protected final String mRecordFilename;
	protected DorviRaAudioEngine.AudioFormat mRecordFormat;

	Recorder(DorviRaMediaObject.Listener listener, DorviRaAudioEngine.AudioFormat format, String filename)
	{
		super(listener);
		mRecordFilename = filename;
		mRecordFormat = format;
	}
	
	@Override
	@NotNull
	final MediaStateBase stateRunning() {
		return new RecordStateRunning(this);
	}

	@Override
	@NotNull
	final MediaStateBase stateStopping() {
		return new RecordStateStopping(this);
	}

	@Override
	@NotNull
	public String toString(){
		return "Recorder Base";
	}

	@Override
	public abstract long doDuration();

}
