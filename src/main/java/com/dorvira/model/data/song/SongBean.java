/*
 * SongBean holds one song's catalog data, keyed by the id passed to the parent class. It stores
 * the artist, title, cover, counts, flags, credits and three prices, plus the track beans and the
 * artist bean. The fields are package-private and this class has no setters, so only code in
 * com.dorvira.model.data.song can assign them, while the accessors below read them.
 */
package com.dorvira.model.data.song;

import com.dorvira.model.data.artist.ArtistBean;
import com.dorvira.model.data.database.DorviRaAudioDBDataBean;
import com.dorvira.model.data.track.TrackBean;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SongBean extends DorviRaAudioDBDataBean {
	
    @NotNull String mArtistName;
    @NotNull String mTitle;
    int mPrice;
    int mPriceGBP;
    int mPriceEUR;
    @NotNull String mCoverUrl;
    /**
     * This stays null until it is assigned, and coverFilename() may return it unchanged.
     */
    @Nullable String mCoverFilename = null;
    @NotNull String mPlaysCount;
    @NotNull String mRecordingCount;
    boolean mFeatured;
    boolean mExplicit;
    long mArtistId;
    @NotNull String mCategory;
    @NotNull String mWriters;
    @NotNull String mPublishers;
    /**
     * The list starts empty and is never replaced here, so tracks() never returns null for it.
     */
    @NotNull List<TrackBean> mTracks = new ArrayList<>();
    ArtistBean mArtistBean;
    
    public SongBean(long songId) {
		super(songId);
	}
    
    public @NotNull String artistName() {
    	return mArtistName;
    }
    
    public @NotNull String title() {
    	return mTitle;
    }
    
    /**
     * Picks the price by matching the exact currency symbol: "£" gives mPriceGBP, "€" gives
     * mPriceEUR, and anything else, for example "$", falls back to mPrice. A null currency throws
     * NullPointerException, because equals is called on it.
     */
    public int price(String currency) {
    	return currency.equals("\u00a3") ? mPriceGBP : (currency.equals("\u20AC") ? mPriceEUR : price());
    }
    
    public int price() {
    	return mPrice;
    }
    
    public @NotNull String coverUrl() {
    	return mCoverUrl;
    }
    
    public @Nullable String coverFilename() {
    	return mCoverFilename;
    }
    
    public @NotNull String playsCount() {
    	return mPlaysCount;
    }
    
    public @NotNull String recordingCount() {
    	return mRecordingCount;
    }
    
    public boolean featured() {
    	return mFeatured;
    }
    
    public boolean explicit() {
    	return mExplicit;
    }
    
    public long artistId() {
    	return mArtistId;
    }
    
    public @NotNull String category() {
    	return mCategory;
    }
    
    public @NotNull String writers() {
    	return mWriters;
    }
    
    public @NotNull String publishers() {
    	return mPublishers;
    }
    
    /**
     * List {@link TrackBean track beans} of this song
     */
    public List<TrackBean> tracks() {
    	// This is the live list, not a copy, so changes made by callers change this bean's tracks.
    	return mTracks;
    }
    
    public ArtistBean artist() {
    	return mArtistBean;
    }
    
    @Override
    public @NotNull String toString() {
    	// Only the base price() is shown, never the GBP or EUR price.
    	return "Song [id :" + id() + ", artist name : " + artistName() +
    			", title : " + title() + ", price : " + price() + "]";
    }
}
