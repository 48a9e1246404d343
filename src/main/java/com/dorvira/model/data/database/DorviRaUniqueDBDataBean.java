/*
 * Bean part that holds the expiry time string and the completeness flag, which DorviRaUniqueDBData
 * sets after a mutable JSON extraction.
 */
package com.dorvira.model.data.database;

import com.dorvira.model.data.DorviRaDataBean;

public abstract class DorviRaUniqueDBDataBean extends DorviRaDataBean
{
    private String mExpiryTime;
    public boolean mIsComplete;

    protected DorviRaUniqueDBDataBean(long id)
    {
        super(id);
    }

    /**
     * Neither field is copied, so a copy starts with a null expiry and mIsComplete false.
     */
    protected DorviRaUniqueDBDataBean( DorviRaUniqueDBDataBean bean )
    {
        super( bean );
    }

    public String expiryTime()
    {
        return mExpiryTime;
    }

    public void setExpiryTime(String expiryTime)
    {
        mExpiryTime = expiryTime;
    }

    public void setIsComplete(boolean isComplete)
    {
        mIsComplete = isComplete;
    }

    public boolean isComplete()
    {
        return mIsComplete;
    }
}
