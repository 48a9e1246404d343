/*
 * Bean that owns one list, built by the subclass's createList.
 */
package com.dorvira.model.data.database;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.DorviRaDataList;

public abstract class DorviRaDBListDataBean extends DorviRaDataBean
{
    protected final DorviRaDataList mList;

    protected DorviRaDBListDataBean(long id )
    {
        super( id );
        mList = createList();
    }

    protected DorviRaDBListDataBean( DorviRaDBListDataBean bean )
    {
        super( bean );
        // A copy gets a new list from createList; the source bean's elements are not copied.
        mList = createList();
    }

    /**
     * Called from the constructors, before the subclass's own fields are initialized.
     */
    protected abstract DorviRaDataList createList();

    protected abstract < T extends DorviRaDataList> T list();

}
