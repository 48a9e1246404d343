/*
 * Base for single data items whose bean records an expiry time and a completeness flag, both set
 * by JSON extraction. It also keeps an in-memory flag that tells whether details were loaded.
 */
package com.dorvira.model.data.database;

import com.dorvira.model.data.DorviRaData;
import com.dorvira.model.data.DorviRaDataBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DorviRaUniqueDBData extends DorviRaData
{
    private boolean mHasDetails = false;

    protected DorviRaUniqueDBData( long id )
    {
        super(id);
    }

    protected DorviRaUniqueDBData( DorviRaDataBean bean )
    {
        super(bean);
    }

    public boolean isComplete()
    {
        return ((DorviRaUniqueDBDataBean)bean()).mIsComplete;
    }

    public void setHasDetails()
    {
        mHasDetails = true;
    }

    protected boolean hasDetails()
    {
        return mHasDetails;
    }

    /**
     * Order matters: the expiry is set first, and the item is marked complete only if the subclass
     * hook returns without a JSONException.
     */
    protected final void extractMutableElementsFromJSON(JSONObject json, String expiryTime) throws JSONException
    {
        ((DorviRaUniqueDBDataBean)bean()).setExpiryTime( expiryTime );
        doExtractMutableElementsFromJSON(json);
        ((DorviRaUniqueDBDataBean)bean()).setIsComplete( true );
    }

    /**
     * The superclass pass runs first, then the mutable fields with their expiry.
     */
    protected final void extractAllElementsFromJSON(JSONObject json, String expiryTime) throws JSONException
    {
        super.extractAllElementsFromJSON(json);
        extractMutableElementsFromJSON( json, expiryTime );
    }

    protected abstract void doExtractMutableElementsFromJSON(JSONObject json) throws JSONException;
}
