// Part of the backend replacement (see Backend.java): the JSON shapes of API version 3, with the
// lists they side-load.
package com.dorvira.server;

import com.dorvira.server.Store.Comment;
import com.dorvira.server.Store.Recording;
import com.dorvira.server.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

class Shapes {
    static final String MEDIA = Backend.BASE + Backend.MEDIA;

    /**
     * {recordings:[...]} with the users, tracks and songs they name.
     */
    static JSONObject recordings(Store store, Iterable<Recording> list) throws JSONException {
        JSONArray recordings = new JSONArray();
        Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
        Map<Long, JSONObject> tracks = new LinkedHashMap<Long, JSONObject>();
        Map<Long, JSONObject> songs = new LinkedHashMap<Long, JSONObject>();
        Map<Long, JSONObject> artists = new LinkedHashMap<Long, JSONObject>();
        for (Recording recording : list) {
            JSONObject song = store.catalogued("songs", recording.trackId);
            recordings.put(recording(recording, song));
            users.put(recording.userId, user(store, store.user(recording.userId), false));
            tracks.put(recording.trackId, track(song));
            songs.put(song.getLong("id"), song(song));
            artists.put(song.getLong("artist"), artist(store.catalogued("artists", song.getLong("artist"))));
        }
        return new JSONObject()
                .put("recordings", recordings)
                .put("users", Backend.array(users.values()))
                .put("tracks", Backend.array(tracks.values()))
                .put("songs", Backend.array(songs.values()))
                .put("artists", Backend.array(artists.values()));
    }

    /**
     * {songs:[...]} with their tracks and artists; the songs are catalogue entries.
     */
    static JSONObject songs(Store store, Iterable<JSONObject> list) throws JSONException {
        JSONArray songs = new JSONArray();
        JSONArray tracks = new JSONArray();
        Map<Long, JSONObject> artists = new LinkedHashMap<Long, JSONObject>();
        for (JSONObject song : list) {
            songs.put(song(song));
            tracks.put(track(song));
            artists.put(song.getLong("artist"), artist(store.catalogued("artists", song.getLong("artist"))));
        }
        return new JSONObject()
                .put("songs", songs)
                .put("tracks", tracks)
                .put("artists", Backend.array(artists.values()));
    }

    /**
     * The USER shape; the e-mail and token go only to the user themself.
     */
    static JSONObject user(Store store, User user, boolean self) throws JSONException {
        JSONArray favourites = new JSONArray();
        JSONArray shares = new JSONArray();
        int plays = 0;
        synchronized (store) {
            for (Recording recording : store.recordings.values()) {
                if (recording.favouritedBy.contains(user.id)) {
                    favourites.put(recording.id);
                }
                if (recording.sharedBy.contains(user.id)) {
                    shares.put(recording.id);
                }
                if (recording.userId == user.id) {
                    plays += recording.plays;
                }
            }
        }
        JSONObject json = new JSONObject()
                .put("id", user.id)
                .put("name", user.name)
                .put("aboutMe", user.about)
                .put("avatar", MEDIA + "/users/" + user.id + "/avatar/" + user.avatarVersion)
                .put("country", 0)
                .put("location", "")
                .put("followersCount", user.followers.size())
                .put("followingCount", user.following.size())
                .put("recordingsCount", store.recordingsOf(user.id, self ? user : null).size())
                .put("favouriteCount", favourites.length())
                .put("playCount", plays)
                .put("followers", Backend.array(user.followers))
                .put("following", Backend.array(user.following))
                .put("favourites", favourites)
                .put("shares", shares)
                .put("tracks", Backend.array(user.songs))
                .put("battleLevel", user.battleLevel);
        if (self) {
            json.put("email", user.email).put("token", user.token).put("currency", "GBP");
        }
        return json;
    }

    static JSONObject users(Store store, Iterable<User> list, User viewer) throws JSONException {
        JSONArray users = new JSONArray();
        for (User user : list) {
            users.put(user(store, user, user == viewer));
        }
        return new JSONObject().put("users", users);
    }

    static JSONObject recording(Recording recording, JSONObject song) throws JSONException {
        String media = MEDIA + "/users/" + recording.userId + "/recordings/" + recording.id;
        return new JSONObject()
                .put("id", recording.id)
                .put("createdAt", recording.createdAt)
                .put("name", recording.name)
                .put("caption", recording.caption)
                .put("notifiedUser", "null")
                .put("videoStill", media + "/still.jpg")
                .put("isolated", false)
                .put("video", true)
                .put("url", media + "/" + recording.id + ".mp4")
                .put("youtubeState", "null")
                .put("youtubeId", "null")
                .put("track", recording.trackId)
                .put("song", song.getLong("id"))
                .put("artist", song.getLong("artist"))
                .put("user", recording.userId)
                .put("state", recording.state)
                .put("favouriteCount", recording.favouritedBy.size())
                .put("commentCount", recording.comments.size())
                .put("shareCount", recording.sharedBy.size())
                .put("playCount", recording.plays);
    }

    /** {comments:[...]} with their authors. */
    static JSONObject comments(Store store, Recording recording, Iterable<Comment> list) throws JSONException {
        JSONArray comments = new JSONArray();
        Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
        for (Comment comment : list) {
            User author = store.user(comment.userId);
            comments.put(new JSONObject()
                    .put("id", comment.id)
                    .put("body", comment.body)
                    .put("recording", recording.id)
                    .put("createdAt", comment.createdAt)
                    .put("user", author.id)
                    .put("user_name", author.name)
                    .put("user_avatar", MEDIA + "/users/" + author.id + "/avatar/" + author.avatarVersion)
                    .put("user_followers_count", author.followers.size())
                    .put("user_recordings_count", store.recordingsOf(author.id, null).size()));
            users.put(author.id, user(store, author, false));
        }
        return new JSONObject().put("comments", comments).put("users", Backend.array(users.values()));
    }

    /** One track per catalogue song, with the same id. */
    static JSONObject track(JSONObject song) throws JSONException {
        long id = song.getLong("id");
        String media = MEDIA + "/tracks/" + id;
        return new JSONObject()
                .put("id", id)
                .put("song", id)
                .put("instrument", 1)
                .put("xml", true)
                .put("vocal", true)
                .put("encryptedM4aUrl", media + "/beat.m4a")
                .put("encryptedXmlUrl", media + "/lyrics.xml")
                .put("encryptedVocalUrl", media + "/vocal.m4a")
                .put("freeVersionStart", song.optLong("freeVersionStart", 0))
                // Every beat here (media/beat.m4a) lasts 8 s, and a free window ends inside it.
                .put("freeVersionEnd", song.optLong("freeVersionEnd", 6000));
    }

    static JSONObject song(JSONObject song) throws JSONException {
        long id = song.getLong("id");
        return new JSONObject()
                .put("id", id)
                .put("name", song.getString("name"))
                .put("artist", song.getLong("artist"))
                .put("publishers", song.getString("publishers"))
                .put("writers", song.getString("writers"))
                .put("priceCode", 0)
                .put("coverUrl", MEDIA + "/songs/" + id + "/cover.jpg")
                .put("previewUrl", MEDIA + "/tracks/" + id + "/beat.m4a")
                .put("featured", song.getInt("featured"));
    }

    static JSONObject artist(JSONObject artist) throws JSONException {
        return new JSONObject()
                .put("id", artist.getLong("id"))
                .put("name", artist.getString("name"))
                .put("profile", artist.getString("profile"))
                .put("image_url", MEDIA + "/artists/" + artist.getLong("id") + "/image.jpg");
    }
}
