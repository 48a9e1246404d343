/*
 * Bean holding an instrument's name beside the inherited id; Instrument writes mName during JSON
 * extraction and reads it through name().
 */
package com.dorvira.model.data.instrument;

import com.dorvira.model.data.database.DorviRaUniqueDBDataBean;

public class InstrumentBean extends DorviRaUniqueDBDataBean
{

	String	mName;

	InstrumentBean(long id) {
		super(id);
	}

	protected InstrumentBean(InstrumentBean data) {
		super(data);
	}

	public String name() {
		return mName;
	}

}
