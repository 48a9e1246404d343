// Part of the backend replacement (see Backend.java): the API endpoints, under /api/v3.
package com.dorvira.server;

import com.dorvira.server.Backend.HttpError;
import com.dorvira.server.Backend.Reply;
import com.dorvira.server.Backend.Request;
import com.dorvira.server.Store.Recording;
import com.dorvira.server.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers each /api/v3 endpoint on the Backend as an HTTP method, a path regex and a handler,
 * where r.id(n) reads the path's nth group. Handlers read and change the shared Store, taking its
 * lock around most changes. They report a failure by throwing HttpError with a status and a JSON
 * body, and they turn users, recordings and songs into JSON through Shapes. signedIn, self and
 * viewer resolve the user_token parameter, page cuts lists by page and per_page, and soundCloud
 * fetches from SoundCloud's API for beat imports.
 */
class Api {
    private static final String API = Backend.API;
    private static final String ID = "(\\w+)";
    private static final String SOUNDCLOUD = "https://api.soundcloud.com";

    static void register(Backend backend) {
        final Store store = backend.store;

        backend.route("POST", API + "/sessions", r -> {
            User user = store.userByEmail(r.required("session[email]"));
            if (user == null || user.password == null || !user.password.equals(r.param("session[password]"))) {
                throw new HttpError(401, Store.json("error", "Invalid email or password"));
            }
            user.newToken();
            return Reply.created(Shapes.users(store, one(user), user));
        });
        backend.route("DELETE", API + "/sessions/" + ID, r -> {
            User user = self(store, r, r.id(1));
            user.token = null;
            return Reply.ok(new JSONObject());
        });

        backend.route("GET", API + "/recordings/showcase", r -> {
            List<Recording> showcase = new ArrayList<Recording>();
            for (Recording recording : store.recordings.values()) {
                if (recording.showcase) {
                    showcase.add(recording);
                }
            }
            return Reply.ok(Shapes.recordings(store, page(r, showcase)));
        });

        backend.route("POST", API + "/password_resets", r -> {
            String email = r.required("password_reset[email]");
            if (store.userByEmail(email) == null) {
                throw new HttpError(404, Store.json("error", "No account with the e-mail " + email));
            }
            return Reply.created(Store.json("message", "Password reset instructions were sent to " + email));
        });
        // A device registered for push messages, then tied to whoever signs in on it (or, with no
        // token, let go).
        backend.route("POST", API + "/mobile_devices", r -> {
            String device = r.required("mobile_device[registration_id]");
            synchronized (store) {
                store.devices.put(device, 0L);
            }
            return Reply.created(Store.json("mobile_device", Store.json("registration_id", device)));
        });
        backend.route("PUT", API + "/mobile_devices/(.*)", r -> {
            String device = r.match.group(1);
            synchronized (store) {
                if (!store.devices.containsKey(device)) {
                    throw new HttpError(404, Store.json("error", "No device " + device));
                }
                if (r.param("user_token") == null) {
                    store.devices.remove(device);
                } else {
                    store.devices.put(device, signedIn(store, r).id);
                }
            }
            return Reply.ok(Store.json("mobile_device", Store.json("registration_id", device)));
        });
        // No payment can be verified here (there is no store or card processor), so none is taken.
        backend.route("(POST|PUT)", API + "/(purchases|cards(/\\d+)?)", r -> {
            signedIn(store, r);
            throw new HttpError(402, Store.json("error", "The payment could not be verified"));
        });

        backend.route("GET", API + "/users/" + ID + "/(followers|following)", r -> {
            User user = store.user(r.id(1));
            List<User> list = new ArrayList<User>();
            for (long id : r.match.group(2).equals("followers") ? user.followers : user.following) {
                list.add(store.user(id));
            }
            return Reply.ok(Shapes.users(store, page(r, list), viewer(store, r)));
        });
        backend.route("POST", API + "/users/" + ID + "/followers", r -> {
            User target = store.user(r.id(1));
            User me = signedIn(store, r);
            synchronized (store) {
                if (target.followers.add(me.id)) {
                    me.following.add(target.id);
                    store.event("follow", me.id, me.id, target.id);
                }
            }
            return Reply.created(Shapes.users(store, one(target), null));
        });
        backend.route("DELETE", API + "/users/" + ID + "/followers/" + ID, r -> {
            User me = self(store, r, r.id(1));
            User target = store.user(r.id(2));
            synchronized (store) {
                target.followers.remove(me.id);
                me.following.remove(target.id);
            }
            return Reply.ok(Shapes.users(store, one(target), null));
        });
        backend.route("GET", API + "/users/" + ID + "/recordings", r ->
                Reply.ok(Shapes.recordings(store, page(r, store.recordingsOf(r.id(1), viewer(store, r))))));
        backend.route("GET", API + "/users/" + ID + "/favourites", r -> {
            long id = store.user(r.id(1)).id;
            User viewer = viewer(store, r);
            List<Recording> list = new ArrayList<Recording>();
            synchronized (store) {
                for (Recording recording : store.recordings.values()) {
                    if (recording.favouritedBy.contains(id) && recording.visibleTo(viewer)) {
                        list.add(0, recording);
                    }
                }
            }
            return Reply.ok(Shapes.recordings(store, page(r, list)));
        });
        // The beats the user imported.
        backend.route("GET", API + "/users/" + ID + "/tracks", r -> {
            List<JSONObject> songs = new ArrayList<JSONObject>();
            for (long id : store.user(r.id(1)).songs) {
                songs.add(store.catalogued("songs", id));
            }
            return Reply.ok(Shapes.songs(store, page(r, songs)));
        });
        // A beat imported from the user's SoundCloud tracks, into the given pack: fetched from
        // SoundCloud with the token the app saved on the user (PUT /users/{id}), then kept.
        backend.route("POST", API + "/songs", r -> {
            User me = signedIn(store, r);
            String token = "?oauth_token=" + me.serviceTokens.get("user[soundcloud_access_token]");
            String trackId = r.required("song[soundcloud_id]");
            JSONArray tracks = new JSONArray(new String(soundCloud("/me/tracks" + token), StandardCharsets.UTF_8));
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                if (String.valueOf(track.getLong("id")).equals(trackId) && !track.getString("download_url").isEmpty()) {
                    byte[] beat = soundCloud(track.getString("download_url").replace(SOUNDCLOUD, "") + token);
                    String owner = new JSONObject(new String(soundCloud("/me" + token), StandardCharsets.UTF_8)).getString("username");
                    JSONObject song;
                    synchronized (store) {
                        long artist = store.nextId();
                        store.catalogue.getJSONArray("artists").put(new JSONObject().put("id", artist)
                                .put("name", owner).put("profile", ""));
                        song = new JSONObject().put("id", store.nextId()).put("name", track.getString("title"))
                                .put("artist", artist).put("pack", r.intParam("song[pack_id]", 0))
                                .put("publishers", owner).put("writers", me.name).put("featured", 0);
                        store.catalogue.getJSONArray("songs").put(song);
                        store.beats.put(song.getLong("id"), beat);
                        me.songs.add(song.getLong("id"));
                    }
                    return Reply.created(Shapes.songs(store, one(song)));
                }
            }
            throw new HttpError(422, Store.json("errors", "The SoundCloud track can't be downloaded"));
        });

        // Songs by title or artist, users or artists by name.
        backend.route("GET", API + "/search", r -> {
            String query = r.required("query").toLowerCase();
            String type = r.required("type");
            if (type.equals("users")) {
                List<User> found = new ArrayList<User>();
                synchronized (store) {
                    for (User user : store.users.values()) {
                        if (user.name.toLowerCase().contains(query)) {
                            found.add(user);
                        }
                    }
                }
                return Reply.ok(Shapes.users(store, page(r, found), viewer(store, r)));
            }
            JSONArray artists = store.catalogue.getJSONArray("artists");
            List<JSONObject> found = new ArrayList<JSONObject>();
            if (type.equals("artists")) {
                for (int i = 0; i < artists.length(); i++) {
                    if (artists.getJSONObject(i).getString("name").toLowerCase().contains(query)) {
                        found.add(Shapes.artist(artists.getJSONObject(i)));
                    }
                }
                return Reply.ok(new JSONObject().put("artists", Backend.array(page(r, found))));
            }
            JSONArray songs = store.catalogue.getJSONArray("songs");
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                String artist = store.catalogued("artists", song.getLong("artist")).getString("name");
                if (song.getString("name").toLowerCase().contains(query) || artist.toLowerCase().contains(query)) {
                    found.add(song);
                }
            }
            return Reply.ok(Shapes.songs(store, page(r, found)));
        });
        backend.route("GET", API + "/tracks/" + ID, r ->
                Reply.ok(Shapes.songs(store, one(store.catalogued("songs", r.id(1))))));
        backend.route("GET", API + "/artists/" + ID + "/songs", r -> {
            long artist = store.catalogued("artists", r.id(1)).getLong("id");
            return Reply.ok(Shapes.songs(store, page(r, Catalogue.songs(store, "artist", artist))));
        });
        backend.route("GET", API + "/packs", r -> {
            JSONArray packs = new JSONArray();
            JSONArray list = store.catalogue.getJSONArray("packs");
            for (int i = 0; i < list.length(); i++) {
                long id = list.getJSONObject(i).getLong("id");
                packs.put(new JSONObject().put("id", id).put("name", list.getJSONObject(i).getString("name"))
                        .put("icon", Shapes.MEDIA + "/packs/" + id + "/icon.png"));
            }
            return Reply.ok(new JSONObject().put("packs", packs));
        });
        backend.route("GET", API + "/packs/" + ID + "/songs", r -> {
            long pack = store.catalogued("packs", r.id(1)).getLong("id");
            return Reply.ok(Shapes.songs(store, page(r, Catalogue.songs(store, "pack", pack))));
        });
        // The user's new picture: the multipart part user[avatar].
        backend.route("POST", API + "/users/" + ID + "/images", r -> {
            User user = self(store, r, r.id(1));
            byte[] avatar = Multipart.part(r, "user[avatar]");
            if (avatar == null) {
                throw new HttpError(422, Store.json("errors", "user[avatar] can't be blank"));
            }
            synchronized (store) {
                user.avatar = avatar;
                user.avatarVersion++;
            }
            return Reply.created(Shapes.users(store, one(user), user));
        });

        backend.route("POST", API + "/users", r -> {
            String name = r.required("user[name]");
            String email = r.required("user[email]");
            String password = r.required("user[password]");
            if (store.userByEmail(email) != null) {
                throw new HttpError(422, new JSONObject().put("email", new JSONArray().put("has already been taken")));
            }
            if (store.userByName(name) != null) {
                throw new HttpError(422, new JSONObject().put("errors", "Name has already been taken"));
            }
            if (password.length() < 5) {
                throw new HttpError(422, new JSONObject().put("password", new JSONArray().put("is too short (minimum is 5 characters)")));
            }
            User user;
            synchronized (store) {
                user = new User(store.nextId(), name, email, password);
                store.users.put(user.id, user);
            }
            user.newToken();
            return Reply.created(Shapes.users(store, one(user), user));
        });
        backend.route("GET", API + "/users", r -> {
            User user = store.userByName(r.required("name"));
            return Reply.ok(Shapes.users(store, user == null ? new ArrayList<User>() : one(user), null));
        });
        backend.route("GET", API + "/users/" + ID, r -> {
            return Reply.ok(Shapes.users(store, one(store.user(r.id(1))), viewer(store, r)));
        });
        backend.route("PUT", API + "/users/" + ID, r -> {
            User user = self(store, r, r.id(1));
            String name = r.param("user[name]");
            if (name != null && !name.equalsIgnoreCase(user.name) && store.userByName(name) != null) {
                throw new HttpError(422, new JSONObject().put("errors", "Name has already been taken"));
            }
            String email = r.param("user[email]");
            if (email != null && !email.equalsIgnoreCase(user.email) && store.userByEmail(email) != null) {
                throw new HttpError(422, new JSONObject().put("email", new JSONArray().put("has already been taken")));
            }
            // An empty password keeps the stored one.
            String password = "".equals(r.param("user[password]")) ? null : r.param("user[password]");
            if (password != null && password.length() < 5) {
                throw new HttpError(422, new JSONObject().put("password", new JSONArray().put("is too short (minimum is 5 characters)")));
            }
            synchronized (store) {
                user.name = name != null ? name : user.name;
                user.email = email != null ? email : user.email;
                user.password = password != null ? password : user.password;
                user.about = r.param("user[about_me]") != null ? r.param("user[about_me]") : user.about;
                user.battleLevel = r.param("user[battle_level]") != null ? r.param("user[battle_level]") : user.battleLevel;
                for (String key : r.params.keySet()) {
                    if (key.matches("user\\[\\w+_(key|secret|token)\\]")) {
                        user.serviceTokens.put(key, r.param(key));
                    }
                }
            }
            return Reply.ok(Shapes.users(store, one(user), user));
        });
    }

    /** The user the request's token signs in. */
    static User signedIn(Store store, Request r) {
        User user = store.userByToken(r.param("user_token"));
        if (user == null) {
            throw new HttpError(401, Store.json("error", "Invalid user token"));
        }
        return user;
    }

    /**
     * The signed-in user, who must be the one with the given id.
     */
    static User self(Store store, Request r, long id) throws JSONException {
        User user = signedIn(store, r);
        if (user.id != id) {
            throw new HttpError(403, Store.json("error", "Forbidden"));
        }
        return user;
    }

    /**
     * The page the request asks for (page from 1, per_page items); page 0 or none is the first.
     */
    static <T> List<T> page(Request r, List<T> items) {
        int perPage = r.intParam("per_page", 10);
        int from = Math.max(0, r.intParam("page", 1) - 1) * perPage;
        return items.subList(Math.min(from, items.size()), Math.min(from + perPage, items.size()));
    }

    /** The user the request's token signs in, if any. */
    static User viewer(Store store, Request r) {
        return store.userByToken(r.param("user_token"));
    }

    /** A GET of SoundCloud's API (its replacement among OutsideHosts); anything but 200 refuses the import. */
    static byte[] soundCloud(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SOUNDCLOUD + path).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new HttpError(422, Store.json("errors", "SoundCloud answered " + connection.getResponseCode()));
        }
        try (InputStream in = connection.getInputStream()) {
            return Backend.readAll(in);
        }
    }

    static <T> List<T> one(T item) {
        List<T> list = new ArrayList<T>();
        list.add(item);
        return list;
    }
}
