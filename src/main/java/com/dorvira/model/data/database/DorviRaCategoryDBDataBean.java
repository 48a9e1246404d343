/*
 * Holds a category's name and image URL. The name is set by DorviRaCategoryDBData's constructor,
 * and the image URL may be filled from the first top song that has one.
 */
package com.dorvira.model.data.database;

public class DorviRaCategoryDBDataBean extends DorviRaUniqueDBDataBean
{
    String mName;
    public String mImageUrl;

    protected DorviRaCategoryDBDataBean(long id)
    {
        super(id);
    }

    protected DorviRaCategoryDBDataBean( DorviRaCategoryDBDataBean bean )
    {
        super( bean );
        mName = bean.mName;
        mImageUrl = bean.mImageUrl;
    }

    public String name()
    {
        return mName;
    }

    public String imageUrl()
    {
        return mImageUrl;
    }
}
