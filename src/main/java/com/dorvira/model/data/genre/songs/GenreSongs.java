/*
 * Abstract base for genre song lists, mirroring GenreRecordings for Song objects: GenreSongsBean
 * owns a SongList, add replaces any song with the same id, and invalidate and clear both empty the
 * list. The subclasses GenreAllSongs and GenreTopSongs add a JSON type, key constants and
 * constructors.
 */
package com.dorvira.model.data.genre.songs;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.user.UserBean;

public abstract class GenreSongs extends DorviRaDBListData
{

	protected GenreSongs(GenreSongsBean data) {
		super(data);
	}

	protected GenreSongs(long id) {
		super(id);
	}

	public GenreSongs(UserBean bean) {
		super(bean.id());

	}

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new GenreSongsBean(id);

	}

	@Override
	public GenreSongsBean bean() {
		return (GenreSongsBean) mBean;
	}

	@Override
	public void invalidate() {
		clear();
	}

	@Override
	public void clear() {
		bean().list().clear();

	}

	@Override
	public Song get(int i) {
		return bean().list().get(i);
	}

	public void add(Song song) {

		// Removes an existing entry with the same id first, so a song id appears once among songs
		// added here.
		remove(song);
		bean().list().add(song);
	}

	void remove(Song song) {
		// Compares ids and breaks after the first removal, so at most one song is removed.
		for (Song s : bean().list())
		{
			if (s.id() == song.id())
			{
				bean().list().remove(s);
				break;
			}
		}
	}

}
