// Part of the backend replacement (see Backend.java): recordings, what happens to them, the
// feeds and the hashtags.
package com.dorvira.server;

import com.dorvira.server.Backend.HttpError;
import com.dorvira.server.Backend.Reply;
import com.dorvira.server.Store.Comment;
import com.dorvira.server.Store.Event;
import com.dorvira.server.Store.Recording;
import com.dorvira.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class Recordings {
    private static final String API = Backend.API;
    private static final String ID = "(\\d+)";
    /** A recording's link, as the app's share text builds it (R.string.recording_url). */
    private static final String RECORDING_URL = OutsideHosts.appString("recording_url");

    static void register(Backend backend) {
        final Store store = backend.store;

        // The recordings of the people the user follows, newest first.
        backend.route("GET", "/api/feed", r -> {
            User me = Api.signedIn(store, r);
            List<Recording> list = new ArrayList<Recording>();
            synchronized (store) {
                for (Recording recording : store.recordings.values()) {
                    if (me.following.contains(recording.userId) && recording.visibleTo(me)) {
                        list.add(0, recording);
                    }
                }
            }
            JSONArray notifications = new JSONArray();
            for (Recording recording : Api.page(r, list)) {
                User author = store.user(recording.userId);
                notifications.put(Shapes.recording(recording, store.catalogued("songs", recording.trackId))
                        .put("userId", author.id)
                        .put("userName", author.name)
                        .put("trackId", recording.trackId)
                        .put("user_avatar", Shapes.MEDIA + "/users/" + author.id + "/avatar"));
            }
            return Reply.ok(new JSONObject().put("notifications", notifications));
        });
        // What others did to the user and their recordings, newest first.
        backend.route("GET", "/api/activity", r -> {
            User me = Api.signedIn(store, r);
            List<Event> list = new ArrayList<Event>();
            synchronized (store) {
                for (Event event : store.events) {
                    if (event.owner == me.id) {
                        list.add(0, event);
                    }
                }
            }
            JSONArray activities = new JSONArray();
            for (Event event : Api.page(r, list)) {
                activities.put(new JSONObject()
                        .put("objectId", event.objectId)
                        .put("objectType", event.type)
                        .put("userId", event.actor)
                        .put("userName", store.user(event.actor).name));
            }
            return Reply.ok(new JSONObject().put("activities", activities));
        });

        backend.route("GET", API + "/hashtags", r ->
                Reply.ok(new JSONObject().put("hashtags", store.catalogue.getJSONArray("hashtags"))));
        // Public recordings whose caption has the tag: newest first, or most liked first.
        backend.route("GET", API + "/hashtags/(\\w+)", r -> {
            String tag = "#" + r.match.group(1).toLowerCase();
            List<Recording> list = new ArrayList<Recording>();
            for (Recording recording : Catalogue.publicRecordings(store)) {
                if (recording.caption != null && recording.caption.toLowerCase().matches("(.*\\s)?" + tag + "\\b.*")) {
                    list.add(recording);
                }
            }
            if ("popular".equals(r.param("sort"))) {
                Catalogue.mostPopularFirst(list);
            }
            return Reply.ok(Shapes.recordings(store, r.param("page") == null ? list : Api.page(r, list)));
        });

        // A new recording, once its files are uploaded under the given key.
        backend.route("POST", API + "/recordings", r -> {
            User me = Api.signedIn(store, r);
            long trackId = Long.parseLong(r.required("recording[track_id]"));
            JSONObject song = store.catalogued("songs", trackId);
            Recording recording;
            synchronized (store) {
                recording = new Recording(store.nextId(), me.id, trackId, song.getString("name"),
                        r.param("recording[caption]"), Store.now());
                recording.s3Key = r.required("recording[s3_key]");
                if ("private".equals(r.param("recording[state]")) || "true".equals(r.param("recording[private]"))) {
                    recording.state = "private";
                }
                store.recordings.put(recording.id, recording);
            }
            // The server tweets for the user who gave it their Twitter tokens: the caption and the link.
            String twitterKey = me.serviceTokens.get("user[twitter_key]");
            if ("1".equals(r.param("recording[post_to_twitter]")) && twitterKey != null) {
                TwitterApi.post(twitterKey, me.serviceTokens.get("user[twitter_secret]"),
                        (recording.caption == null || recording.caption.isEmpty() ? recording.name : recording.caption)
                                + " " + String.format(RECORDING_URL, recording.id));
            }
            return Reply.created(Shapes.recordings(store, Api.one(recording)));
        });
        backend.route("GET", API + "/recordings/" + ID, r -> {
            Recording recording = store.recording(r.id(1));
            if (!recording.visibleTo(Api.viewer(store, r))) {
                throw new HttpError(404, Store.json("error", "No recording " + recording.id));
            }
            return Reply.ok(Shapes.recordings(store, Api.one(recording)));
        });
        // Public or private, as its owner says.
        backend.route("PUT", API + "/recordings/" + ID, r -> {
            Recording recording = store.recording(r.id(1));
            Api.self(store, r, recording.userId);
            synchronized (store) {
                recording.state = "true".equals(r.required("recording[public]")) ? "public" : "private";
            }
            return Reply.ok(Shapes.recordings(store, Api.one(recording)));
        });
        backend.route("GET", API + "/recordings/" + ID + "/comments", r -> {
            Recording recording = store.recording(r.id(1));
            synchronized (store) {
                return Reply.ok(Shapes.comments(store, recording, new ArrayList<Comment>(recording.comments)));
            }
        });
        backend.route("POST", API + "/recordings/" + ID + "/comments", r -> {
            Recording recording = store.recording(r.id(1));
            User me = Api.signedIn(store, r);
            Comment comment;
            synchronized (store) {
                comment = new Comment(store.nextId(), me.id, r.required("comment[body]"), Store.now());
                recording.comments.add(comment);
                store.event("comment", me.id, recording.id, recording.userId);
            }
            return Reply.created(Shapes.comments(store, recording, Api.one(comment)));
        });
        backend.route("DELETE", API + "/recordings/" + ID + "/comments/" + ID, r -> {
            Comment comment = comment(store, r);
            Api.self(store, r, comment.userId);
            synchronized (store) {
                store.recording(r.id(1)).comments.remove(comment);
            }
            return Reply.ok(new JSONObject());
        });
        backend.route("POST", API + "/recordings/" + ID + "/comments/" + ID + "/abuse_reports", r -> {
            Comment comment = comment(store, r);
            synchronized (store) {
                store.abuseReports.add("comment " + comment.id);
            }
            return Reply.created(Store.json("abuse_report", "comment " + comment.id));
        });
        backend.route("DELETE", API + "/recordings/" + ID, r -> {
            Recording recording = store.recording(r.id(1));
            Api.self(store, r, recording.userId);
            synchronized (store) {
                store.recordings.remove(recording.id);
            }
            return Reply.ok(new JSONObject());
        });
        backend.route("POST", API + "/recordings/" + ID + "/plays", r -> {
            Recording recording = store.recording(r.id(1));
            synchronized (store) {
                recording.plays++;
            }
            return Reply.created(new JSONObject().put("playCount", recording.plays));
        });
        backend.route("POST", API + "/recordings/" + ID + "/favourites", r ->
                Reply.created(new JSONObject().put("favouriteCount", mark(store, r, "favourite", true))));
        backend.route("DELETE", API + "/recordings/" + ID + "/favourites/0", r ->
                Reply.ok(new JSONObject().put("favouriteCount", mark(store, r, "favourite", false))));
        backend.route("POST", API + "/recordings/" + ID + "/resolos", r ->
                Reply.created(new JSONObject().put("resoloCount", mark(store, r, "share", true))));
        backend.route("DELETE", API + "/recordings/" + ID + "/resolos/0", r ->
                Reply.ok(new JSONObject().put("resoloCount", mark(store, r, "share", false))));

        backend.route("POST", API + "/abuse_reports", r -> {
            String what = r.param("abuse_report[recording_id]") != null
                    ? "recording " + store.recording(Long.parseLong(r.param("abuse_report[recording_id]"))).id
                    : "user " + store.user(Long.parseLong(r.required("abuse_report[user_id]"))).id;
            synchronized (store) {
                store.abuseReports.add(what);
            }
            return Reply.created(Store.json("abuse_report", what));
        });
    }

    /** The comment the path names, on the recording it names. */
    private static Comment comment(Store store, Backend.Request r) {
        synchronized (store) {
            for (Comment comment : store.recording(r.id(1)).comments) {
                if (comment.id == r.id(2)) {
                    return comment;
                }
            }
        }
        throw new HttpError(404, Store.json("error", "No comment " + r.id(2)));
    }

    /**
     * The signed-in user likes ("favourite") or reshares ("share") the recording, or takes it
     * back; answers the new count.
     */
    private static int mark(Store store, Backend.Request r, String type, boolean on) {
        Recording recording = store.recording(r.id(1));
        User me = Api.signedIn(store, r);
        Set<Long> marks = type.equals("share") ? recording.sharedBy : recording.favouritedBy;
        synchronized (store) {
            if (on && type.equals("share") && recording.userId == me.id) {
                throw new HttpError(422, Store.json("errors", "You can't reshare your own recording"));
            }
            if (on ? marks.add(me.id) : marks.remove(me.id)) {
                if (on) {
                    store.event(type, me.id, recording.id, recording.userId);
                }
            }
            return marks.size();
        }
    }
}
