/*
 * Wraps another search result as the best match: the constructor copies its name and image URL
 * once, and the getters return those copies, so later changes to the source are not seen. The id
 * is 0 and the type is always BESTMATCH. Both JSON hooks do nothing, so none of its data is read
 * from JSON.
 */
package com.dorvira.model.data.search;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.SearchResult;

import org.json.JSONException;
import org.json.JSONObject;

public class BestMatchSearchResult extends SearchResult {

    private String mName;
    private String mImageURL;

    public BestMatchSearchResult(SearchResult object) {
        super(0);
        mName = object.name();
        mImageURL = object.imageUrl();
    }

    /**
     * Name-only form, used when there is no source result; imageUrl() then returns null.
     */
    public BestMatchSearchResult(String name) {
        super(0);
        mName = name;
        mImageURL = null;
    }

    @Override
    public BestMatchSearchResultBean bean() {
        return (BestMatchSearchResultBean) mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        return new BestMatchSearchResultBean(id);
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public String imageUrl() {
        return mImageURL;
    }

    @Override
    public SearchResultType type() {
        return SearchResultType.BESTMATCH;
    }

    @Override
    protected void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {

    }

    @Override
    protected void doExtractMutableElementsFromJSON(JSONObject jsonObject) throws JSONException {

    }

}
