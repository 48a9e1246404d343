/*
 * ArrayList of data objects with a linear search by id that returns the first match or null.
 */
package com.dorvira.model.data;

import java.util.ArrayList;

public class DorviRaDataList<T extends DorviRaData> extends ArrayList<T> {

	public DorviRaData find(long id) {

		for (T element : this) {
			if (element.id() == id)
				return element;
		}

		return null;
	}
}
