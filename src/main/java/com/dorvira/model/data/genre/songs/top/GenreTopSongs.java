/*
 * GenreSongs variant tagged with the JSON type genre_top_songs; it can be built from an existing
 * GenreSongsBean, a raw id or a genre bean's id, and it defines the genre and song JSON key names.
 */
package com.dorvira.model.data.genre.songs.top;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.genre.GenreBean;
import com.dorvira.model.data.genre.songs.GenreSongs;
import com.dorvira.model.data.genre.songs.GenreSongsBean;

public class GenreTopSongs extends GenreSongs
{

	public static final String	JSON_TYPE	= "genre_top_songs";

	protected GenreTopSongs(GenreSongsBean data) {
		super(data);
	}

	public GenreTopSongs(long id) {
		super(id);
	}

	public GenreTopSongs(GenreBean bean) {
		super(bean.id());
	}

	/**
	 * Evaluated once, at class load, through DorviRaEngine.getJSONKey.
	 */
	public static final String	GENRE_ID	= DorviRaEngine.getJSONKey("genre_id", "genre");
	public static final String	SONG_ID		= DorviRaEngine.getJSONKey("song_id", "song");

}
