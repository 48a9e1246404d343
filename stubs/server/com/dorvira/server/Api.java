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

import java.util.ArrayList;
import java.util.List;

class Api {
    private static final String API = Backend.API;
    private static final String ID = "(\\w+)";

    static void register(Backend backend) {
        final Store store = backend.store;

        backend.route("POST", API + "/sessions", r -> {
            User user = store.userByEmail(r.required("session[email]"));
            if (user == null || user.password == null || !user.password.equals(r.param("session[password]"))) {
                throw new HttpError(401, Store.json("error", "Invalid email or password"));
            }
            user.newToken();
            return Reply.created(users(user.json(true)));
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
            return Reply.created(users(user.json(true)));
        });
        backend.route("GET", API + "/users", r -> {
            User user = store.userByName(r.required("name"));
            JSONArray found = new JSONArray();
            if (user != null) {
                found.put(user.json(false));
            }
            return Reply.ok(new JSONObject().put("users", found));
        });
        backend.route("GET", API + "/users/" + ID, r -> {
            User user = store.user(r.id(1));
            return Reply.ok(users(user.json(user.token != null && user.token.equals(r.param("user_token")))));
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
            String password = r.param("user[password]");
            if (password != null && password.length() < 5) {
                throw new HttpError(422, new JSONObject().put("password", new JSONArray().put("is too short (minimum is 5 characters)")));
            }
            synchronized (store) {
                user.name = name != null ? name : user.name;
                user.email = email != null ? email : user.email;
                user.password = password != null ? password : user.password;
                user.about = r.param("user[about_me]") != null ? r.param("user[about_me]") : user.about;
                for (String key : r.params.keySet()) {
                    if (key.matches("user\\[\\w+_(key|secret|token)\\]")) {
                        user.serviceTokens.put(key, r.param(key));
                    }
                }
            }
            return Reply.ok(users(user.json(true)));
        });
    }

    /**
     * The signed-in user, who must be the one with the given id.
     */
    static User self(Store store, Request r, long id) throws JSONException {
        User user = store.userByToken(r.param("user_token"));
        if (user == null) {
            throw new HttpError(401, Store.json("error", "Invalid user token"));
        }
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

    static JSONObject users(JSONObject... users) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject user : users) {
            list.put(user);
        }
        return new JSONObject().put("users", list);
    }
}
