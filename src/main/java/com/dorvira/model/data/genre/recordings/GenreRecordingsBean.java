/*
 * Bean backing GenreRecordings: its list is created as a RecordingList, and list() narrows the
 * inherited mList to that type.
 */
package com.dorvira.model.data.genre.recordings;

import com.dorvira.model.data.DorviRaDataList;
import com.dorvira.model.data.database.DorviRaDBListDataBean;
import com.dorvira.model.data.genre.GenreBean;
import com.dorvira.model.data.recording.RecordingList;

public class GenreRecordingsBean extends DorviRaDBListDataBean
{
	GenreRecordingsBean(long id) {
		super(id);
	}

	/**
	 * Uses the parent genre bean's id as this bean's id.
	 */
	protected GenreRecordingsBean(GenreBean parent) {
		super(parent.id());
	}

	@Override
	protected DorviRaDataList createList() {
		return new RecordingList();

	}

	@Override
	public RecordingList list() {
		return (RecordingList) mList;
	}

}
