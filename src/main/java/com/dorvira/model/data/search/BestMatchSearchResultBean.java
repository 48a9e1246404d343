/*
 * Bean for a best-match result that carries only its id; the package-private constructor limits
 * creation to this package.
 */
package com.dorvira.model.data.search;

import com.dorvira.model.data.DorviRaDataBean;

public class BestMatchSearchResultBean extends DorviRaDataBean {

    BestMatchSearchResultBean(long id) {
        super(id);
    }

}
