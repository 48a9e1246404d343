/*
 * Bean storing a hashtag's name next to the id held by its superclass; Hashtag reads and writes
 * mName directly within the package.
 */
package com.dorvira.model.data.hashtag;

import com.dorvira.model.data.database.DorviRaAudioDBDataBean;

public class HashtagBean extends DorviRaAudioDBDataBean
{

	String	mName;

	public HashtagBean(long id) {
		super(id);
	}

	public String name() {
		return mName;
	}

	protected void setName(String name) {
		mName = name;
	}
}
