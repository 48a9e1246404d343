/*
 * Serializable base record with an immutable id and an expiry date string; the copy constructor
 * copies only the id.
 */
package com.dorvira.model.data;

import java.io.Serializable;

public class DorviRaDataBean<T extends DorviRaDataBean<T>> implements Serializable
{
	private final long mId;
	private String mExpiryDate;

	protected DorviRaDataBean(long id) {

		mId = id;
	}

	protected DorviRaDataBean(DorviRaDataBean data) {

		mId = data.mId;
	}

	public long id() {

		return mId;
	}

	public String expiryDate() {

		return mExpiryDate;
	}
}
