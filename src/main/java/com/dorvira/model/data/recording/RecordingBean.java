/*
 * Holds the plain data of one recording: its song, artist and owner details, visibility flags,
 * YouTube state, parent and child links, counters, image URLs, dates and linked track, user and
 * song beans. The fields are package-private, so only classes in this package can write them.
 * Other code reads them through getters that return each field exactly as stored, with no
 * conversion.
 */
package com.dorvira.model.data.recording;

import com.dorvira.model.data.database.DorviRaAudioDBDataBean;
import com.dorvira.model.data.song.SongBean;
import com.dorvira.model.data.track.TrackBean;
import com.dorvira.model.data.user.UserBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordingBean extends DorviRaAudioDBDataBean {

    /**
     * Public and final: the reference never changes, but any holder can add or remove comments,
     * and comments() hands out this same list rather than a copy.
     */
    public final List<CommentBean> mComments = new ArrayList<>();

    // Package-private
    String mName;
    long mNotifiedUserId;
    String mSongTitle;
    long mSongId;
    long mUserId;
    long mArtistId;
    String mSongArtist;
    String mUserName;
    long mTrackId;
    String mUserAvatarUrl;
    boolean mIsolated;
    boolean mPublic;
    boolean mFeatured;
    boolean mHasVideo;
    String mState;
    Recording.YouTubeState mYouTubeState;
    String mYouTubeId;
    long mParentId;
    long mChildId;
    /**
     * The rating is held as a string, so numeric use needs parsing by the reader;
     * RecordingList.sortByRating compares it as text.
     */
    String mRating;
    int mRatingCount;
    int mShareCount;
    int mCommentCount;
    int mFavouriteCount;
    int mPlayCount;
    String mVideoStillUrl;
    /**
     * Held as a string; isInCompetition() returns it unchanged, not as a boolean.
     */
    String mInCompetition;
    String mSongCoverUrl;
    Date mCreationDate;
    boolean mVisible;
    String mCaption;
    /**
     * Kept beside mCreationDate, but nothing in this class derives one from the other, so each
     * must be set on its own.
     */
    String mCreationDateString;

    /**
     * Linked beans are null until code in this package sets them; track() and user() return the
     * first two as stored.
     */
    TrackBean mTrackBean;
    UserBean mUserBean;
    SongBean mSongBean;

    /**
     * Only the id goes to the superclass; every other field keeps its Java default (null, 0 or
     * false) until set.
     */
    public RecordingBean(long id) {
        super(id);
    }

    public String creationDateString() {
        return mCreationDateString;
    }

    public String name() {
        return mName;
    }

    public long notifiedUserId() {
        return mNotifiedUserId;
    }

    public String songTitle() {
        return mSongTitle;
    }

    public long trackId() {
        return mTrackId;
    }

    public long songId() {
        return mSongId;
    }

    public String songArtist() {
        return mSongArtist;
    }

    public long userId() {
        return mUserId;
    }

    public long artistId() {
        return mArtistId;
    }

    public String userName() {
        return mUserName;
    }

    public String userAvatarUrl() {
        return mUserAvatarUrl;
    }

    public boolean isIsolated() {
        return mIsolated;
    }

    public boolean isPublic() {
        return mPublic;
    }

    public boolean isFeatured() {
        return mFeatured;
    }

    public String state() {
        return mState;
    }

    public Recording.YouTubeState youTubeState() {
        return mYouTubeState;
    }

    public String youTubeId() {
        return mYouTubeId;
    }

    public long parentId() {
        return mParentId;
    }

    public long childId() {
        return mChildId;
    }

    public String rating() {
        return mRating;
    }

    public int ratingCount() {
        return mRatingCount;
    }

    public int shareCount() {
        return mShareCount;
    }

    public int commentCount() {
        return mCommentCount;
    }

    public int favouriteCount() {
        return mFavouriteCount;
    }

    public int playCount() {
        return mPlayCount;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }

    public String videoStillUrl() {
        return mVideoStillUrl;
    }

    public String isInCompetition() {
        return mInCompetition;
    }

    public String songCoverUrl() {
        return mSongCoverUrl;
    }

    public Date creationDate() {
        return mCreationDate;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public String caption() {
        return mCaption;
    }

    public TrackBean track() {
        return mTrackBean;
    }

    public UserBean user() {
        return mUserBean;
    }

    public List<CommentBean> comments() {
        return mComments;
    }
}
