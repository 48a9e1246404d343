// Part of the backend replacement (see Backend.java): the catalogue's lists that the engine reads
// with no screen of its own: genres, instruments, artists, song lists and recording lists.
package com.dorvira.server;

import com.dorvira.server.Backend.Reply;
import com.dorvira.server.Backend.Request;
import com.dorvira.server.Store.Recording;
import com.dorvira.server.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class Catalogue {
    private static final String API = Backend.API;
    private static final String ID = "(\\d+)";

    static void register(Backend backend) {
        final Store store = backend.store;

        backend.route("GET", API + "/genres", r ->
                Reply.ok(new JSONObject().put("genres", store.catalogue.getJSONArray("genres"))));
        // A genre's page: its featured songs, all its songs and the recordings of them.
        backend.route("GET", API + "/genres/" + ID, r -> {
            long genre = store.catalogued("genres", r.id(1)).getLong("id");
            return Reply.ok(category(store, r, songs(store, "genre", genre)));
        });
        backend.route("GET", API + "/instruments", r ->
                Reply.ok(new JSONObject().put("instruments", store.catalogue.getJSONArray("instruments"))));
        backend.route("GET", API + "/artists", r -> {
            JSONArray artists = new JSONArray();
            JSONArray list = store.catalogue.getJSONArray("artists");
            for (int i = 0; i < list.length(); i++) {
                artists.put(Shapes.artist(list.getJSONObject(i)));
            }
            return Reply.ok(new JSONObject().put("artists", artists));
        });
        // The artist, with the page of their songs and recordings.
        backend.route("GET", API + "/artists/" + ID, r -> {
            JSONObject artist = store.catalogued("artists", r.id(1));
            return Reply.ok(category(store, r, songs(store, "artist", artist.getLong("id")))
                    .put("artists", new JSONArray().put(Shapes.artist(artist))));
        });

        // Every song, a page at a time, or the ones asked for by id.
        backend.route("GET", API + "/songs", r -> {
            List<JSONObject> list = songs(store, null, 0);
            if (r.param("only") != null) {
                List<String> only = Arrays.asList(r.param("only").split(","));
                list.removeIf(song -> !only.contains(song.optString("id")));
                return Reply.ok(Shapes.songs(store, list));
            }
            return Reply.ok(Shapes.songs(store, Api.page(r, list)));
        });
        backend.route("GET", API + "/songs/recommended", r ->
                Reply.ok(Shapes.songs(store, songs(store, "featured", 1))));
        backend.route("GET", API + "/songs/classics", r -> {
            List<JSONObject> list = songs(store, null, 0);
            list.removeIf(song -> !song.optBoolean("classic"));
            return Reply.ok(Shapes.songs(store, list));
        });
        // The songs recorded most (in the genre, if one is given).
        backend.route("GET", API + "/songs/popular", r -> {
            int genre = r.intParam("genre_id", 0);
            List<JSONObject> list = genre == 0 ? songs(store, null, 0) : songs(store, "genre", genre);
            list.removeIf(song -> takes(store, song) == 0);
            Collections.sort(list, (a, b) -> takes(store, b) - takes(store, a));
            return Reply.ok(Shapes.songs(store, list));
        });
        // The other songs of the song's genre.
        backend.route("GET", API + "/songs/" + ID + "/similar", r -> {
            JSONObject song = store.catalogued("songs", r.id(1));
            List<JSONObject> list = songs(store, "genre", song.getLong("genre"));
            list.remove(song);
            return Reply.ok(Shapes.songs(store, list));
        });

        // Public recordings, newest first: of a genre's songs, of one type, or the most played and
        // liked first.
        backend.route("GET", API + "/recordings", r -> {
            int genre = r.intParam("genre_id", 0);
            List<Recording> list = new ArrayList<Recording>();
            for (Recording recording : publicRecordings(store)) {
                if (!"audio".equals(r.param("type"))
                        && (genre == 0 || store.catalogued("songs", recording.trackId).getLong("genre") == genre)) {
                    list.add(recording);
                }
            }
            if ("popular".equals(r.param("filter"))) {
                mostPopularFirst(list);
            }
            return Reply.ok(Shapes.recordings(store, r.param("page") == null ? list : Api.page(r, list)));
        });
        // Others' public recordings, the most liked first.
        backend.route("GET", API + "/recordings/recommended", r -> {
            User viewer = Api.viewer(store, r);
            List<Recording> list = publicRecordings(store);
            list.removeIf(recording -> viewer != null && recording.userId == viewer.id);
            Collections.sort(list, (a, b) -> b.favouritedBy.size() - a.favouritedBy.size());
            return Reply.ok(Shapes.recordings(store, r.param("page") == null ? list : Api.page(r, list)));
        });
    }

    /** The catalogue's songs whose field has that value (all of them for a null field). */
    static List<JSONObject> songs(Store store, String field, long value) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray songs = store.catalogue.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            if (field == null || songs.getJSONObject(i).optLong(field) == value) {
                found.add(songs.getJSONObject(i));
            }
        }
        return found;
    }

    /** The page of a genre or an artist: top_songs (the featured ones), all_songs and recordings. */
    private static JSONObject category(Store store, Request r, List<JSONObject> songs) throws JSONException {
        List<JSONObject> top = new ArrayList<JSONObject>(songs);
        top.removeIf(song -> song.optInt("featured") == 0);
        List<Recording> recordings = new ArrayList<Recording>();
        for (Recording recording : publicRecordings(store)) {
            if (songs.contains(store.catalogued("songs", recording.trackId))) {
                recordings.add(recording);
            }
        }
        return new JSONObject()
                .put("top_songs", Shapes.songs(store, top))
                .put("all_songs", Shapes.songs(store, Api.page(r, songs)))
                .put("recordings", Shapes.recordings(store, recordings));
    }

    /** Every public recording, newest first. */
    static List<Recording> publicRecordings(Store store) {
        List<Recording> list = new ArrayList<Recording>();
        synchronized (store) {
            for (Recording recording : store.recordings.values()) {
                if (recording.visibleTo(null)) {
                    list.add(0, recording);
                }
            }
        }
        return list;
    }

    /** The most liked and played first, as the popular lists show them. */
    static void mostPopularFirst(List<Recording> list) {
        Collections.sort(list, (a, b) -> b.favouritedBy.size() + b.plays - a.favouritedBy.size() - a.plays);
    }

    /** How many recordings there are of the song. */
    private static int takes(Store store, JSONObject song) {
        int takes = 0;
        synchronized (store) {
            for (Recording recording : store.recordings.values()) {
                takes += recording.trackId == song.optLong("id") ? 1 : 0;
            }
        }
        return takes;
    }
}
