/*
 * Builds API GET requests for lists of recordings and returns each one as an Observable that emits
 * the parsed recordings. Every method starts from the engine's API base URL and adds its query
 * parameters. It then runs the request through the engine's server request manager and flat-maps
 * the response with Recording.JSONToRecordings. fetchPopularRecordings reuses fetchRecordings with
 * a fixed filter.
 */
package com.dorvira.model.data.recording;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.DorviRaDataManager;
import com.dorvira.model.io.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.Nullable;

import rx.Observable;

import java.util.Locale;

public class RecordingManager extends DorviRaDataManager {

    public static Observable<Recording> fetchRecommendedRecordings(int page, int itemsPerPage) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/recommended";
        // Numbers are formatted with Locale.US so the digits stay ASCII whatever the device
        // locale; page 2 with 20 per page sends page=2 and per_page=20.
        RequestParams params = new RequestParams("page", String.format(Locale.US, "%d", page),
                "per_page", String.format(Locale.US, "%d", itemsPerPage));
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, params).
                flatMap(new Recording.JSONToRecordings());
    }

    public static Observable<Recording> fetchShowcasedRecordings(int page, int itemsPerPage) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings/showcase";
        RequestParams params = new RequestParams("page", String.format(Locale.US, "%d", page), "per_page",
                String.format(Locale.US, "%d", itemsPerPage));
        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, params).
                flatMap(new Recording.JSONToRecordings());
    }

    public static Observable<Recording> fetchRecordings(int page, long genreId,
            @Nullable Recording.Type type, @Nullable String filterName,
            @Nullable String timePeriod) {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings";
        RequestParams params = new RequestParams();

        // Zero values mean no filter: a genre id of 0 leaves genre_id out, and page 0 leaves out
        // both page and per_page.
        if (genreId != 0) {
            params.add("genre_id", String.format(Locale.US, "%d", genreId));
        }
        if (page != 0) {
            params.add("page", String.format(Locale.US, "%d", page));
            // The page size comes from the engine setting, not from a caller argument.
            params.add("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
        }
        if (type != null) {
            // Any non-null type other than VIDEO is sent as audio.
            params.add("type", type == Recording.Type.VIDEO ? "video" : "audio");
        }
        // Null and empty filter or period strings are both treated as absent.
        if (filterName != null && filterName.compareTo("") != 0) {
            params.add("filter", filterName);
        }
        if (timePeriod != null && timePeriod.compareTo("") != 0) {
            params.add("period", timePeriod);
        }

        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, params).
                flatMap(new Recording.JSONToRecordings());
    }

    public static Observable<Recording> fetchRecordingsByTag(String tag, String sort, int page) {
        String urlString = null;
        // Keeps only ASCII letters, digits and ampersands, so "#rock night!" becomes "rocknight";
        // a surviving & is then encoded as %26 in the path.
        tag = tag.replaceAll("[^a-zA-Z0-9&]", "");
        // UTF-8 is a charset every Java platform must support, so this catch is not expected to
        // run.
        try {
            urlString = DorviRaEngine.engine().dorviRaAPIURL() +
                    "/hashtags/" + URLEncoder.encode(tag, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();

        // A null sort sends no sort parameter; unlike the filters in fetchRecordings, an empty
        // string is still sent.
        if (sort != null) {
            params.add("sort", sort);
        }
        if (page != 0) {
            params.add("page", String.format(Locale.US, "%d", page));
            params.add("per_page", String.format(Locale.US, "%d", DorviRaEngine.engine().itemsPerPage()));
        }

        return DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, params).
                flatMap(new Recording.JSONToRecordings());
    }

    public static Observable<Recording> fetchPopularRecordings(int page, long genreId,
            @Nullable Recording.Type type, @Nullable String timePeriod) {
        // Sends the same request as fetchRecordings, with the filter fixed to popular.
        return fetchRecordings(page, genreId, type, "popular" /* Filter name */, timePeriod);
    }

}
