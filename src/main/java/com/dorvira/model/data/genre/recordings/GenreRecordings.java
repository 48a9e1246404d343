/*
 * Holds an ordered set of recordings attached to one id, kept in a GenreRecordingsBean's
 * RecordingList; callers add recordings, read them by index and clear them. add first removes any
 * entry sharing the new recording's id, so repeated adds replace rather than duplicate.
 */
package com.dorvira.model.data.genre.recordings;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaDBListData;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.user.UserBean;

public class GenreRecordings extends DorviRaDBListData
{
	public static final String	JSON_TYPE	= "genre_recordings";

	protected GenreRecordings(GenreRecordingsBean data) {
		super(data);
	}

	public GenreRecordings(long id) {
		super(id);
	}

	public GenreRecordings(UserBean bean) {
		super(bean.id());

	}

	public static final String	GENRE_ID		= DorviRaEngine.getJSONKey("genre_id", "genre");
	public static final String	RECORDING_ID	= DorviRaEngine.getJSONKey("recording_id", "recording");

	@Override
	protected DorviRaDataBean createBean(long id) {
		return new GenreRecordingsBean(id);

	}

	@Override
	public GenreRecordingsBean bean() {
		return (GenreRecordingsBean) mBean;
	}

	@Override
	public void invalidate() {
		// Invalidating drops every held recording rather than marking them stale.
		clear();
	}

	@Override
	public void clear() {
		bean().list().clear();
	}

	@Override
	public Recording get(int i) {
		return bean().list().get(i);
	}

	public void add(Recording recording) {
		// Removing first keeps one entry per id, so adding a recording whose id is already present
		// drops the old object before the new one is added.
		remove(recording);
		bean().list().add(recording);
	}

	void remove(Recording recording) {
		// Matches on id, not object identity, and stops after the first match, so at most one
		// entry goes per call.
		for (Recording r : bean().list())
		{
			if (r.id() == recording.id())
			{
				bean().list().remove(r);
				break;
			}
		}
	}
}
