/*
 * Holds the outcome of one search: the query text, an optional best match, and separate result
 * lists for artists, songs, users and genres. Each list starts empty and its accessor returns that
 * same list object, so changes made through an accessor change the bean's contents.
 */
package com.dorvira.model.data.search;

import com.dorvira.model.data.DorviRaDataBean;

import java.util.ArrayList;
import java.util.List;

public class SearchBean extends DorviRaDataBean {
    /**
     * These four fields have package access, so other code in this package can fill them directly
     * without setters.
     */
    String mSearchString;
    List<com.dorvira.model.data.artist.ArtistBean> mArtists = new ArrayList<com.dorvira.model.data.artist.ArtistBean>();
    List<com.dorvira.model.data.song.SongBean> mSongs = new ArrayList<com.dorvira.model.data.song.SongBean>();
    List<com.dorvira.model.data.user.UserBean> mUsers = new ArrayList<com.dorvira.model.data.user.UserBean>();
    /**
     * Only read through bestMatch(); it has no setter here and stays null unless code with access
     * to the field assigns it.
     */
    private DorviRaDataBean mBestMatch;
    private List<com.dorvira.model.data.genre.GenreBean> mGenres = new ArrayList<com.dorvira.model.data.genre.GenreBean>();

    /**
     * The constructor has package access, so only code in this package can create a search bean.
     */
    SearchBean(long id)
    {
        super(id);
    }

    public String searchString()
    {
        return mSearchString;
    }

    public DorviRaDataBean bestMatch()
    {
        return mBestMatch;
    }

    public List<com.dorvira.model.data.song.SongBean> songs()
    {
        return mSongs;
    }

    public List<com.dorvira.model.data.user.UserBean> users()
    {
        return mUsers;
    }

    public List<com.dorvira.model.data.artist.ArtistBean> artists()
    {
        return mArtists;
    }

    public List<com.dorvira.model.data.genre.GenreBean> genres()
    {
        return mGenres;
    }


}
