/*
 * Holds the media URL and the cached local file path for an audio item; DorviRaAudioDBData reads
 * and fills the package-private fields directly.
 */
package com.dorvira.model.data.database;

public class DorviRaAudioDBDataBean extends DorviRaUniqueDBDataBean
{
    String mMediaUrl;
    String mMediaFilename; //local path!

    protected DorviRaAudioDBDataBean(long id)
    {
        super(id);
    }

    /**
     * Copies both fields, so a copy keeps the local path that was already derived.
     */
    protected DorviRaAudioDBDataBean( DorviRaAudioDBDataBean bean )
    {
        super( bean );
        mMediaUrl = bean.mMediaUrl;
        mMediaFilename = bean.mMediaFilename;
    }

    public String mediaUrl()
    {
        return mMediaUrl;
    }

    public String mediaFilename()
    {
        return mMediaFilename;
    }

    public void setMediaUrl(String mediaUrl)
    {
        mMediaUrl = mediaUrl;
    }

}
