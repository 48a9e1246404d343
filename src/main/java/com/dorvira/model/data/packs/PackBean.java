/*
 * Stores a Pack's data and adds no fields to DorviRaCategoryDBDataBean. Its two constructors start
 * from a bare id or from an existing parent bean.
 */
package com.dorvira.model.data.packs;

import com.dorvira.model.data.database.DorviRaCategoryDBDataBean;

public class PackBean extends DorviRaCategoryDBDataBean {
	PackBean(long id) {
		super(id);
	}

	protected PackBean(DorviRaCategoryDBDataBean parent) {
		super(parent);
	}
}
