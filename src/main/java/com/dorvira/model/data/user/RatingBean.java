/*
 * Holds a rating's integer score, its display-formatted creation date and the rated recording's
 * id, all filled by Rating during JSON extraction.
 */
package com.dorvira.model.data.user;

import com.dorvira.model.data.database.DorviRaUniqueDBDataBean;

@SuppressWarnings("unused")
public class RatingBean extends DorviRaUniqueDBDataBean {

    int mRating;
    /**
     * Null when the server sent no date or sent one that could not be parsed.
     */
    String mRatingDateString;
    long mRecordingId;

    public RatingBean(long id) {
        super(id);
    }

    public int rating() {
        return mRating;
    }

    public String ratingDateString() {
        return mRatingDateString;
    }

    public long recordingId() {
        return mRecordingId;
    }

}
