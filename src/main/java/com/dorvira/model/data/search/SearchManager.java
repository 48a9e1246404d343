/*
 * Runs a paged server search for one result type and turns the reply into a list of model objects.
 * search builds the query parameters, appends "/search" to the engine's API base URL and issues a
 * GET through the engine's request manager. It then picks a converter by type. Each converter
 * passes every server response through that type's JSON parser and gathers the parsed items into
 * one list.
 */
package com.dorvira.model.data.search;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.artist.Artist;
import com.dorvira.model.data.database.SearchResult;
import com.dorvira.model.data.song.Song;
import com.dorvira.model.data.user.User;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class SearchManager
{
    /**
     * These strings are sent to the server as the "type" parameter and also pick the converter in
     * search.
     */
    public static final String TYPE_USERS = "users";
    public static final String TYPE_ARTISTS = "artists";
    public static final String TYPE_SONGS = "songs";

    /**
     * Any type other than TYPE_USERS or TYPE_ARTISTS is parsed as songs, but the type string is
     * still sent to the server as given. For example, search("abc", "songs", 2) sends query=abc,
     * type=songs, page=2 and per_page set to the engine's itemsPerPage.
     */
    public static Observable<? extends List<? extends SearchResult>>  search(String searchString, String type, int page)
    {
        String urlString = DorviRaEngine.engine().dorviRaAPIURL();

        RequestParams nameValuePairs = new RequestParams();
        nameValuePairs.add("query", searchString);
        nameValuePairs.add("type", type);
        // Numbers are turned into strings by concatenation because the request parameters hold
        // only strings.
        nameValuePairs.add("page", page + "");
        nameValuePairs.add("per_page", DorviRaEngine.engine().itemsPerPage() + "");

        urlString += "/search";

        Observable<ServerResponse> requestObservable = DorviRaEngine.engine().serverRequestManager().executeAPIGet(urlString, nameValuePairs);

        if (type.equals(TYPE_USERS)) {
            return toUsers(requestObservable);
        } else if (type.equals(TYPE_ARTISTS)) {
            return toArtists(requestObservable);
        } else {
            return toSongs(requestObservable);
        }
    }


    /**
     * toList emits a single list once the parser's stream completes, so each server response
     * yields one list; that list is empty if the parser emits nothing.
     */
    private static Observable<List<Song>> toSongs(Observable<ServerResponse> requestObservable)
    {
        return requestObservable.flatMap(new Func1<ServerResponse, Observable<List<Song>>>() {
            @Override
            public Observable<List<Song>> call(ServerResponse serverResponse) {
                return Observable.just(serverResponse).flatMap(new Song.JSONToSongs()).toList();
            }
        });
    }

    private static Observable<List<Artist>> toArtists(Observable<ServerResponse> requestObservable)
    {
        return requestObservable.flatMap(new Func1<ServerResponse, Observable<List<Artist>>>() {
            @Override
            public Observable<List<Artist>> call(ServerResponse serverResponse) {
                return Observable.just(serverResponse).flatMap(new Artist.JSONToArtists()).toList();
            }
        });
    }

    private static Observable<List<User>> toUsers(Observable<ServerResponse> requestObservable)
    {
        return requestObservable.flatMap(new Func1<ServerResponse, Observable<List<User>>>() {
            @Override
            public Observable<List<User>> call(ServerResponse serverResponse) {
                return Observable.just(serverResponse).flatMap(new User.JSONToUsers()).toList();
            }
        });
    }

}
