/*
 * SongTracksBean is the bean for a song's tracks list, whose list holds Track entries.
 */
package com.dorvira.model.data.song.tracks;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.track.Track;

public class SongTracksBean extends DorviRaDBListDataBean {

    SongTracksBean(long songId) {
        super(songId);
    }

    /**
     * Each bean gets a new, empty list of tracks, which list() then returns.
     */
    @Override
    protected DorviRaDataList createList() {
        return new DorviRaDataList<Track>();
    }
    
    @Override
    protected DorviRaDataList<Track> list() {
    	return mList;
    }
}
