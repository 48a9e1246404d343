/*
 * Bean for GenreSongs whose list is a SongList; list() casts the inherited mList, so createList
 * must keep returning a SongList.
 */
package com.dorvira.model.data.genre.songs;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.song.SongList;

public class GenreSongsBean extends DorviRaDBListDataBean
{

	GenreSongsBean(long id) {
		super(id);
	}

	@Override
	protected DorviRaDataList createList() {
		return new SongList();
	}

	@Override
	public SongList list() {
		return (SongList) mList;
	}

}
