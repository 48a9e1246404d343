/*
 * GenreSongs variant tagged with the JSON type genre_all_songs, built from a genre bean's id and
 * exposing the genre and song JSON key names.
 */
package com.dorvira.model.data.genre.songs.all;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.genre.GenreBean;
import com.dorvira.model.data.genre.songs.GenreSongs;

public class GenreAllSongs extends GenreSongs
{

	public static final String	JSON_TYPE	= "genre_all_songs";

	GenreAllSongs(long id) {
		super(id);
	}

	public GenreAllSongs(GenreBean parent) {
		super(parent.id());
	}

	/**
	 * Key names come from DorviRaEngine.getJSONKey, given both a long and a short form.
	 */
	public static final String	GENRE_ID	= DorviRaEngine.getJSONKey("genre_id", "genre");
	public static final String	SONG_ID		= DorviRaEngine.getJSONKey("song_id", "song");

}
