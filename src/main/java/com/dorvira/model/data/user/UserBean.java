/*
 * Holds everything known about one user: profile text, counters, battle status, settings flags, an
 * optional card, and lists of related tracks, battles, followers, recordings and ratings. The
 * fields are package-private so that classes in this package can fill them, while outside code
 * reads them through getters. Only selection and free-track redemption can be changed from
 * outside. The list getters return the bean's own lists, so a caller that adds to them changes
 * this bean.
 */
package com.dorvira.model.data.user;

import com.dorvira.model.data.battle.Battle;
import com.dorvira.model.data.battle.BattleBean;
import com.dorvira.model.data.database.DorviRaUniqueDBDataBean;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.track.TrackBean;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class UserBean extends DorviRaUniqueDBDataBean {

    String mName;
    String mAboutMe;
    String mAvatarUrl;
    long mCountryId;
    String mCountryName;
    String mToken;
    int mWins;
    /**
     * Defaults before any extraction: not battling, level UNDEFINED, not ready to battle, and no
     * intro recording (id 0).
     */
    boolean mIsBattlingUser = false;
    Battle.Level mBattleLevel = Battle.Level.UNDEFINED;
    int mFollowingCount;
    int mFollowersCount;
    long mViewsCount;
    int mRecordingsCount;
    int mTracksCount;
    String mAverageRating;
    int mFavouriteCount;
    String mEmail;
    boolean mSelected;
    int mFreeTracks;
    boolean mIsReadyToBattle = false;
    long mIntroRecordingId = 0;
    String mCurrency;
    private boolean mHasExtras = false;
    boolean mFacebookActivityEnabled;
    boolean mPushNotificationsEnabled;
    boolean mAppNotificationsEnabled;

    /**
     * The final lists can only be filled in place, whereas the id lists below are not final and
     * can be replaced as a whole.
     */
    final List<TrackBean>     mTracks = new ArrayList<>();
    final List<BattleBean>    mBattles = new ArrayList<>();
    final List<UserBean>      mFollowing = new ArrayList<>();
    final List<UserBean>      mFollowers = new ArrayList<>();
    RecordingBean mIntroRecordingBean;
    List<Long>                mFollowersIds = new ArrayList<>();
    List<Long>                mFollowingIds = new ArrayList<>();
    List<Long>                mFavouritesIds = new ArrayList<>();
    List<Long>                mSharesIds = new ArrayList<>();
    final List<Long>          mTrackIds = new ArrayList<>();
    final List<RecordingBean>       mRecordings = new ArrayList<>();
    final List<RatingBean>       mRatings = new ArrayList<>();
    /**
     * Stays null until a card is attached, so card() may return null.
     */
    CardBean mCard = null;
    boolean mCardisEnabled = false;


    public UserBean(long id) {
        super(id);
    }

    public String name() {
        return mName;
    }

    public String aboutMe() {
        return mAboutMe;
    }

    public String avatarUrl() {
        return mAvatarUrl;
    }

    public long countryId() {
        return mCountryId;
    }

    public String countryName() {
        return mCountryName;
    }

    /**
     * These getters widen int counters to long, for example a following count of 12 comes back as
     * 12L.
     */
    public long followingCount() {
        return mFollowingCount;
    }

    public long followersCount() {
        return mFollowersCount;
    }

    public long favouriteCount() {
        return mFavouriteCount;
    }

    public long recordingsCount() {
        return mRecordingsCount;
    }

    public long viewsCount() {
        return mViewsCount;
    }

    public String averageRating() {
        return mAverageRating;
    }

    public String email() {
        return mEmail;
    }

    public String token() {
        return mToken;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean isSelected) {
        mSelected = isSelected;
    }

    public boolean hasFreeTrack() {
        // True only for a positive count; zero or a negative count reports no free track.
        return mFreeTracks > 0;
    }

    public void redeemFreeTrack() {
        // Not bounded below: at zero the count goes to -1, and hasFreeTrack still reports none.
        mFreeTracks--;
    }

    public boolean hasExtras() {
        return mHasExtras;
    }

    public boolean facebookActivityEnabled() {
        return mFacebookActivityEnabled;
    }

    public boolean pushNotificationsEnabled() {
        return mPushNotificationsEnabled;
    }

    public Battle.Level battleLevel() {
        return mBattleLevel;
    }

    public boolean isBattlingUser() {
        return mIsBattlingUser;
    }

    public int wins() {
        return mWins;
    }

    public boolean isReadyToBattle() {
        return mIsReadyToBattle;
    }

    public long introRecordingId() {
        return mIntroRecordingId;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<UserBean> followers() {
        return mFollowers;
    }

    public List<UserBean> following() {
        return mFollowing;
    }


    public List<TrackBean> tracks() {
        return mTracks;
    }

    public RecordingBean introRecording() {
        return mIntroRecordingBean;
    }

    public CardBean card() {
        return mCard;
    }

    public boolean cardisEnabled() {
        return mCardisEnabled;
    }
}
