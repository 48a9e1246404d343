/*
 * Base for data objects that wrap a list kept in their bean. size reads that list, and subclasses
 * provide element access, invalidation and clearing.
 */
package com.dorvira.model.data.database;

import com.dorvira.model.data.DorviRaData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DorviRaDBListData extends DorviRaData
{
    protected DorviRaDBListData( DorviRaDBListDataBean bean )
    {
        super(bean);
    }

    protected DorviRaDBListData( long id )
    {
        super(id);
    }

    /**
     * Does nothing, so list objects take no non-mutable fields from JSON.
     */
    @Override
    protected void doExtractNonMutableElementsFromJSON( JSONObject json ) throws JSONException
    {}

    @Override
    public DorviRaDBListDataBean bean()
    {
        return (DorviRaDBListDataBean) mBean;
    }

    public int size()
    {
        return ((DorviRaDBListDataBean)mBean).list().size();
    }

    public abstract <T extends DorviRaData> T get( int i );

    public abstract void invalidate();
    public abstract void clear();
}
