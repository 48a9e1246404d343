// Part of the backend replacement (see Backend.java): what it keeps in memory, starting from its
// catalogue data file.
package com.dorvira.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

class Store {
    static final String CATALOGUE = "stubs/server/catalogue.json";

    final JSONObject catalogue;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<Long, Recording> recordings = new LinkedHashMap<Long, Recording>();
    /** What happened to whom, newest last: the activity feed. */
    final List<Event> events = new ArrayList<Event>();
    final List<String> abuseReports = new ArrayList<String>();
    /** The backing beats of imported songs, by song id. */
    final Map<Long, byte[]> beats = new LinkedHashMap<Long, byte[]>();
    /** The battles (the catalogue's, then the new ones), the votes on them and the recordings' ratings. */
    final List<JSONObject> battles = new ArrayList<JSONObject>();
    final Map<Long, JSONObject> votes = new LinkedHashMap<Long, JSONObject>();
    final List<JSONObject> ratings = new ArrayList<JSONObject>();
    /** The devices registered for push messages: registration id to the signed-in user's id (0 for none). */
    final Map<String, Long> devices = new LinkedHashMap<String, Long>();
    private long mNextId = 1000;

    Store() throws IOException {
        try {
            catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
            JSONArray list = catalogue.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                User user = new User(json.getLong("id"), json.getString("name"), json.getString("email"), null);
                user.about = json.optString("aboutMe");
                users.put(user.id, user);
            }
            list = catalogue.getJSONArray("battles");
            for (int i = 0; i < list.length(); i++) {
                battles.add(list.getJSONObject(i));
            }
            list = catalogue.getJSONArray("recordings");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                Recording recording = new Recording(json.getLong("id"), json.getLong("user"), json.getLong("track"),
                        json.getString("name"), json.getString("caption"), json.getString("createdAt"));
                recording.showcase = json.optBoolean("showcase");
                recordings.put(recording.id, recording);
            }
        } catch (JSONException e) {
            throw new IOException(CATALOGUE + ": " + e.getMessage(), e);
        }
    }

    synchronized long nextId() {
        return mNextId++;
    }

    synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    synchronized User userByName(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    synchronized User userByToken(String token) {
        for (User user : users.values()) {
            if (token != null && token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    User user(long id) {
        User user = users.get(id);
        if (user == null) {
            throw new Backend.HttpError(404, json("error", "No user " + id));
        }
        return user;
    }

    Recording recording(long id) {
        Recording recording = recordings.get(id);
        if (recording == null) {
            throw new Backend.HttpError(404, json("error", "No recording " + id));
        }
        return recording;
    }

    /**
     * The user's recordings that the viewer may see (the private ones only to their owner), newest
     * first.
     */
    synchronized List<Recording> recordingsOf(long userId, User viewer) {
        List<Recording> list = new ArrayList<Recording>();
        for (Recording recording : recordings.values()) {
            if (recording.userId == userId && recording.visibleTo(viewer)) {
                list.add(0, recording);
            }
        }
        return list;
    }

    /**
     * An entry of the catalogue's list by id ("songs", "artists", "packs", ...).
     */
    JSONObject catalogued(String list, long id) throws JSONException {
        JSONArray items = catalogue.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return items.getJSONObject(i);
            }
        }
        throw new Backend.HttpError(404, json("error", "No " + list + " " + id));
    }

    /** The time in the API's date format. */
    static String now() {
        return date(System.currentTimeMillis());
    }

    /** The time (epoch milliseconds) in the API's date format. */
    static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static class User {
        final long id;
        String name;
        String email;
        String password;
        String token;
        String about = "";
        /** The picture the user uploaded, or null; each upload is a new version. */
        byte[] avatar;
        int avatarVersion;
        final Set<Long> followers = new LinkedHashSet<Long>();
        final Set<Long> following = new LinkedHashSet<Long>();
        final Map<String, String> serviceTokens = new LinkedHashMap<String, String>();
        String battleLevel = "undefined";
        /** The beats the user imported (song ids; each song's track has its id). */
        final List<Long> songs = new ArrayList<Long>();

        User(long id, String name, String email, String password) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
        }

        /**
         * Signs the user in: a new session token each time.
         */
        String newToken() {
            token = UUID.randomUUID().toString();
            return token;
        }
    }

    /**
     * Records that the actor did something ("follow", "favourite", "share", "comment") to the
     * object (a user, or a recording) owned by the owner.
     */
    synchronized void event(String type, long actor, long objectId, long owner) {
        if (actor != owner) {
            events.add(new Event(type, actor, objectId, owner));
        }
    }

    static class Event {
        final String type;
        final long actor;
        final long objectId;
        final long owner;

        Event(String type, long actor, long objectId, long owner) {
            this.type = type;
            this.actor = actor;
            this.objectId = objectId;
            this.owner = owner;
        }
    }

    static class Recording {
        final long id;
        final long userId;
        final long trackId;
        final String name;
        String caption;
        final String createdAt;
        String state = "public";
        boolean showcase;
        /** The name its uploaded files have in the bucket, without their extension. */
        String s3Key;
        final Set<Long> favouritedBy = new LinkedHashSet<Long>();
        final Set<Long> sharedBy = new LinkedHashSet<Long>();
        int plays;
        final List<Comment> comments = new ArrayList<Comment>();

        boolean visibleTo(User viewer) {
            return state.equals("public") || (viewer != null && viewer.id == userId);
        }

        Recording(long id, long userId, long trackId, String name, String caption, String createdAt) {
            this.id = id;
            this.userId = userId;
            this.trackId = trackId;
            this.name = name;
            this.caption = caption;
            this.createdAt = createdAt;
        }
    }

    static class Comment {
        final long id;
        final long userId;
        final String body;
        final String createdAt;

        Comment(long id, long userId, String body, String createdAt) {
            this.id = id;
            this.userId = userId;
            this.body = body;
            this.createdAt = createdAt;
        }
    }
}
