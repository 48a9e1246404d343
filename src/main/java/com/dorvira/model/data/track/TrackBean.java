/*
 * Holds one track's parsed state. The fields are package-private so Track fills them straight from
 * server JSON and from its parent Song, and the getters here only read them back.
 */
package com.dorvira.model.data.track;

import com.dorvira.model.data.database.DorviRaAudioDBDataBean;
import com.dorvira.model.data.song.SongBean;

public class TrackBean extends DorviRaAudioDBDataBean {
    String mInstrumentType;
    String mInstrumentString;
    long mInstrumentId;
    long mSongId;
    boolean mHasXmlLyrics;
    boolean mHasVocals;
    /**
     * Local paths cached by Track. They stay "" until the bean is complete and are worked out
     * again whenever null or empty.
     */
    String mVocalsFilename;
    String mXmlLyricsFilename;
    String mXmlLyricsUrl;
    String mVocalVideoUrl;
    String mRecordingsCount;
    String mPlayCount;
    boolean mIsOriginalVersion = false;
    boolean mUnlockable = false;
    /**
     * Free-preview range from the server. Track treats an end not after the start as start plus
     * 30000: start 5000, end 0 gives 35000.
     */
    long mFreeVersionStart;
    long mFreeVersionEnd;
    public boolean mExplicit;
    /**
     * Track.setSong sets this together with mSongId.
     */
    SongBean mSongBean;

    public TrackBean(long id) {
        super(id);
    }

    /**
     * Returns mInstrumentString, which Track.parse with a parent Song fills from the JSON "name"
     * key.
     */
    public String instrumentType() {
        return mInstrumentString;
    }

    public long instrumentId() {
        return mInstrumentId;
    }

    public long songId() {
        return mSongId;
    }

    public boolean isOriginalVersion() {
        return mIsOriginalVersion;
    }

    public String recordingsCount() {
        return mRecordingsCount;
    }

    public String listensCount() {
        return mPlayCount;
    }

    public String xmlLyricsUrl() {
        return mXmlLyricsUrl;
    }

    public String xmlLyricsFilename() {
        return mXmlLyricsFilename;
    }

    public boolean hasXmlLyrics() {
        return mHasXmlLyrics;
    }

    public boolean hasVocals() {
        return mHasVocals;
    }

    public String vocalsFilename() {
        return mVocalsFilename;
    }

    public boolean isUnlockable() {
        return mUnlockable;
    }

    public boolean isExplicit() {
        return mExplicit;
    }

    public SongBean song() {
        return mSongBean;
    }
}
