/*
 * Holds the values of one feed recording behind getters. The fields are package-private so classes
 * in the package can write them directly.
 */
package com.dorvira.model.data.recording;

import com.dorvira.model.data.database.DorviRaAudioDBDataBean;

public class FeedRecordingBean extends DorviRaAudioDBDataBean {

    /**
     * The id is an int here, so it holds less than the long ids used elsewhere.
     */
    int mUserId;
    String mUserName;
    String mName;
    String mCaption;
    int mTrackId;
    int mFavouritesCount;
    int mCommentsCount;
    int mShareCount;
    int mPlaysCount;
    /**
     * Starts false, the Java default, until a writer sets it. The counts likewise start at 0.
     */
    boolean mPublic;

    public FeedRecordingBean(long id) {
        super(id);
    }

    public int getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getName() {
        return mName;
    }

    public String getCaption() {
        return mCaption;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public int getFavouritesCount() {
        return mFavouritesCount;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public int getShareCount() {
        return mShareCount;
    }

    public int getPlaysCount() {
        return mPlaysCount;
    }

    public boolean isPublic() {
        return mPublic;
    }
}
