/*
 * SongTracks is the list of Track objects for one song, kept in a SongTracksBean under the song's
 * id. It can be built from a SongBean's track beans, and invalidate() simply empties it.
 */
package com.dorvira.model.data.song.tracks;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.song.SongBean;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.track.TrackBean;

public class SongTracks extends DorviRaDBListData {
	
	public final static String JSON_TYPE = "songs_tracks";
	public final static String SONG_ID = "song_id";
	public final static String TRACK_ID = "track_id";
	
    protected SongTracks(long songId) {
        super(songId);
    }
    
    /**
     * Each TrackBean is wrapped in a new Track and appended in the song's own order.
     */
    public SongTracks(SongBean song) {
		super(song.id());
        for (TrackBean track : song.tracks()) {
            bean().list().add(new Track(track));
        }
	}

    protected SongTracks(SongTracksBean info) {
        super(info);
    }

    /**
     * Invalidating only empties the list in memory.
     */
    @Override
    public void invalidate() {
        clear();
    }

    @Override
    public Track get(int index) {
        return bean().list().get(index);
    }

    @Override
    public void clear() {
        bean().list().clear();
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new SongTracksBean(id);
    }
    
    /**
     * This cast holds because createBean always builds a SongTracksBean.
     */
    @Override
    public SongTracksBean bean() {
    	return (SongTracksBean)mBean;
    }

}
