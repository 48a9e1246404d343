// Replacement of the app's backend server, which can't be had here. It speaks API version 3 on
// loopback (the port that R.string.api_url and media_url name), keeps in memory what the app sends,
// answers from that and from its catalogue (stubs/server/catalogue.json), and serves media from
// stubs/server/media and from what was uploaded. Tests and the start run start it.
package com.dorvira.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public static final int PORT = 18080;
    public static final String BASE = "http://localhost:" + PORT;
    public static final String API = "/api/v3";
    public static final String MEDIA = "/media";
    static final String API_KEY = "dorvira-android";
    static final String ACCEPT = "application/vnd.dorvira-v3+json";

    private static Backend sRunning;

    final Store store;
    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<Route>();

    private Backend() throws IOException {
        store = new Store();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        Api.register(this);
        Recordings.register(this);
        Media.register(this);
        Catalogue.register(this);
        Battles.register(this);
    }

    /**
     * Starts the replacement with its catalogue, or returns the one already running.
     */
    public static synchronized Backend start() {
        if (sRunning == null) {
            OutsideHosts.start();
            try {
                sRunning = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException("Can't start the backend replacement on port " + PORT, e);
            }
            sRunning.mServer.start();
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            OutsideHosts.stop();
            sRunning.mServer.stop(0);
            ((java.util.concurrent.ExecutorService) sRunning.mServer.getExecutor()).shutdownNow();
            sRunning = null;
        }
    }

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(new Request(exchange));
        } catch (HttpError e) {
            reply = Reply.json(e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Store.json("error", String.valueOf(e)));
        }
        // Header names are written as given, as S3 clients compare them by case.
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(Request request) throws Exception {
        boolean pathFound = false;
        for (Route route : mRoutes) {
            Matcher matcher = route.path.matcher(request.path);
            if (!matcher.matches()) {
                continue;
            }
            pathFound = true;
            String method = request.method.equals("HEAD") ? "GET" : request.method;
            if (method.matches(route.method)) {
                request.match = matcher;
                if (request.path.startsWith(API)) {
                    checkClient(request);
                }
                return route.handler.handle(request);
            }
        }
        throw new HttpError(pathFound ? 405 : 404, new JSONObject().put("error", pathFound ? "Method not allowed" : "Not found"));
    }

    /**
     * API calls must carry the app's partner key and ask for version 3.
     */
    private static void checkClient(Request request) throws JSONException {
        if (!API_KEY.equals(request.param("api_key"))) {
            throw new HttpError(401, new JSONObject().put("error", "Invalid API key"));
        }
        if (!ACCEPT.equals(request.header("Accept"))) {
            throw new HttpError(406, new JSONObject().put("error", "Only " + ACCEPT + " is served"));
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    /**
     * A request: method, path, the query parameters (the app sends all of them there) and body.
     */
    static class Request {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final byte[] body;
        final HttpExchange exchange;
        Matcher match;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            try (InputStream in = exchange.getRequestBody()) {
                body = readAll(in);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(values.size() - 1);
        }

        /**
         * A parameter that must be there.
         */
        String required(String name) throws JSONException {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new HttpError(422, new JSONObject().put("errors", name + " can't be blank"));
            }
            return value;
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        /**
         * A number from the path, by its group in the route's pattern.
         */
        long id(int group) {
            return Long.parseLong(match.group(group));
        }
    }

    static class Reply {
        int status;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object json) {
            return json(200, json);
        }

        static Reply created(Object json) {
            return json(201, json);
        }
    }

    /**
     * Ends a request with the given status and JSON body.
     */
    static class HttpError extends RuntimeException {
        final int status;
        final Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    static void parseForm(String raw, Map<String, List<String>> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = into.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                into.put(name, values);
            }
            values.add(value);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return array;
    }
}
