/*
 * Adds the genre-specific auto-tag flag to the category bean; Genre sets mAutoTag directly from
 * JSON, and the protected constructor builds a bean from an existing category bean.
 */
package com.dorvira.model.data.genre;

import com.dorvira.model.data.database.DorviRaCategoryDBDataBean;

@SuppressWarnings("UnusedDeclaration")
public class GenreBean extends DorviRaCategoryDBDataBean {

	/* Non-mutable attributes */
	boolean          mAutoTag;

    public boolean getAutoTag() {
        return mAutoTag;
    }

	GenreBean(long id) {
        super(id);
    }

	protected GenreBean(DorviRaCategoryDBDataBean genreBean) {
		super(genreBean);
	}
}
