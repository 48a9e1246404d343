/*
 * Common base for items that can appear as search results; each must supply an image URL, a name
 * and a type. The enum gives each type a display label.
 */
package com.dorvira.model.data.database;

import com.dorvira.model.data.DorviRaDataBean;

public abstract class SearchResult extends DorviRaUniqueDBData
{
    protected SearchResult( long id )
    {
        super(id);
    }

    protected SearchResult( DorviRaDataBean bean )
    {
        super(bean);
    }

    public abstract String imageUrl();
    public abstract String name();
    public abstract SearchResultType type();

    public enum SearchResultType
    {
        SONG( "Song"),
        RECORDING( "Recording" ),
        ARTIST( "Artist" ),
        GENRE( "Genre" ),
        USER( "User" ),
        BESTMATCH( "Best Match" ),
        INVALID( "Invalid" );

        private String mTypeString;

        private SearchResultType( String typeString )
        {
            mTypeString = typeString;
        }

        /**
         * Returns the display label, so BESTMATCH prints as "Best Match" while name() still
         * returns "BESTMATCH".
         */
        @Override
        public String toString()
        {
            return mTypeString;
        }
    }
}
