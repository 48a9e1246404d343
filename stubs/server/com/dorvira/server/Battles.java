// Part of the backend replacement (see Backend.java): rap battles, the votes that judge them and
// the ratings of recordings, which the engine reaches with no screen of its own.
package com.dorvira.server;

import com.dorvira.server.Backend.HttpError;
import com.dorvira.server.Backend.Reply;
import com.dorvira.server.Store.Recording;
import com.dorvira.server.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Battles {
    private static final String API = Backend.API;
    private static final String ID = "(\\d+)";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    static void register(Backend backend) {
        final Store store = backend.store;

        backend.route("GET", API + "/battles", r -> {
            List<JSONObject> list;
            synchronized (store) {
                list = new ArrayList<JSONObject>(store.battles);
            }
            return Reply.ok(battles(store, r.param("page") == null ? list : Api.page(r, list)));
        });
        backend.route("GET", API + "/users/" + ID + "/battles", r -> {
            User user = Api.self(store, r, r.id(1));
            List<JSONObject> list = new ArrayList<JSONObject>();
            synchronized (store) {
                for (JSONObject battle : store.battles) {
                    if (battle.getLong("rapper1") == user.id || battle.optLong("rapper2") == user.id) {
                        list.add(battle);
                    }
                }
            }
            return Reply.ok(battles(store, r.param("page") == null ? list : Api.page(r, list)));
        });
        // The user joins the battle someone of the same level waits in, or waits for a rival.
        backend.route("POST", API + "/battles", r -> {
            User me = Api.signedIn(store, r);
            String level = r.required("battle[level]");
            JSONObject battle = null;
            synchronized (store) {
                for (JSONObject queued : store.battles) {
                    if (queued.getString("state").equals("queued") && queued.getString("level").equals(level)
                            && queued.getLong("rapper1") != me.id) {
                        battle = queued.put("rapper2", me.id).put("state", "in_progress").put("round", 1)
                                .put("currentRapper", queued.getLong("rapper1"))
                                .put("deadline", Store.date(System.currentTimeMillis() + DAY));
                        break;
                    }
                }
                if (battle == null) {
                    battle = new JSONObject().put("id", store.nextId()).put("rapper1", me.id).put("level", level)
                            .put("state", "queued");
                    store.battles.add(battle);
                }
            }
            return Reply.created(battles(store, Api.one(battle)));
        });

        // A battle being judged, for the user to vote on (not one of their own, nor one they voted on).
        backend.route("POST", API + "/votes", r -> {
            User me = Api.signedIn(store, r);
            JSONObject vote = null;
            synchronized (store) {
                for (JSONObject battle : store.battles) {
                    if (vote == null && battle.getString("state").equals("judging") && !rapper(battle, me.id)
                            && voteOf(store, me.id, battle.getLong("id")) == null) {
                        vote = new JSONObject().put("id", store.nextId()).put("battle", battle.getLong("id")).put("user", me.id);
                        store.votes.put(vote.getLong("id"), vote);
                    }
                }
            }
            if (vote == null) {
                throw new HttpError(404, Store.json("error", "No battle to judge"));
            }
            return Reply.created(votes(store, vote));
        });
        // The winner of each of the three rounds: one of the battle's rappers.
        backend.route("POST", API + "/votes/" + ID, r -> {
            User me = Api.signedIn(store, r);
            JSONObject vote = store.votes.get(r.id(1));
            if (vote == null || vote.getLong("user") != me.id) {
                throw new HttpError(404, Store.json("error", "No vote " + r.id(1)));
            }
            JSONObject battle = battle(store, vote.getLong("battle"));
            for (int round = 1; round <= 3; round++) {
                long winner = Long.parseLong(r.required("vote[round_" + round + "]"));
                if (!rapper(battle, winner)) {
                    throw new HttpError(422, Store.json("errors", "The winner of round " + round + " isn't in the battle"));
                }
                vote.put("round_" + round, winner);
            }
            return Reply.ok(votes(store, vote));
        });

        // One rating (1 to 5) per user and recording, not of one's own; the answer is the average.
        backend.route("POST", API + "/recordings/" + ID + "/ratings", r -> {
            User me = Api.signedIn(store, r);
            Recording recording = store.recording(r.id(1));
            int rating = r.intParam("rating", 0);
            if (rating < 1 || rating > 5 || recording.userId == me.id) {
                throw new HttpError(422, Store.json("errors", "A rating is 1 to 5, of someone else's recording"));
            }
            synchronized (store) {
                if (!ratings(store, me.id, recording.id).isEmpty()) {
                    throw new HttpError(422, Store.json("errors", "Recording already rated"));
                }
                store.ratings.add(new JSONObject().put("id", store.nextId()).put("user", me.id)
                        .put("rating", rating).put("createdAt", Store.now()).put("recording", recording.id));
                double sum = 0;
                List<JSONObject> all = ratings(store, 0, recording.id);
                for (JSONObject each : all) {
                    sum += each.getInt("rating");
                }
                return Reply.created(Store.json("rating", String.valueOf(sum / all.size())));
            }
        });
        backend.route("GET", API + "/users/" + ID + "/ratings", r -> {
            User user = Api.self(store, r, r.id(1));
            synchronized (store) {
                return Reply.ok(new JSONObject().put("ratings", Backend.array(ratings(store, user.id, 0))));
            }
        });
    }

    /** The ratings by the user (any user for 0) of the recording (any for 0). */
    private static List<JSONObject> ratings(Store store, long userId, long recordingId) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject rating : store.ratings) {
            if ((userId == 0 || rating.getLong("user") == userId) && (recordingId == 0 || rating.getLong("recording") == recordingId)) {
                found.add(rating);
            }
        }
        return found;
    }

    private static boolean rapper(JSONObject battle, long userId) throws JSONException {
        return battle.getLong("rapper1") == userId || battle.optLong("rapper2") == userId;
    }

    private static JSONObject voteOf(Store store, long userId, long battleId) throws JSONException {
        for (JSONObject vote : store.votes.values()) {
            if (vote.getLong("user") == userId && vote.getLong("battle") == battleId) {
                return vote;
            }
        }
        return null;
    }

    private static JSONObject battle(Store store, long id) throws JSONException {
        synchronized (store) {
            for (JSONObject battle : store.battles) {
                if (battle.getLong("id") == id) {
                    return battle;
                }
            }
        }
        throw new HttpError(404, Store.json("error", "No battle " + id));
    }

    /** {battles:[...], users:[...]}: the BATTLE shape, with the fields its state has, and its rappers. */
    private static JSONObject battles(Store store, List<JSONObject> list) throws JSONException {
        JSONArray battles = new JSONArray();
        List<User> users = new ArrayList<User>();
        for (JSONObject battle : list) {
            JSONObject shape = new JSONObject().put("id", battle.getLong("id")).put("rapper1", battle.getLong("rapper1"))
                    .put("rapper2", battle.has("rapper2") ? battle.get("rapper2") : "null").put("state", battle.getString("state"));
            String video = Shapes.MEDIA + "/battles/" + battle.getLong("id") + "/video.mp4";
            switch (battle.getString("state")) {
                case "complete":
                    shape.put("videoUrl", video).put("winner", battle.getLong("winner"));
                    break;
                case "judging":
                    shape.put("videoUrl", video);
                    break;
                case "in_progress":
                    shape.put("currentRapper", battle.getLong("currentRapper")).put("rapper1LastRap", "null")
                            .put("rapper2LastRap", "null").put("round", battle.getInt("round"))
                            .put("deadline", battle.getString("deadline"));
                    break;
                default:
                    break;
            }
            battles.put(shape);
            for (String rapper : new String[]{"rapper1", "rapper2"}) {
                if (battle.has(rapper) && !users.contains(store.user(battle.getLong(rapper)))) {
                    users.add(store.user(battle.getLong(rapper)));
                }
            }
        }
        return Shapes.users(store, users, null).put("battles", battles);
    }

    private static JSONObject votes(Store store, JSONObject vote) throws JSONException {
        JSONObject battles = battles(store, Api.one(battle(store, vote.getLong("battle"))));
        return battles.put("votes", new JSONArray().put(new JSONObject().put("id", vote.getLong("id")).put("battle", vote.getLong("battle"))));
    }
}
